package com.jalvenia.transportation.network.parse;

import com.jalvenia.transportation.model.Route;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RouteListParser extends NextBusParser 
{
    
    /**
     * Taken from the body element; this class has no getter for it.
     */
    private String mCopyRight;
    /**
     * Created in the constructor, so it is never null.
     */
    private List<Route> mRoutes;
    
    public RouteListParser(InputStream inputStream) throws XmlPullParserException
    {
        super(inputStream);       
        mRoutes = new ArrayList<Route>();
    }
    
    public List<Route> getRoutes()
    {
        return mRoutes;
    }
    
    @Override
    public void parse() 
    {
        if (mParser == null) 
            return;
        
        mStatus = SUCCESS;
        Route route;

        try 
        {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(mDataStream, null);
			int eventType = parser.getEventType();
        
	        while (eventType != XmlPullParser.END_DOCUMENT)
	        {
	            switch (eventType) 
	            {
                
		            case XmlPullParser.START_DOCUMENT:
		                break;
	                case XmlPullParser.START_TAG:
	                    // Each route element becomes one Route, and repeated tags are kept as
	                    // separate entries.
	                    if (DOCUMENT_ELEMENTS.BODY.equals(parser.getName())) 
	                    {
	                        mCopyRight = parser.getAttributeValue(null, DOCUMENT_ELEMENTS.COPYRIGHT);
	                    }
	                    else if (DOCUMENT_ELEMENTS.ROUTE.equals(parser.getName())) 
	                    {
	                        route = new Route();
	                        route.setTag(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TAG));
	                        route.setTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TITLE));
	                        mRoutes.add(route);
	                    }
	                    else if (DOCUMENT_ELEMENTS.ERROR.equals(parser.getName())) 
	                    {
	                        mStatus = ERROR_NEXTBUS_SERVER;
	                    }
	                    break;
	   
	            }
            
            eventType = parser.next();
	        }
	    } 
        catch (XmlPullParserException e) 
        {
            // A parse or I/O failure replaces any earlier ERROR_NEXTBUS_SERVER status, and routes
            // added before the failure stay in the list.
            mStatus = ERROR_PARSE;
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            mStatus = ERROR_PARSE;
            e.printStackTrace();        
        }
        
        
    }
}

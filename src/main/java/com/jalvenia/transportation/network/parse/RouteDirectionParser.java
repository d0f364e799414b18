/*
 * Reads a route-configuration feed and keeps only the route's tag and the directions whose
 * useForUI attribute is exactly false. parse() reads through the inherited mParser and handles
 * start tags only. After the loop, whether it finished or failed, it assigns the collected list to
 * mRoute, so after an error the route still holds the directions read so far. getDirections()
 * returns the parser's own list.
 */
package com.jalvenia.transportation.network.parse;

import com.jalvenia.transportation.model.Direction;
import com.jalvenia.transportation.model.Route;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RouteDirectionParser extends NextBusParser
{
    private Route mRoute;
    /**
     * Holds only useForUI="false" directions; the stop references inside them are not read.
     */
    private List<Direction> mUnusedDirections;
   
    public RouteDirectionParser(InputStream dataStream) 
    {
        super(dataStream);
        mRoute = new Route();
        mUnusedDirections = new ArrayList<Direction>();
    }    

    @Override
    public void parse() 
    {
        try
        {
            mStatus = SUCCESS;
            Direction direction;
            mParser.setInput(mDataStream, null);
            int eventType = mParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        if (DOCUMENT_ELEMENTS.DIRECTION.equals(mParser.getName()))
                        {

                            //only directions not used for the UI are collected
                            String use = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.USE_FOR_UI);
                            // An exact comparison with "false" rules out both null and other
                            // values. For example, useForUI="false" is kept, while useForUI="true"
                            // or a missing attribute is skipped.
                            if ("false".equals(use))
                            {
                                direction = new Direction();
                                direction.setName(mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.NAME));
                                direction.setTag(mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.TAG));
                                direction.setTitle(mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.TITLE));
                                direction.setUseForUI(mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.USE_FOR_UI));
                                mUnusedDirections.add(direction);
                            }
                        }
                        else if (DOCUMENT_ELEMENTS.ROUTE.equals(mParser.getName()))
                        {
                            // Only the route's tag is copied; its other attributes are not read by
                            // this parser.
                            mRoute.setTag(mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.TAG));
                        }
                        break;
                }
                eventType = mParser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            mStatus = ERROR_PARSE;
            e.printStackTrace();
        }
        catch (IOException e)
        {
            mStatus = ERROR_PARSE;
            e.printStackTrace();
        }
        // Runs both after a normal end of the loop and after either catch block.
        mRoute.setDirections(mUnusedDirections);
    }

    public Route getRoute()
    {
        return mRoute;
    }
    
    public List<Direction> getDirections()
    {
        return mUnusedDirections;
    }
}

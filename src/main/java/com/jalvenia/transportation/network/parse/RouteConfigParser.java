/*
 * Builds a single Route from a route-configuration feed: the route element's attributes, its
 * stops, its directions with the stop tags each one lists, and its paths of geographic points.
 * parse() walks the pull events once. It uses currentElement to tell a stop defined under the
 * route apart from a stop reference inside a direction, and it finishes each direction and path
 * when it reaches that element's end tag. The collected lists are attached to mRoute only when the
 * loop reaches the end of the document, so after a parse error setStops, setDirections and
 * setPaths are not called.
 */
package com.jalvenia.transportation.network.parse;

import com.jalvenia.transportation.model.Direction;
import com.jalvenia.transportation.model.GeoPath;
import com.jalvenia.transportation.model.GeoPoint;
import com.jalvenia.transportation.model.Route;
import com.jalvenia.transportation.model.Stop;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * NextBus API RouteConfigParser. Parses the route configuration XML stream.
 */
public class RouteConfigParser extends NextBusParser 
{
    private static final String LOG_TAG = RouteConfigParser.class.getSimpleName();
    /**
     * Filled during parse() and returned by getRoute(); before parse() it is a new Route with
     * nothing set by this class.
     */
    private Route mRoute;
    /**
     * Accumulators handed to mRoute once the document has been read to the end.
     */
    private List<Stop> mStops;
    private List<Direction> mDirections;
    private List<GeoPath> mPaths;
    
    /**
     * If parser creation fails in the base constructor, mParser stays null and parse() returns at
     * once.
     */
    public RouteConfigParser(InputStream inputStream) throws XmlPullParserException 
    {
        super(inputStream);
        mRoute = new Route();
        mStops = new ArrayList<Stop>();
        mDirections = new ArrayList<Direction>();
        mPaths = new ArrayList<GeoPath>();
    }
    
    public Route getRoute()
    {
        return mRoute;
    }
    
    @Override
    public void parse() 
    {
        // Returns without touching mStatus, so getStatus() keeps reporting the ERROR_PARSE set by
        // the constructor.
        if (mParser == null) 
            return;
        
        mStatus = SUCCESS;
        GeoPoint geoPoint;
        Stop stop;
        GeoPath path = null;
        // Holds whichever of route or direction started most recently. After the first direction
        // start tag it stays DIRECTION until another route or direction start tag appears.
        String currentElement = "";
        // stopTags is created at each direction start, and it is only appended to while
        // currentElement is DIRECTION, which is set in the same step, so it is non-null whenever
        // it is used.
        List<String> stopTags = null;
        List<GeoPoint> geoPoints = null;
        Direction direction = null;
        // Stop tags are only collected for directions not marked useForUI="false"
        boolean useForUI = true;
        try 
        {
			// A new parser is built here instead of reusing mParser; mParser served only as the
			// null check above.
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(mDataStream, null);
			int eventType = parser.getEventType();
        
	        while (eventType != XmlPullParser.END_DOCUMENT)
	        {
	            switch (eventType) 
	            {
                
	                case XmlPullParser.START_DOCUMENT:
	                case XmlPullParser.END_DOCUMENT:
	                	//NOOP
	                	break;
                case XmlPullParser.START_TAG:
                    // Attribute values are passed on as strings and are null when the attribute is
                    // absent; the bounding-box coordinates are not converted to numbers here.
                    if (DOCUMENT_ELEMENTS.ROUTE.equals(parser.getName())) 
                    {
                        currentElement = DOCUMENT_ELEMENTS.ROUTE;
                        mRoute.setTag(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.TAG));
                        mRoute.setTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TITLE));
                        mRoute.setColor(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.COLOR));
                        mRoute.setOppositeColor(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.OPPOSITE_COLOR));
                        mRoute.setMaxLatitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LAT_MAX));
                        mRoute.setMinLatitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LAT_MIN));
                        mRoute.setMaxLongitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LON_MAX));
                        mRoute.setMinLongitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LON_MIN));
                    }
                    else if (DOCUMENT_ELEMENTS.STOP.equals(parser.getName())) 
                    {                    
                        // A stop directly under the route defines a full Stop. For example, route,
                        // then stop tag="A", gives one Stop in mStops. After route, direction,
                        // stop tag="A", the tag "A" goes only into that direction's stopTags.
                        if(DOCUMENT_ELEMENTS.ROUTE.equals(currentElement))
                        {
                            stop = new Stop();
                            stop.setLatitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LAT));
                            stop.setLongitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LON));
                            stop.setStopId(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.STOP_ID));
                            stop.setTag(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TAG));
                            stop.setTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TITLE));
                            mStops.add(stop);
                        }
                        else if(DOCUMENT_ELEMENTS.DIRECTION.equals(currentElement) && useForUI) 
                        {
                            stopTags.add(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TAG));
                        }
                    }
                    else if (DOCUMENT_ELEMENTS.DIRECTION.equals(parser.getName())) 
                    {
                        currentElement = DOCUMENT_ELEMENTS.DIRECTION;
                        direction = new Direction();
                        direction.setName(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.NAME));
                        direction.setTag(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TAG));
                        direction.setTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TITLE));
                        direction.setUseForUI(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.USE_FOR_UI));
                        // Any value other than the exact string false counts as shown in the UI,
                        // including a missing attribute (null). For example, "true" and absent
                        // both give true, while "false" gives false.
                        useForUI = !"false".equals(direction.getUseForUI());
                        // A fresh list for each direction, so tags are never shared between
                        // directions.
                        stopTags = new ArrayList<String>();
                    }
                    else if (DOCUMENT_ELEMENTS.PATH.equals(parser.getName())) 
                    {
                        // geoPoints is reset for each path, so the points that follow attach to
                        // the path now being built.
                        path = new GeoPath();                        
                        geoPoints = new ArrayList<GeoPoint>();
                    }
                    else if (DOCUMENT_ELEMENTS.POINT.equals(parser.getName())) 
                    {
                        geoPoint = new GeoPoint();
                        geoPoint.setLatitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LAT));
                        geoPoint.setLongitude(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.LON));
                        geoPoints.add(geoPoint);
                    }
                    else if (DOCUMENT_ELEMENTS.ERROR.equals(parser.getName())) 
                    {
                        // Only the status is marked. Reading continues, so elements after the
                        // Error are still collected and the lists are still attached at the end.
                        mStatus = ERROR_NEXTBUS_SERVER;
                    }
                    break;
                case XmlPullParser.END_TAG:
                	
                    if (parser.getName().equals(DOCUMENT_ELEMENTS.DIRECTION))
                    {                            
                        // This explicit NullPointerException is not caught by either catch below,
                        // so it leaves parse() and reaches the caller.
                        if(null == direction || null == stopTags) {
                        	throw new NullPointerException("Unexpected null value for direction!");
                        } else {
	                        direction.setStopTags(stopTags);
	                        mDirections.add(direction);
                        }
                    }
                    else if ( parser.getName().equals(DOCUMENT_ELEMENTS.PATH)) 
                    {                        
                        // Like the direction case, this NullPointerException propagates out of
                        // parse() rather than becoming ERROR_PARSE.
                        if(null == path ) {
                        	throw new NullPointerException("Expected point!");
                        } else {
	                        path.setGeoPath(geoPoints);
	                        mPaths.add(path);
                        }
                    }
                    break;
            }
            
            eventType = parser.next(); 
	        }
            
            // Reached only when the loop ends at END_DOCUMENT without an exception.
            mRoute.setStops(mStops);
            mRoute.setDirections(mDirections);
            mRoute.setPaths(mPaths);
        } 
        catch (XmlPullParserException e) 
        {
            // A parse or I/O failure replaces any earlier ERROR_NEXTBUS_SERVER status.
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

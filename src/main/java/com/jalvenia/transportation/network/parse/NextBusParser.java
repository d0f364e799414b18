/*
 * Base class for the XML pull parsers that turn NextBus feed responses into model objects. The
 * constructor stores the input stream and tries to build a pull parser into mParser. If the
 * factory fails, mStatus is set to ERROR_PARSE and mParser stays null. Each subclass implements
 * parse(), which reads mDataStream and records a status string in mStatus, and callers read that
 * outcome through getStatus() after parse() returns. DOCUMENT_ELEMENTS holds the element and
 * attribute names the subclasses compare against.
 */
package com.jalvenia.transportation.network.parse;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * NextBusParser provides the base class for the parsers
 * of the NextBus API results.
 */
public abstract class NextBusParser
{
    /**
     * Values written to mStatus by the subclasses: ERROR_NEXTBUS_SERVER when the feed contains an
     * Error element, ERROR_PARSE when parser creation, reading or XML parsing fails, and SUCCESS,
     * which is set at the start of a parse and kept if nothing goes wrong.
     */
    public static final String ERROR_NEXTBUS_SERVER = "error_server";
    public static final String ERROR_PARSE = "error_parse";
    public static final String ERROR_GENERAL = "error_general";
    public static final String SUCCESS = "success";
    
    /**
     * Null until the constructor fails or a subclass's parse() assigns it.
     */
    protected String mStatus;
    protected InputStream mDataStream;
    /**
     * Null when the factory threw. RouteConfigParser, RouteListParser and RoutePredictionParser
     * use it only as a null check and parse with a new parser of their own, while the other
     * subclasses read through this one directly.
     */
    protected XmlPullParser mParser;
    
    /**
     * Names are matched with String.equals, so the match is case-sensitive: ERROR matches only an
     * element spelled Error. The nested TAGS and ATTRIBUTES interfaces declare nothing, and the
     * constants sit directly on DOCUMENT_ELEMENTS, implicitly public, static and final.
     */
    public interface DOCUMENT_ELEMENTS 
    {
        public interface TAGS 
        {        
        }        
        public interface ATTRIBUTES 
        {
        }
        

        //Tags
        static final String BODY = "body";
        static final String ERROR = "Error";
        static final String STOP = "stop";        
        static final String DIRECTION = "direction";
        static final String PATH = "path";
        static final String POINT = "point";
        static final String PREDICTIONS = "predictions";
        static final String PREDICTION = "prediction";
        static final String VEHICLE = "vehicle";        
        
        //Attrs
        static final String COPYRIGHT = "copyright";
        static final String ROUTE = "route";
        static final String TAG = "tag";
        static final String TITLE = "title";
        static final String COLOR = "color";
        static final String OPPOSITE_COLOR = "oppositeColor";
        static final String LAT_MAX = "latMax";
        static final String LAT_MIN = "latMin";
        static final String LON_MAX = "lonMax";
        static final String LON_MIN = "lonMin";
        static final String STOP_ID = "stopId";
        static final String LAT = "lat";
        static final String LON = "lon";
        static final String NAME = "name";
        static final String USE_FOR_UI = "useForUI";
        
        static final String AGENCY_TITLE = "agencyTitle";
        static final String ROUTE_TAG = "routeTag";
        static final String ROUTE_TITLE = "routeTitle"; 
        static final String SECONDS_SINCE_REPORT = "secsSinceReport";  
        static final String PREDICTABLE = "predictable";
        static final String VEHICLE_HEADING = "heading";
        static final String ID = "id";
        static final String STOP_TITLE = "stopTitle";
        static final String STOP_TAG = "stopTag";
        static final String DIRECTION_TAG = "dirTag";
        static final String BLOCK = "block";
        static final String TRIP_TAG = "tripTag";
        static final String AFFECTED_BY_LAYOVER = "affectedByLayover";
        static final String IS_DEPARTURE = "isDeparture";
        static final String EPOCH_TIME = "epochTime";
        static final String MINUTES = "minutes";
        static final String SECONDS = "seconds";
        static final String DIR_TITLE_NO_PREDICTION = "dirTitleBecauseNoPredictions";
    }
    
    /**
     * The stream is only stored here; it is read in the subclass's parse(). The no-argument
     * newInstance() uses whichever pull-parser implementation the platform provides.
     */
    public NextBusParser(InputStream inputStream) {
        mDataStream = inputStream;
        try {
            mParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            mStatus = ERROR_PARSE;
            mParser = null;
        }
        
    }
    
    public String getStatus() 
    {
        return mStatus;
    }
    
    /**
     * Must run before any subclass getter holds results; its outcome is then read through
     * getStatus().
     */
    public abstract void parse();
 
}

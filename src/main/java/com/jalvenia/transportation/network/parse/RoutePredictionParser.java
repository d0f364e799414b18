/*
 * Turns a predictions feed into RoutePrediction objects, one per predictions element, each
 * carrying the SinglePrediction entries nested inside it. Start tags open or fill in the current
 * RoutePrediction. The predictions end tag attaches the collected list and appends the object to
 * mRoutePredictions. An Error element sets ERROR_NEXTBUS_SERVER and reports its text three ways:
 * as a Flurry analytics event, as a POST to the logging endpoint from a background thread, and as
 * a debug log line. mRoutePredictions is created inside parse(), so getRoutePredictions() returns
 * null until parse() gets past the mParser check.
 */
package com.jalvenia.transportation.network.parse;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.jalvenia.transportation.BusScheduleApplication;
import com.jalvenia.transportation.R;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.model.SinglePrediction;
import com.jalvenia.transportation.network.PostNameValuePair;
import com.jalvenia.transportation.network.WebServiceModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * NextBus API RoutePredictionParser. Parses the route predictions XML stream.
 */
public class RoutePredictionParser extends NextBusParser 
{
    /**
     * Taken from the body element; this class has no getter for it.
     */
    private String mCopyright;
    /**
     * Null before parse(), and it stays null if mParser is null.
     */
    private List<RoutePrediction> mRoutePredictions;

    public RoutePredictionParser(InputStream inputStream)
    {
        super(inputStream);
    }

    @Override
    public void parse() {
        if (mParser == null) 
            return;
        
        mRoutePredictions =  new ArrayList<RoutePrediction>();
        mStatus = SUCCESS;
        // routePrediction and predictionList are replaced at each predictions start tag; direction
        // and prediction elements change whichever one was opened last.
        RoutePrediction routePrediction = null;
        SinglePrediction singlePrediction = null;
        List<SinglePrediction> predictionList = null;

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
                    if (DOCUMENT_ELEMENTS.BODY.equals(parser.getName())) 
                    {
                        mCopyright = parser.getAttributeValue(null, DOCUMENT_ELEMENTS.COPYRIGHT);
                    }
                    else if (DOCUMENT_ELEMENTS.PREDICTIONS.equals(parser.getName())) 
                    {
                        routePrediction = new RoutePrediction();
                        predictionList = new ArrayList<SinglePrediction>();
                        routePrediction.setAgencyTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.AGENCY_TITLE));                        
                        routePrediction.setRouteTag(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.ROUTE_TAG));
                        routePrediction.setRouteTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.ROUTE_TITLE));                        
                        routePrediction.setStopTag(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.STOP_TAG));
                        routePrediction.setStopTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.STOP_TITLE));
                        // The no-predictions title is stored as the direction title first. A
                        // direction child later overwrites it with its own title attribute, so a
                        // predictions element with no direction child keeps the no-predictions
                        // title.
                        routePrediction.setDirectionTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.DIR_TITLE_NO_PREDICTION));
                    }
                    else if (DOCUMENT_ELEMENTS.DIRECTION.equals(parser.getName())) 
                    {
                        // When one predictions element has several direction children, it ends
                        // with the last one's title, while all their prediction entries go into
                        // the same list.
                        routePrediction.setDirectionTitle(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.TITLE));
                    }   
                    else if (DOCUMENT_ELEMENTS.PREDICTION.equals(parser.getName())) 
                    {
                        // All attributes stay as raw strings; minutes, seconds and epochTime are
                        // not converted here.
                        singlePrediction = new SinglePrediction();
                        singlePrediction.setBlock(parser.getAttributeValue(null, DOCUMENT_ELEMENTS.BLOCK));
                        singlePrediction.setDirTag(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.DIRECTION_TAG));                
                        singlePrediction.setEpochTime(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.EPOCH_TIME));
                        singlePrediction.setIsDeparture(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.IS_DEPARTURE));
                        singlePrediction.setAffectedByLayover(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.AFFECTED_BY_LAYOVER));
                        singlePrediction.setMinutes(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.MINUTES));
                        singlePrediction.setSeconds(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.SECONDS));
                        singlePrediction.setTripTag(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.TRIP_TAG));
                        singlePrediction.setVehicle(parser.getAttributeValue(null,DOCUMENT_ELEMENTS.VEHICLE));
                        predictionList.add(singlePrediction);   
                    }
                    else if (DOCUMENT_ELEMENTS.ERROR.equals(parser.getName())) 
                    {
                        mStatus = ERROR_NEXTBUS_SERVER;
                        
                        // Logging NextBus API error to Flurry Analytics
                        Map<String, String> map = new HashMap<String, String>();
                        // nextText() reads the Error element's text and leaves the parser on its
                        // end tag, which the END_TAG case ignores. It throws
                        // XmlPullParserException if the element holds nested tags, and that case
                        // ends in the catch below as ERROR_PARSE.
                        String message = parser.nextText();
                        map.put("message", message);
                        FlurryAgent.logEvent("NextBus API Error", map);

                        // Read on the parsing thread and captured, together with message, which is
                        // never reassigned, by the anonymous thread below.
                        final String agency = BusScheduleApplication.getInstance().getString(R.string.agency);
                        // The thread is not joined, so parse() returns without waiting for the
                        // POST, and the POST's outcome has no effect on mStatus.
                        new Thread() {
                            @Override
                            public void run() {
                                WebServiceModule logApi = new WebServiceModule(URI.create(BusScheduleApplication.getInstance().getString(R.string.log_api_url)));
                                List<PostNameValuePair> postParams = new ArrayList<PostNameValuePair>();    
                                PostNameValuePair postNameValuePair = new PostNameValuePair();
                                postNameValuePair.name = "message";
                                postNameValuePair.value = "agency: " + agency + " - " +  message;
                                postParams.add(postNameValuePair);                                
                                // The second argument to executePost is passed as an empty map.
                                Map<String, String> params = new HashMap<String,String>();
                                logApi.executePost(postParams, params);
                            }
                        }.start();
                        // The empty-string prefix turns a null message into the text null for the
                        // log call.
                        Log.d("RoutePredictionsParser", "" + message);
                    }
                    
                    break;
                //
                //Design assumption here is that a predictions element was opened before it is closed.
                //
                case XmlPullParser.END_TAG:
                    // Each closed predictions element adds exactly one entry, so the result keeps
                    // the order of the predictions elements in the feed.
                    if (parser.getName().equals(DOCUMENT_ELEMENTS.PREDICTIONS))
                    {
                        routePrediction.setPredictionList(predictionList);
                        mRoutePredictions.add(routePrediction);
                    } 
                    break;
                }       
                
            eventType = parser.next(); 
            }
        } 
        catch (XmlPullParserException e) 
        {
            // A parse or I/O failure replaces any earlier ERROR_NEXTBUS_SERVER status, and entries
            // already added stay in the list.
            mStatus = ERROR_PARSE;
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            mStatus = ERROR_PARSE;
            e.printStackTrace();        
        }
    }
    
    public List<RoutePrediction> getRoutePredictions()
    {
        return mRoutePredictions;
    }
    
}

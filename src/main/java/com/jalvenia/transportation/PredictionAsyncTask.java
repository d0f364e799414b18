/*
 * Fetches arrival predictions over HTTP on a background thread and parses them into
 * RoutePrediction objects. The constructor reads a Bundle whose loader type chooses single-stop
 * mode (one route plus a stop id or stop tag) or multi-stop mode (parallel arrays of routes and
 * stop tags). doInBackground builds the request URL from those fields, runs it through
 * WebServiceModule and parses the stream. In multi-stop mode it then reorders the results to match
 * the requested arrays. A null result means the network or parse status was not "success".
 */
package com.jalvenia.transportation;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.network.WebServiceModule;
import com.jalvenia.transportation.network.parse.RoutePredictionParser;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PredictionAsyncTask extends AsyncTask<Void, Void, List<RoutePrediction>>
{
  public static final String LOADER_TYPE_ARGS_KEY = "LOADER_TYPE_ARGS_KEY";
  public static final String ROUTE_ARGS_KEY = "ROUTE_ARGS_KEY";
  public static final String ROUTE_LIST_ARGS_KEY = "ROUTE_LIST_ARGS_KEY";
  public static final String STOP_ID_ARGS_KEY = "STOP_ID_ARGS_KEY";
  public static final String STOP_TAG_ARG_KEY = "STOP_TAG_ARG_KEY";
  public static final String STOP_TAG_LIST_ARGS_KEY = "STOP_TAG_LIST_ARGS_KEY";
  public static final String USE_STOP_TAG_ARG_KEY = "USE_STOP_TAG_ARG_KEY";

  public static final int LOAD_SINGLE_STOP = 0;
  public static final int LOAD_MULTI_STOP = 1;

  private static final String LOG_TAG = PredictionAsyncTask.class.getSimpleName();
  
  private static final int MIN_TIME_BETWEEN_LOADS = 15000;
  
  private String mAgency;
  private boolean mIsMultiStop;
  private boolean mUseStopTag;
  
  private String mTargetRoute;
  private String mTargetStopId;
  private String mTargetStopTag;
  
  private String[] mTargetRouteList;
  private String[] mTargetStopTagList;
  
  private List<RoutePrediction> mRoutePredictions;
  
  public PredictionAsyncTask(Context context, Bundle args)
  {
    mAgency = context.getString(R.string.agency);
    
    // A missing key reads as 0, which is LOAD_SINGLE_STOP.
    int loaderType = args.getInt(LOADER_TYPE_ARGS_KEY);
    
    switch(loaderType)
    {
      case LOAD_SINGLE_STOP:
      {
        mIsMultiStop = false;
        
        mTargetRoute = args.getString(ROUTE_ARGS_KEY);
        mTargetStopId = args.getString(STOP_ID_ARGS_KEY);
        // The stop tag is read only when this flag is true; otherwise the request uses the stop
        // id.
        mUseStopTag = args.getBoolean(USE_STOP_TAG_ARG_KEY);
        
        if(mUseStopTag)
        {
          mTargetStopTag = args.getString(STOP_TAG_ARG_KEY);
        }
        
        break;
      }
      case LOAD_MULTI_STOP:
      {
        mIsMultiStop = true;
        
        // Both arrays must have the same length: createPredictionCommand and sort each index one
        // array by the other's loop counter.
        mTargetRouteList = args.getStringArray(ROUTE_LIST_ARGS_KEY);
        mTargetStopTagList = args.getStringArray(STOP_TAG_LIST_ARGS_KEY);
        
        break;
      }
      // An unknown type leaves mIsMultiStop false and the targets unset, so the single-stop
      // request is built without them.
      default:
      {
        break;
      }
    }
  }  
  
  @Override
  public List<RoutePrediction> doInBackground(Void... params)
  {
    List<RoutePrediction> predictions = null;
    Log.d(LOG_TAG, "loadInBackground()");
    
    final String cmd = createPredictionCommand(mAgency);
    final WebServiceModule netModule = new WebServiceModule(URI.create(cmd));
    
    // Execute network request here, and pass into SAX parser
    InputStream predictionInputStream = netModule.execute();
    
    // We did not get any network errors
    String netStatus = netModule.getStatus();
    
    // The stream is parsed only when the network status is "success"; any other status returns
    // null.
    if("success".equals(netStatus))
    {
      final RoutePredictionParser parser = new RoutePredictionParser(predictionInputStream);
      parser.parse();
      
      // We also need to check if our parsing was successful
      String parseStatus = parser.getStatus();
      if("success".equals(parseStatus))
      {
        mRoutePredictions = parser.getRoutePredictions();
        
        // Sorting applies only to multi-stop requests, and only when the parser returned a list.
        if(mIsMultiStop && mRoutePredictions != null)
        {
          mRoutePredictions = sort(mRoutePredictions);
        }
        
        Log.d(LOG_TAG, "returning predictions()");
        predictions = mRoutePredictions;
      }
    }
    
    return predictions;
  }
  
  /**
   * For each requested pair j, keeps the first prediction whose stop tag and route tag both match.
   * Predictions matching no pair are dropped, and pairs with no match are skipped. For example,
   * requests (R1,S1),(R2,S2) with results [R2/S2, R1/S1] give [R1/S1, R2/S2].
   */
  private List<RoutePrediction> sort(List<RoutePrediction> predictions)
  {
    List<RoutePrediction> sorted = new ArrayList<RoutePrediction>();
    
    for(int j=0; j<mTargetStopTagList.length; j++)
    {
      for(int i=0; i<predictions.size(); i++)
      {
        if(mTargetStopTagList[j].equals(predictions.get(i).getStopTag())
          && mTargetRouteList[j].equals(predictions.get(i).getRouteTag()))
        {
          sorted.add(predictions.get(i));
          break;
        }
      }
    }
    
    return sorted;
  }
  
  private String createPredictionCommand(String agency)
  {
    final StringBuilder sb = new StringBuilder();
    
    // Base builder
    sb.append("http://webservices.nextbus.com/service/publicXMLFeed");
    sb.append("?");
    sb.append("command=");
    
    /**
     * We are loading prediction(s) for a single stoptag
     */
    if(!mIsMultiStop)
    {
      // Example: route "N" with stop tag "5" gives command=predictions&a=<agency>&r=N&s=5; the
      // agency is appended without encoding.
      if(mUseStopTag)
      {
        sb.append("predictions");
        sb.append("&");
        sb.append("a=").append(agency);
        sb.append("&");
        sb.append("r=").append(Uri.encode(mTargetRoute));
        sb.append("&");
        sb.append("s=").append(Uri.encode(mTargetStopTag));
      }
      else
      {
        sb.append("predictions");
        sb.append("&");
        sb.append("a=").append(agency);
        sb.append("&");
        sb.append("stopId").append("=").append(Uri.encode(mTargetStopId));
      }
      
      
      return sb.toString();
    }

    /**
     * We are loading multi-prediction(s). Loading for one or more stops
     */
    sb.append("predictionsForMultiStops");
    
    sb.append("&");
    sb.append("a=").append(agency);
    sb.append("&");
    
    for(int i=0; i<mTargetRouteList.length; ++i)
    {
      // Each stop becomes stops=route%7Cnull%7Ctag, where %7C is the encoded '|' separator and the
      // middle field is the literal text "null"; route "10" with tag "4021" gives
      // stops=10%7Cnull%7C4021.
      sb.append("stops=").append(Uri.encode(mTargetRouteList[i])).append("%7C").append("null").append("%7C").append(Uri.encode(mTargetStopTagList[i]));
      
      // add "&" to all but last stop.
      if(i +1 < mTargetRouteList.length)
      {
        // Added only between stops, so the URL never ends with a trailing '&'.
        sb.append("&");
      }
    }
    
    return sb.toString();
  }

}

/*
 * Turns a list of RoutePrediction objects into ListView rows. A setList call copies each
 * prediction into a RouteInfo holding display strings and colors. getView binds one RouteInfo to a
 * row, reusing views through a ViewHolder stored in the row's tag. Until setList is called, the
 * adapter reports zero rows.
 */
package com.jalvenia.transportation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.model.SinglePrediction;
import com.jalvenia.transportation.util.PredictionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing route predictions.
 */
public class PredictionAdapter extends BaseAdapter
{
	// we need a list of routes
	private List<RouteInfo> routes;

	// this is our Context object
	private Context mContext;

	// our constructor which takes in a Context object
	public PredictionAdapter(Context context)
	{
		mContext = context;
	}

	public void setList(List<RoutePrediction> predictionList)
	{
    // Each call replaces the whole list; rows from earlier calls are discarded.
    routes = new ArrayList<RouteInfo>();
    
		for(RoutePrediction prediction : predictionList)
		{
      RouteInfo routeInfo = new RouteInfo();
      routeInfo.direction = prediction.getDirectionTitle();
      routeInfo.routeName = prediction.getRouteTag();
      routeInfo.stopTag = prediction.getStopTag();
      routeInfo.singlePredictions = prediction.getPredictionList();
      routeInfo.prediction = PredictionHelper.createPredictionStringFrom(prediction.getPredictionList());
      routeInfo.stopName = prediction.getStopTitle();
      // Every row built by this overload gets white text on a dark grey background.
      routeInfo.innerColor = "#FFFFFF";
      routeInfo.outerColor = "#555555";
      
      routes.add(routeInfo);
		}
	}
	
	/**
	 * The color lists are read in step with predictionList, so each needs at least as many entries
	 * as there are predictions, or get throws IndexOutOfBoundsException. Entries are hex digits
	 * without '#', which is added here; for example "FF0000" becomes "#FF0000".
	 */
	public void setList(List<RoutePrediction> predictionList, List<String> innerColor, List<String> outerColor)
	{
    routes = new ArrayList<RouteInfo>();
    
    int i = 0;
		for(RoutePrediction prediction : predictionList)
		{
      RouteInfo routeInfo = new RouteInfo();
      routeInfo.direction = prediction.getDirectionTitle();
      routeInfo.routeName = prediction.getRouteTag();
      routeInfo.singlePredictions = prediction.getPredictionList();
      routeInfo.prediction = PredictionHelper.createPredictionStringFrom(prediction.getPredictionList());
      routeInfo.stopName = prediction.getStopTitle();
      routeInfo.stopTag = prediction.getStopTag();
      // Entry i of the outerColor argument becomes the text color and entry i of innerColor
      // becomes the background.
      routeInfo.innerColor = "#" + outerColor.get(i);
      routeInfo.outerColor = "#" + innerColor.get(i);
      i++;
      
      routes.add(routeInfo);
		}
	}
	
  
	// simple getCount()
	public int getCount()
	{
		// Zero before setList, so getView is never called for an empty adapter.
		return (routes != null) ? routes.size() : 0;
	}

	// simple getItem()
	public Object getItem(int position)
	{
		return (routes != null) ? routes.get(position) : null;
	}

	// simple getItemId()
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable across setList calls.
		return (routes != null) ? position : 0;
	}

	/**
	 * Finally our getView() method, this is what's doing most of the work...
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		// A null convertView means no row is available for reuse; inflating with a null parent
		// ignores the layout params of the layout's root.
		if (convertView == null)
		{
			// We must create a View:
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.favorite_stop_prediction_layout, null);

			// Here we build the ViewHolder which holds the UI elements
			// We do this one time.
			viewHolder = new ViewHolder();
			
			viewHolder.mRouteTv = (TextView) convertView.findViewById(R.id.route);
			viewHolder.mStopTv = (TextView) convertView.findViewById(R.id.stop);
			viewHolder.mDirectionTv = (TextView) convertView.findViewById(R.id.direction);
			viewHolder.mPredictionTv = (TextView) convertView.findViewById(R.id.prediction);
			viewHolder.mArrivesTv = (TextView) convertView.findViewById(R.id.arrives_in_tv);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			// Get the ViewHolder back to get fast access to the TextViews.
			viewHolder = (ViewHolder) convertView.getTag();
		}

	  // No null check is needed: only positions below getCount reach here, and getCount is zero
	  // until setList.
	  RouteInfo rInfo = routes.get(position);
	  
	  viewHolder.mRouteTv.setText(rInfo.routeName);
	  // Color.parseColor throws IllegalArgumentException on a string it cannot read, such as a
	  // supplied entry that is not valid hex.
	  viewHolder.mRouteTv.setTextColor(Color.parseColor(rInfo.innerColor));
	  
	  // A new drawable with 4-pixel rounded corners is built on every bind.
	  PaintDrawable pd = new PaintDrawable(Color.parseColor(rInfo.outerColor));
	  pd.setCornerRadius(4);
	  viewHolder.mRouteTv.setBackgroundDrawable(pd);
	  viewHolder.mStopTv.setText(rInfo.stopName);
    viewHolder.mDirectionTv.setText(rInfo.direction);
    
    viewHolder.mPredictionTv.setText(rInfo.prediction);
    
    // Only the first prediction's departure flag is checked, compared with the string "true"; an
    // empty list shows the arrival text.
    if(rInfo.singlePredictions.size() > 0 && "true".equals(rInfo.singlePredictions.get(0).getIsDeparture()))
    {
      viewHolder.mArrivesTv.setText(mContext.getString(R.string.departs_in_text));
    }
    else
    {
      viewHolder.mArrivesTv.setText(mContext.getString(R.string.arrives_in_text));
    }

		return convertView;
	}

	// This holds simple data.
	public class RouteInfo
	{
		public List<SinglePrediction> singlePredictions;
		
		public String routeName;
    public String direction;
    public String stopName;
    public String prediction;
    public String innerColor;
    public String outerColor;
    
    public String stopTag;
		
    public RouteInfo()
    {
      
    }
    
		/**
		 * This constructor leaves singlePredictions and stopTag null, and getView reads
		 * singlePredictions.size(), so that field must be set before such an entry is displayed.
		 */
		public RouteInfo(String route, String dir, String stop, String pred, String inColor, String outColor)
		{
			routeName = route;
			direction = dir;
			stopName = stop;
			prediction = pred;
			innerColor = inColor;
      outerColor = outColor;
		}
	}

	// This holds our UI elements
	private class ViewHolder
	{
	  /**
	   * These views are looked up once per inflated row and then reused on each bind.
	   */
	  public TextView mRouteTv;
    public TextView mDirectionTv;
    public TextView mStopTv;
    public TextView mPredictionTv;
    public TextView mArrivesTv;
	}
}

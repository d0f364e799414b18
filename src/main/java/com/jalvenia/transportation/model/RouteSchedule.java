/*
 * Public-field holder for one route's timetable: Header pairs a stop tag with a stop name, and
 * each Block maps a stop tag to a StopSchedule carrying that stop's epoch time as text. Only
 * mHeaderList and each Block's map start non-null; the rest stay null until filled.
 */
package com.jalvenia.transportation.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteSchedule {
	
	public String mRouteTag;
	public String mTitle;
	public String mScheduleClass;
	public String mServiceClass;
	public String mDirection;
	public Map<String, Header> mHeaders;
	public List<String> mHeaderList = new ArrayList<String>();
	public List<RouteSchedule.Block> mBlocks;
	
	public static class Header {
		public String mStopTag;
		public String mStopName;
	}
	
	public static class Block {
		
		//id: the stop tag
		public Map<String, StopSchedule> mSchedules = new HashMap<String, StopSchedule>();
		
	}

	public static class StopSchedule {
		public String mStopTag;
		public String mEpochTime;
	}
}

/*
 * Constants shared by the network code: the feed's base address, keys for values passed in intent
 * extras, command names sent as the feed's command parameter, and numeric method codes that tell a
 * service which job to run.
 */
package com.jalvenia.transportation.network;

public final class NextBusNetworkInfo {

    public static final String NEXTBUS_URL_SERVER_PATH = "http://webservices.nextbus.com/service/publicXMLFeed";

    public static final String AGENCY_PARAMETER_KEY = "agency";
    public static final String ROUTE_PARAMETER_KEY = "route";
    /**
     * STOP_ID_PARAMETER_KEY and STOPID_PARAMETER_KEY are distinct keys, stop_id and stopId, so a
     * value stored under one is not found under the other.
     */
    public static final String STOP_ID_PARAMETER_KEY = "stop_id";
    public static final String METHOD_PARAMETER_KEY = "method";
    public static final String STOPID_PARAMETER_KEY = "stopId";

    public final class NextBusMethods {
        public static final String ROUTE_PREDICTION = "predictions";
        public static final String ROUTE_MULTI_STOP_PREDICTION = "predictionsForMultiStops";
        public static final String VEHICLE_LOCATIONS = "vehicleLocations";
        public static final String ROUTE_SCHEDULE = "schedule";
        public static final String ROUTE_CONFIG = "routeConfig";
        public static final String ROUTE_LIST = "routeList";
    }

    //These constants are used between services to tell what method a service
    //should execute
    public static final int ROUTE_CONFIG_METHOD = 0;
    public static final int ROUTE_LIST_METHOD = 1;
    public static final int ROUTE_PREDICTION_METHOD = 2;
    public static final int ROUTE_SCHEDULE_METHOD = 3;
}

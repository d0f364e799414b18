package com.jalvenia.transportation.network.locationapi;

/** 
 * Status codes and error messages returned by the location API.
 */
public class NetworkStatusCodes {
    /**
     * The error strings pair with the two status codes below, which take exactly the values "OK"
     * and "FAIL".
     */
    public static final String ERR_MSG_NETWORK = "Invalid latitude or longitude";
    public static final String ERR_MSG_AUTH = "Auth Failed";
    public static final String ERR_MSG_QUERY = "Query error";
    public static final String STATUS_CODE_OK = "OK";
    public static final String STATUS_CODE_FAIL = "FAIL";
}

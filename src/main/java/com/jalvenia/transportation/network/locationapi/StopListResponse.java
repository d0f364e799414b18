package com.jalvenia.transportation.network.locationapi;

import com.jalvenia.transportation.model.Stop;

import java.util.List;

/** 
 * Response of a stop list request made through the location API.
 */
public class StopListResponse {

    /**
     * Holds one of the status codes in NetworkStatusCodes.
     */
    public String status;
    public String message;
    public List<Stop> stops;
}

/*
 * Mutable name/value pair for HTTP parameters; both public fields start null, so the getters
 * return null until they are assigned.
 */
package com.jalvenia.transportation.network;

import org.apache.http.NameValuePair;

public class PostNameValuePair implements NameValuePair {

    public String name;
    public String value;
    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    
}

/*
 * Fetches the stops near a given location on a loader's background thread. The constructor reads
 * the agency and server address from resources and keeps the coordinates as text. loadInBackground
 * builds a signed query string with getUrlParams, fetches it through WebServiceModule, parses the
 * JSON reply with Gson into a StopListResponse and returns its stop list. Signing, network, JSON
 * and status failures all return null instead of throwing.
 */
package com.jalvenia.transportation.network;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalvenia.transportation.R;
import com.jalvenia.transportation.model.Stop;
import com.jalvenia.transportation.network.locationapi.NetworkStatusCodes;
import com.jalvenia.transportation.network.locationapi.StopListResponse;
import com.jalvenia.transportation.network.security.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SignatureException;
import java.util.List;

public class NearbyStopsLoader extends AsyncTaskLoader<List<Stop>> {

    private final String LOG_TAG = NearbyStopsLoader.class.getSimpleName();
    private static final String HMAC_KEY = "bronx-bus-times";
    /**
     * Name of the US-ASCII charset used to URL-encode each query value.
     */
    private static final String DEFAULT_CHARSET = Charset.forName("US-ASCII").name();

    private String mLat;
    private String mLon;
    private Location mLocation;
    private final String mAgency;
    private final String mServerUrl;
    private boolean mStatus;

    public NearbyStopsLoader(Context context, Location location) {
        super(context);
        mAgency = context.getString(R.string.agency);
        mServerUrl = context.getString(R.string.stop_api_url);
        mLat = String.valueOf(location.getLatitude());
        mLon = String.valueOf(location.getLongitude());
        mLocation = location;
    }

    @Override
    public List<Stop> loadInBackground() {
        
        mStatus = false;
        List<Stop> stopList = null;
        URI serverUri = null;
        try {
            String urlParams = getUrlParams();
            // A null from getUrlParams means signing or encoding failed, so the load stops before
            // any request is made.
            if(urlParams == null) {
                Log.d(LOG_TAG, "problem getting url params");
                return null;
            }

            // The query string begins with '?', so mServerUrl must be a bare address without a
            // query of its own.
            serverUri = new URI(mServerUrl + urlParams);
            Log.d("", mServerUrl + urlParams);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        WebServiceModule module = new WebServiceModule(serverUri);
        InputStream returnStream = module.execute();
        Log.d(LOG_TAG, "execution done");

        // Any status other than "success" counts as a network failure, and stopList stays null.
        if(!"success".equals(module.getStatus())) {
            mStatus = false;
            Log.d(LOG_TAG, "Network Error");
        } else {
            StopListResponse response = null;
            Gson gson = new Gson();

            try{
                Reader reader = new InputStreamReader(returnStream, Charset.forName("ISO-8859-1"));
                response = gson.fromJson(reader, StopListResponse.class);
            }catch(JsonSyntaxException e) {
                return null;
            } finally {
                try {
                    returnStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // An empty body, for which Gson returns null, and a status other than OK both give
            // null, so callers cannot tell them apart from a network error.
            if(response == null || !NetworkStatusCodes.STATUS_CODE_OK.equals(response.status)) {
                return null;
            }
            
            stopList = response.stops;
        }
        return stopList;
    }

    private String getUrlParams() {
        String hmac = null;
        // The signed text wraps the same coordinate strings that are sent as lat and lon: latitude
        // 40.8 and longitude -73.9 sign as [40.8:-73.9].
        String dataString = "[" + mLat + ":" + mLon + "]";

        try {
            // Signed with the fixed HMAC_KEY; a SignatureException aborts with null.
            hmac = Signature.calculateRFC2104HMAC(dataString, HMAC_KEY);
            Log.d(LOG_TAG, "mac: " + hmac);
        } catch(SignatureException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder urlBuffer = new StringBuilder();
        try{
            urlBuffer.append("?");
            urlBuffer.append("agency=").append(URLEncoder.encode(mAgency, DEFAULT_CHARSET));
            urlBuffer.append("&");
            urlBuffer.append("lat=").append(URLEncoder.encode(mLat, DEFAULT_CHARSET));
            urlBuffer.append("&");
            urlBuffer.append("lon=").append(URLEncoder.encode(mLon, DEFAULT_CHARSET));
            urlBuffer.append("&");
            // The mac is URL-encoded as well, so any reserved characters in its text are escaped.
            urlBuffer.append("mac=").append(URLEncoder.encode(hmac, DEFAULT_CHARSET));
        }catch(UnsupportedEncodingException e) {
            return null;
        }

        return urlBuffer.toString();
    }

    /**
     * Returns the same Location given to the constructor, so a finished load can be matched to its
     * position.
     */
    public Location getLocation() {
        return mLocation;
    }
}

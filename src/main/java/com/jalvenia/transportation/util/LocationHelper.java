/*
 * Tracks the device's best known location and uses it to pick the nearest stop from a database
 * cursor. One shared instance holds mBestKnownLocation, which three paths update:
 * getCurrentBestKnownLocation(Context) from the providers' last known fixes, the active
 * LocationListener started by beginLocationUpdates, and the PassiveLocationReceiver broadcast
 * handler. Each of these replaces the cached fix only when isBetterLocation judges the candidate
 * better, weighing age first and then accuracy and provider, whereas setCurrentBestKnownLocation
 * itself stores unconditionally. Active updates stop on their own MIN_LOC_UPDATE_TIME after the
 * latest beginLocationUpdates call, or at once via stopAcquiringLocation; only the active listener
 * notifies registered LocHelperListeners.
 */
package com.jalvenia.transportation.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalvenia.transportation.BusScheduleApplication;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper
{
    /**
     * Length in milliseconds of an active update session: beginLocationUpdates schedules
     * mStopLocationUpdates this long after its latest call.
     */
    public static final long MIN_LOC_UPDATE_TIME = 60000; // 1 minute
    public static final float MIN_LOC_UPDATE_DIS = 50;
    
    
    private static final String LOG_TAG = LocationHelper.class.getSimpleName();
    // for location accuracy
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Lazily created single instance; getLocationHelper builds it on first call and returns the
     * same object afterwards.
     */
    private static LocationHelper sLocationHelper = null;
    
    /**
     * Cached best fix shared by the active listener, the passive receiver and
     * getCurrentBestKnownLocation; null until a first fix is accepted.
     */
    private Location mBestKnownLocation;
    /**
     * Created with the instance, so it posts mStopLocationUpdates to the Looper of the thread that
     * first calls getLocationHelper; that thread needs a Looper, or the Handler constructor
     * throws.
     */
    private final Handler mHandler = new Handler();
    
    // list of listeners
    private List<LocHelperListener> mLocationListeners = new ArrayList<LocationHelper.LocHelperListener>();
 

    private LocationHelper() {}
    
    public static LocationHelper getLocationHelper()
    {
        if(sLocationHelper == null)
        {
            sLocationHelper = new LocationHelper();
            sLocationHelper.mBestKnownLocation = null;
        }
        return sLocationHelper;
    }
    
    /**
     * Prefers the GPS provider's last fix and falls back to the network provider's only when GPS
     * has none; returns null when neither has a cached fix. It reads cached values and starts no
     * new request.
     */
    protected Location getLastKnownLocation(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null)
        {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        
        return loc;
    }
    
    /**
     * Stores the given fix without comparing it to the current one; the passive receiver checks
     * isBetterLocation before calling it.
     */
    protected void setCurrentBestKnownLocation(Location loc)
    {
        mBestKnownLocation = loc;
    }
    
    /**
     * Returns the cached fix as is, without querying the providers; may be null.
     */
    protected Location getCurrentBestKnownLocation()
    {
        return mBestKnownLocation;
    }
    
    /**
     * Refreshes the cache from getLastKnownLocation and returns it, so the result is the
     * provider's fix when it is better, otherwise the previous cache, which may still be null.
     */
    public Location getCurrentBestKnownLocation(Context context)
    {
        Location loc = getLastKnownLocation(context);
        if(isBetterLocation(loc, mBestKnownLocation))
        {
            mBestKnownLocation = loc;
        }
        return mBestKnownLocation;
    }
    
    
    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        // Decision order: a null candidate never wins, any candidate beats a null current fix,
        // then age decides outside a two-minute window and accuracy plus provider decide inside
        // it.
        boolean better = false;
        if(location == null) {
            better = false;
        }
        else if (currentBestLocation == null) {
            // A new location is always better than no location
            better = true;
        }

        else
        {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // With TWO_MINUTES = 120000 ms, a candidate 180000 ms newer wins outright here and one
            // 180000 ms older loses outright, whatever their accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
            
            if (isSignificantlyNewer)
            {
                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                better = true;
            }
            // If the new location is more than two minutes older, it must be worse
            else if(isSignificantlyOlder)
            {
                better = false;
            }
            else
            {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Accuracy is the estimated error radius, so a smaller value is better; the float
                // difference is truncated to int, so a gap under one metre, such as 50.7 against
                // 50.2, counts as neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // For example, a candidate at 250 against a current 20 gives a delta of 230, which
                // is significantly less accurate and so never wins, even when newer.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());
                
                if (isMoreAccurate)
                {
                    better = true;
                }
                else if (isNewer && !isLessAccurate)
                {
                    // A newer fix of equal accuracy wins.
                    better = true;
                }
                else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                {
                    // A newer fix that is somewhat worse, say 100 against 50, still wins when both
                    // came from the same provider, but loses if the providers differ.
                    better = true;
                }
                else
                {
                    // Also reached for any fix that is not newer, including one with an equal
                    // timestamp, unless it was more accurate.
                    better = false;
                }
            }
        }
        return better;
    }
    
    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2)
    {
        // Null-safe equality: two null providers count as the same, one null and one non-null as
        // different.
        if (provider1 == null)
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    
    /**
     * Returns false without requesting anything when getBestProvider finds no enabled provider;
     * otherwise registers mActiveLocationListener and reports true.
     */
    public boolean beginLocationUpdates(Context c)
    {
        LocationManager mgr = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

        // Get the best provider among those currently enabled
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = mgr.getBestProvider(criteria, true);

        if (provider != null)
        {
            // 10000 and 50 are the minimum time in milliseconds and distance in metres between
            // updates.
            mgr.requestLocationUpdates(provider, 10000, 50, mActiveLocationListener);
            // Cancelling any pending stop before posting a new one means repeated calls extend the
            // session to MIN_LOC_UPDATE_TIME after the latest call instead of ending at the first
            // call's deadline.
            mHandler.removeCallbacks(mStopLocationUpdates);
            mHandler.postDelayed(mStopLocationUpdates, MIN_LOC_UPDATE_TIME);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Removes the active listener at once; a stop already posted by beginLocationUpdates stays
     * queued and later removes the same listener again, which changes nothing.
     */
    public void stopAcquiringLocation()
    {
        BusScheduleApplication bsApp = BusScheduleApplication.getInstance();
        LocationManager locationManager = (LocationManager) bsApp.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mActiveLocationListener);
    }
    
    /**
     * Returns the cursor position of the stop nearest the best known location, reading
     * stop_latitude and stop_longitude as strings and parsing them, so a non-numeric value throws
     * NumberFormatException. It returns 0 when the cursor is null or empty or no location is
     * known, the same value as when the first row is nearest.
     */
    public static int findClosestStopIndexIn(Cursor c, Context context)
    {
        int res = 0;
        float closestDistance = 1000000000f; // larger than any real distance so the first stop is taken
        // This call may also replace the cached best fix with a better last known fix.
        Location myLoc = LocationHelper.getLocationHelper().getCurrentBestKnownLocation(context);
        if (c != null && c.moveToFirst() && myLoc != null)
        {
            do
            {
                float[] results = new float[3];
                Double stopLat = Double.valueOf(c.getString(c.getColumnIndex("stop_latitude")));
                Double stopLong = Double.valueOf(c.getString(c.getColumnIndex("stop_longitude")));
                Location.distanceBetween(myLoc.getLatitude(), myLoc.getLongitude(), stopLat, stopLong, results);
                float distance = results[0];
                // Strict comparison keeps the earlier row on ties.
                if (distance < closestDistance)
                {
                    closestDistance = distance;
                    res = c.getPosition();
                }
            } while (c.moveToNext());
        
            // Rewinds the cursor to the first row so callers find it in a known place; a null or
            // empty cursor is left untouched.
            c.moveToFirst();
        }
        
        return res;
    }

    /**
     * Reads the stop coordinates at index as {latitude, longitude} and moves the cursor back to
     * where it was, so callers iterating the cursor keep their place. Returns null for a null
     * cursor or when moveToPosition fails for index, and in that case the original position is not
     * restored.
     */
    public static double[] getStopGeoLoc(Cursor c, int index)
    {
        if(c != null)
        {
            int currentIndex = c.getPosition();
            if(c.moveToPosition(index))
            {
                double[] latLong = new double[2];
                latLong[0] = Double.valueOf(c.getString(c.getColumnIndex("stop_latitude")));
                latLong[1] = Double.valueOf(c.getString(c.getColumnIndex("stop_longitude")));
                c.moveToPosition(currentIndex);
                return latLong;
            }
        }
        return null;
    }

    /**
     * Active listener: only onLocationChanged acts; it replaces the cache when the new fix is
     * better and then passes that fix to each registered listener in registration order.
     */
    private LocationListener mActiveLocationListener = new LocationListener()
                                                               {
                                                                   @Override
                                                                   public void onStatusChanged(String provider, int status, Bundle extras)
                                                                   {
                                                                       Log.d(LOG_TAG, "status changed");
                                                                   }
                                                                   
                                                                   @Override
                                                                   public void onProviderEnabled(String provider)
                                                                   {
                                                                       Log.d(LOG_TAG, "Provider enabled");
                                                                   }
                                                                   
                                                                   @Override
                                                                   public void onProviderDisabled(String provider)
                                                                   {
                                                                       Log.d(LOG_TAG, "Provider disabled");
                                                                       
                                                                       
                                                                   }
                                                                   
                                                                   @Override
                                                                   public void onLocationChanged(Location location)
                                                                   {
                                                                       Log.d(LOG_TAG, "Got location update: " + location.getLatitude() + " " + location.getLongitude());
                                                                       if(LocationHelper.isBetterLocation(location, mBestKnownLocation))
                                                                       {
                                                                           mBestKnownLocation = location;
                                                                           // Listeners must not register or unregister from
                                                                           // inside betterLocationUpdate, since changing the
                                                                           // ArrayList during this for-each can throw
                                                                           // ConcurrentModificationException.
                                                                           for(LocHelperListener listener : mLocationListeners)
                                                                           {
                                                                               listener.betterLocationUpdate(mBestKnownLocation);
                                                                           }
                                                                       }
                                                                   }
                                                               };
    
    /**
     * Posted by beginLocationUpdates to end the active session after MIN_LOC_UPDATE_TIME; it does
     * not touch the cached fix or the listener list.
     */
    private Runnable mStopLocationUpdates = new Runnable()
    {
        @Override
        public void run()
        {
            LocationManager locationManager = (LocationManager) BusScheduleApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mActiveLocationListener);
        }
    };
    
    /**
     * Duplicates are not filtered: a listener added twice is notified twice and needs two
     * unregister calls.
     */
    public void registerListener(LocHelperListener listener)
    {
        mLocationListeners.add(listener);
    }
    
    public void unregisterListener(LocHelperListener listener)
    {
        mLocationListeners.remove(listener);
    }

    /**
     * Broadcast entry point for location updates delivered as an Intent: it reads the Location
     * stored under KEY_LOCATION_CHANGED and caches it only if better. Unlike the active listener,
     * it does not notify LocHelperListeners. A missing extra leaves newLoc null, which
     * isBetterLocation rejects.
     */
    public static class PassiveLocationReceiver extends BroadcastReceiver
    {
        private static final String LOG_TAG = PassiveLocationReceiver.class.getSimpleName();
        public static final String RECV_LOCATION_UPDATES = "com.jalvenia.transportation.RECV_LOCATION_UPDATES";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Location newLoc = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            Location oldLoc = LocationHelper.getLocationHelper().getCurrentBestKnownLocation();
            boolean better = LocationHelper.isBetterLocation(newLoc, oldLoc);
            if(better)
            {
                Log.d(LOG_TAG, "found better location: " + newLoc.toString());
                LocationHelper.getLocationHelper().setCurrentBestKnownLocation(newLoc);
            }
        }

    }
    
    /**
     * Callback for code that wants each improved fix from active updates; it receives the fix just
     * stored as best.
     */
    public interface LocHelperListener
    {
        public void betterLocationUpdate(Location loc);
    }
}

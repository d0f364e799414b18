/*
 * Application subclass that sets up app-wide state when the process starts. onCreate stores the
 * instance for getInstance, starts the direction update service unless a flag in the private
 * "prefs" file says directions are current, creates the shared GlobalModel and asks for location
 * updates. checkRateAppPopup counts sessions and days of use in that same "prefs" file and sets a
 * flag that isRateMePopup reads and disableRateMePopup clears. getCurrentTheme maps two values
 * from the default preferences to one of six styles.
 */
package com.jalvenia.transportation;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.jalvenia.transportation.database.RouteProviderMetaData;
import com.jalvenia.transportation.model.GlobalModel;
import com.jalvenia.transportation.network.DirectionUpdateIntentService;
import com.jalvenia.transportation.util.LocationHelper;

import java.util.Date;
import java.util.Random;

public class BusScheduleApplication extends Application
{
	public static final Random RANDOM = new Random();

	/**
	 * Stored values of the rate-me response preference: checkRateAppPopup stops counting once it
	 * reads "never" or "yes", and waits a day after "remind".
	 */
	public static final String USER_RESP_NA = "n/a";
	public static final String USER_RESP_NEVER = "never";
	public static final String USER_RESP_YES = "yes";
	public static final String USER_RESP_REMIND = "remind";
	
	private static final String  LOG_TAG = BusScheduleApplication.class.getSimpleName();
	
	/**
	 * Assigned in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static BusScheduleApplication sInstance = null;
	private GlobalModel mModel;
	
	/**
	 * Only checkRateAppPopup sets this to true, and it stays true for the life of the process
	 * until disableRateMePopup is called.
	 */
	private boolean mDisplayRateMe = false;
	private boolean mIsUpdatingLocation = false;
	
	public void onCreate()
	{
		super.onCreate();
		
		sInstance = this;
		
		// The new instance is discarded, so only the work its constructor does matters here.
		new RouteProviderMetaData();
		
		
		// This is the private "prefs" file, separate from the default preferences that
		// getCurrentTheme reads.
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		boolean directionsUpToDate = settings.getBoolean("PREFS_DIRECTION_UPDATED_KEY", false);
		
		// A missing key reads as false, so the updater starts on every launch until something
		// stores true under this key.
		if(!directionsUpToDate)
		{
			launchDirectionUpdater();
		}
		
		mModel = new GlobalModel();
		
		LocationHelper.getLocationHelper().beginLocationUpdates(this);
		setupLocationRequests();
		
	}

	/**
	 * The service is told which work to do through the "method" extra and which agency through the
	 * "agency" extra, both packed into one Bundle.
	 */
	private void launchDirectionUpdater()
	{
		Intent intent = new Intent();
		intent.setClass(this, DirectionUpdateIntentService.class);
		
		Bundle args = new Bundle();
		args.putInt("method", DirectionUpdateIntentService.DIRECTION_UPDATE_METHOD);
		args.putString("agency", getString(R.string.agency));
		intent.putExtras(args);
		
		startService(intent);		
	}
	
	public static BusScheduleApplication getInstance()
	{
		return sInstance;
	}
	
	public boolean isRateMePopup()
	{
		return mDisplayRateMe; 
	}
	
	public void disableRateMePopup()
	{
		mDisplayRateMe = false;
	}
	
	private void setupLocationRequests()
	{		
		Intent intent = new Intent("com.jalvenia.transportation.RECV_LOCATION_UPDATES");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each launch and
		// updates its extras rather than creating a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// PASSIVE_PROVIDER exists only from API level 8, the first level above ECLAIR_MR1, so
		// older devices get no location requests from here.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			/**
			 * Passive location updates, every 2 minutes or 100 meters.
			 */
			lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 2*60*1000, 100.f, pendingIntent);
		}
		
	}
	
	/**
	 * Decides whether the rate-me popup should be shown, based on the
	 * user's earlier response, the number of sessions and the days the app was used.
	 */
	public void checkRateAppPopup()
	{
		SharedPreferences prefs = getSharedPreferences(
				"prefs", MODE_PRIVATE);
		
		// The default "n/a" matches none of the known answers, so a first run goes to the
		// session-counting branch.
		final String userResponse = prefs.getString("PREFS_USER_RATE_ME_RESP_KEY", USER_RESP_NA);
		
		// If the user has already responded, no reason to continue checking
		if(   !BusScheduleApplication.USER_RESP_NEVER.equals(userResponse)
			&& !BusScheduleApplication.USER_RESP_YES.equals(userResponse) )
		{
			final long now = System.currentTimeMillis(); 
			
			if(BusScheduleApplication.USER_RESP_REMIND.equals(userResponse))
			{
				// If no reminder time was saved it defaults to now, so the popup waits a full day
				// from this check; for example, a reminder at 10:00 Monday allows the popup at the
				// first check after 10:00 Tuesday.
				final long timeReminderRecorded = prefs.getLong("PREFS_USER_REMIND_TIME_REC_KEY", now);
				final long aDayInMillis = 1000 * 60 * 60 * 24;
				
				final Date currentDate = new Date(now);
				
				// Only remind the user after one day has passed since the last time they requested it
				if(currentDate.after(new Date(timeReminderRecorded + aDayInMillis)))
				{
					mDisplayRateMe = true;
				}
			}
			else
			{
				long numSessions = prefs.getLong("PREFS_NUM_SESSIONS_KEY", 0);
				// A missing time defaults to the current time, so the very first call never counts
				// as a new session.
				long latestSessionTimeRecorded = prefs.getLong("PREFS_LATEST_SESSION_TIME_KEY", System.currentTimeMillis());
				
				
				final long halfHourInMillis = 1000 * 60 * 30;
				// If it has been at least half an hour since the last session.
				if(new Date(now).after(new Date(latestSessionTimeRecorded + halfHourInMillis)))
				{
					numSessions++;
					prefs.edit().putLong("PREFS_NUM_SESSIONS_KEY", numSessions).commit();
				}
				
				// Either way - update the most recent session time.
				prefs.edit().putLong("PREFS_LATEST_SESSION_TIME_KEY", now).commit();
				
				// This key is rewritten with now at the end of every pass, so it holds the
				// previous check's time; the day counter rises only on the first check made on a
				// day other than that one, and a missing key reads as today.
				long firstDateUsedApp = prefs.getLong("PREFS_LAST_DATE_USED_KEY", System.currentTimeMillis());
				if(!DateUtils.isToday(firstDateUsedApp))
				{
					int numDaysUsedApp = prefs.getInt("PREFS_NUM_DAYS_USED", 0);
					prefs.edit().putInt("PREFS_NUM_DAYS_USED", ++numDaysUsedApp).commit();
					
					// Uses the already incremented count, so the popup needs at least 6 counted
					// days and 11 counted sessions, and is only considered on a pass where a new
					// day was counted.
					if(numDaysUsedApp > 5 && numSessions > 10)
					{
						mDisplayRateMe = true;
					}
				}

				firstDateUsedApp = now;
				prefs.edit().putLong("PREFS_LAST_DATE_USED_KEY", firstDateUsedApp).commit();
			}
		}
	}
	
	/**
	 * Any theme value other than "theme_holo_light" selects a dark style, and any text value other
	 * than large or medium selects small; for example, theme "x" with the default text value
	 * returns Theme_Rangi_Dark_Medium.
	 */
	public int getCurrentTheme()
	{
		final String textValue = PreferenceManager.getDefaultSharedPreferences(this).getString("text_pref_appearance", "text_apearance_medium_value");
		final String themeValue = PreferenceManager.getDefaultSharedPreferences(this).getString("theme_key", "theme_holo_light");
		
		if("theme_holo_light".equals(themeValue))
		{
			if("text_apearance_large_value".equals(textValue))
			{
				return R.style.Theme_Rangi_Light_Large;
			}
			else if("text_apearance_medium_value".equals(textValue))
			{
				return R.style.Theme_Rangi_Light_Medium;
			}
			else
			{
				return R.style.Theme_Rangi_Light_Small;
			}
		}
		else
		{
			if("text_apearance_large_value".equals(textValue))
			{
				return R.style.Theme_Rangi_Dark_Large;
			}
			else if("text_apearance_medium_value".equals(textValue))
			{
				return R.style.Theme_Rangi_Dark_Medium;
			}
			else
			{
				return R.style.Theme_Rangi_Dark_Small;
			}
		}
	}
	
	/**
	 * Null until onCreate has run.
	 */
	public GlobalModel getGlobalModel()
	{
		return mModel;
	}
}

/*
 * Central list of preference key names plus the single accessor for the app's private preferences
 * file named by SHARED_PREFS_FILE, opened through the application instance so callers need no
 * Context of their own.
 */
package com.jalvenia.transportation.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.jalvenia.transportation.BusScheduleApplication;

public class SharedPreferenceInfo
{

    /**
     * Changing this name points getPrefs at a different file, so values already saved under the
     * old name stop being read.
     */
    public static final String SHARED_PREFS_FILE = "prefs";

    /**
     * The stored string is what matters, including its mixed-case spelling; code reading and
     * writing this setting must use this same constant.
     */
    public static final String PREFS_SHOW_SHOPPING_AVAIlABLE_DIALOG  = "PREFS_SHOW_SHOPPING_AVAIlABLE_DIALOG";
    public static final String PREFS_LATEST_SESSION_TIME_KEY         = "PREFS_LATEST_SESSION_TIME_KEY";
    public static final String PREFS_NUM_SESSIONS_KEY                = "PREFS_NUM_SESSIONS_KEY";
    public static final String PREFS_DISPLAY_RATE_ME_KEY             = "PREFS_DISPLAY_RATE_ME_KEY";
    public static final String PREFS_ROUTE_LIST_ROUTE_INDEX          = "PREFS_ROUTE_LIST_ROUTE_INDEX";
    public static final String PREFS_ROUTE_LIST_DIRECTION_INDEX      = "PREFS_ROUTE_LIST_DIRECTION_INDEX";
    public static final String PREFS_ROUTE_LIST_STOP_INDEX           = "PREFS_ROUTE_LIST_STOP_INDEX";
    public static final String PREFS_USER_RATE_ME_RESP_KEY           = "PREFS_USER_RATE_ME_RESP_KEY";
    public static final String PREFS_USER_REMIND_TIME_REC_KEY        = "PREFS_USER_REMIND_TIME_REC_KEY";
    public static final String PREFS_LATITUDE_KEY                    = "PREFS_LATITUDE_KEY";
    public static final String PREFS_LONGITUDE_KEY                   = "PREFS_LONGITUDE_KEY";
    public static final String PREFS_NEARBY_BETA_POPUP_SHOWN_KEY     = "PREFS_NEARBY_BETA_POPUP_SHOWN_KEY";
    public static final String PREFS_DIRECTION_UPDATED_KEY           = "PREFS_DIRECTION_UPDATED_KEY";
    /**
     * Constant name and stored string differ here, with no _KEY suffix in the value, as with
     * PREFS_DEVELOPER_PAYLOAD below; renaming a constant is harmless, but editing a string strands
     * data saved under the old one.
     */
    public static final String PREFS_NUM_DAYS_USED_KEY               = "PREFS_NUM_DAYS_USED";
    public static final String PREFS_LAST_DATE_USED_KEY              = "PREFS_LAST_DATE_USED_KEY";
    public static final String PREFS_DEVELOPER_PAYLOAD               = "PREFS_RANDOM_TOKEN";
    public static final String PREFS_REMOVE_AD_PURCHASE              = "PREFS_REMOVE_AD_PURCHASE";
    public static final String PREFS_EN_AUTO_PRED_REFSH              = "PREFS_EN_AUTO_PRED_REFSH";
    public static final String PREFS_MAIN_USER_TAB_SEL_KEY           = "PREFS_MAIN_USER_TAB_SEL_KEY";

    /**
     * Needs BusScheduleApplication.getInstance() to return a live application, so it cannot be
     * called before that instance exists; MODE_PRIVATE limits the file to this app.
     */
    public static SharedPreferences getPrefs()
    {
        return BusScheduleApplication.getInstance().getSharedPreferences(SHARED_PREFS_FILE,
            Activity.MODE_PRIVATE);
    }
}

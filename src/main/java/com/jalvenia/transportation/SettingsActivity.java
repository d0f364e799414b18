/*
 * Shows the options screen for the theme and text size preferences, with the current choice of
 * each as its summary. The screen is inflated from XML in onCreate, after the stored theme has
 * been applied. A change listener, registered only from onResume to onPause, refreshes the
 * matching summary when either key changes. Home and Back both start BusScheduleActivity and
 * finish this activity.
 */
package com.jalvenia.transportation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends SherlockPreferenceActivity
{
  
  /**
   * These keys must match the keys in the preference XML, since findPreference and the summary
   * lookups both use them.
   */
  public static final String KEY_TEXT_PREF = "text_pref_appearance";
  
  public static final String KEY_THEME_PREF = "theme_key";
  
  /**
   * The default equals TEXT_MEDIUM_VALUE, so an unset preference shows as Medium.
   */
  private static final String TEXT_PREF_DEFAULT = "text_apearance_medium_value";
  
  private static final String THEME_LIGHT_TEXT = "Light";
  
  private static final String THEME_DARK_TEXT = "Dark";
  
  private static final String TEXT_LARGE_TEXT = "Large";
  
  private static final String TEXT_MEDIUM_TEXT = "Medium";
  
  private static final String TEXT_SMALL_TEXT = "Small";
  
  /**
   * These are the stored values; the *_TEXT constants are only the labels shown in summaries.
   */
  public static final String THEME_LIGHT_VALUE = "theme_holo_light";
  
  public static final String THEME_DARK_VALUE = "theme_holo_dark";
  
  public static final String TEXT_LARGE_VALUE = "text_apearance_large_value";
  
  public static final String TEXT_MEDIUM_VALUE = "text_apearance_medium_value";
  
  public static final String TEXT_SMALL_VALUE = "text_apearance_small_value";
  
  private ListPreference mThemeListPreferance;
  
  private ListPreference mTextListPreferance;
  
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate so that it is in place before any view is created.
    setTheme(BusScheduleApplication.getInstance().getCurrentTheme());
    super.onCreate(savedInstanceState);
    getSherlock().getActionBar().setHomeButtonEnabled(true);
    getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
    getSherlock().getActionBar().setTitle(getString(R.string.options));

    // This must run before findPreference, which can only find preferences that have already been
    // added.
    addPreferencesFromResource(R.xml.preference_screen);

    mThemeListPreferance = (ListPreference) findPreference(KEY_THEME_PREF);
    // The summaries are filled here once, because the listener only catches changes made while the
    // activity is resumed.
    setThemeSummary();
    mTextListPreferance = (ListPreference) findPreference(KEY_TEXT_PREF);
    setTextSizeSummary();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The listener is paired with its removal in onPause, so it is active only while the screen is
    // in the foreground.
    prefs.registerOnSharedPreferenceChangeListener(mChangeListener);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(mChangeListener);
  }
  
  private void setThemeSummary()
  {
    String themeText = null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // An unset theme counts as light, and any stored value other than THEME_LIGHT_VALUE shows as
    // Dark.
    String themeId = prefs.getString(KEY_THEME_PREF, THEME_LIGHT_VALUE);
    if (THEME_LIGHT_VALUE.equals(themeId))
    {
      themeText = THEME_LIGHT_TEXT;
    }
    else
    {
      themeText = THEME_DARK_TEXT;
    }
    mThemeListPreferance.setSummary("Current Theme: " + themeText);
  }
  
  private void setTextSizeSummary()
  {
    String textSizeText = null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String textSizeId = prefs.getString(KEY_TEXT_PREF, TEXT_PREF_DEFAULT);
    // A stored value matching none of the three leaves textSizeText null, and the summary then
    // ends in "null".
    if (TEXT_SMALL_VALUE.equals(textSizeId))
    {
      textSizeText = TEXT_SMALL_TEXT;
    }
    else if (TEXT_MEDIUM_VALUE.equals(textSizeId))
    {
      textSizeText = TEXT_MEDIUM_TEXT;
    }
    else if (TEXT_LARGE_VALUE.equals(textSizeId))
    {
      textSizeText = TEXT_LARGE_TEXT;
    }
    mTextListPreferance.setSummary("Current Text Appearence: " + textSizeText);
  }
  
  SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
  {
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      // Only the two known keys refresh a summary; changes to other preferences are ignored.
      if (KEY_THEME_PREF.equals(key))
      {
        setThemeSummary();
      }
      else if (KEY_TEXT_PREF.equals(key))
      {
        setTextSizeSummary();
      }
    }
  };
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean b = false;
    
    switch (item.getItemId())
    {
    // The action bar home button starts the bus activity rather than just going back.
    case android.R.id.home:
      launchBusActivity();
      b = true;
      break;
      
    default:
      b = super.onOptionsItemSelected(item);
    }
    
    return b;
    
  }
  
  /**
   * Starts BusScheduleActivity as a new activity and then finishes this one, so settings do not
   * remain in the back stack.
   */
  private void launchBusActivity()
  {
    Intent intent = new Intent();
    intent.setClass(SettingsActivity.this, BusScheduleActivity.class);
    startActivity(intent);
    finish();
  }
  
  @Override
  public void onBackPressed()
  {
    // launchBusActivity has already called finish, and super.onBackPressed also finishes the
    // activity, so Back lands on the newly started bus activity.
    launchBusActivity();
    super.onBackPressed();
  }
  
}

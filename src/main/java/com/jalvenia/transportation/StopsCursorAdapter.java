package com.jalvenia.transportation;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds stop rows to a favorite toggle and records the user's toggles in memory until the owning
 * fragment writes them.
 */
public class StopsCursorAdapter extends CursorAdapter
{

  private Context mContext;

  /**
   * Holds only the stops the user toggled, which is the set the fragment writes out.
   */
  private Map<String, Integer> mFavoriteUpdates;

  /**
   * Holds the state currently shown for every stop bound so far; the value read from the cursor is
   * taken only the first time, so unsaved toggles survive view recycling.
   */
  private Map<String, Integer> mFavoriteMap;

  public StopsCursorAdapter(Context context, Cursor c)
  {
    super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    mContext = context;
    mFavoriteMap = new HashMap<String, Integer>();
    mFavoriteUpdates = new HashMap<String, Integer>();
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    // stop name
    String stop = cursor.getString(cursor.getColumnIndex("stop_title"));
    TextView tv = (TextView) view.findViewById(R.id.stop_tv);
    tv.setText(stop);
    // favorite button
    CompoundButton tb = (CompoundButton) view.findViewById(R.id.stop_favorite_button);
    String stopTag = cursor.getString(cursor.getColumnIndex("stop_tag"));
    if (mFavoriteMap.containsKey(stopTag))
    {
      if (mFavoriteMap.get(stopTag) == 1)
      {
        tb.setChecked(true);
      }
      else
      {
        tb.setChecked(false);
      }
    }
    else
    {
      int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
      mFavoriteMap.put(stopTag, favorite);
      if (favorite == 1)
      {
        tb.setChecked(true);
      }
      else
      {
        tb.setChecked(false);
      }
    }
    String stopName = cursor.getString(cursor.getColumnIndex("stop_title"));
    StopPair stopPair = new StopPair();
    stopPair.stopTag = stopTag;
    stopPair.stopName = stopName;
    // The tag carries the stop for the click handler, because the row view is recycled across
    // different stops.
    tb.setTag(stopPair);
    tb.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // Perform action on clicks, depending on whether it's now 
        // checked (on) or not (off).
        CompoundButton buttonView = (CompoundButton)v;
        // get strings from the tag
        StopPair stopPair = (StopPair) buttonView.getTag();
        String stopTag = stopPair.stopTag;
        String stopName = stopPair.stopName;
        boolean isChecked = buttonView.isChecked();
        // put change in map
        mFavoriteMap.put(stopTag, isChecked ? 1 : 0);
        // put change in favorites so that we don't have to
        // iterate through all stops every time
        mFavoriteUpdates.put(stopTag, isChecked ? 1 : 0);
        // handle UI
        if (isChecked)
        {
          Toast.makeText(mContext, stopName + " added to your favorites", Toast.LENGTH_SHORT).show();
        }
        else
        {
          Toast.makeText(mContext, stopName + " removed from your favorites", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return inflater.inflate(R.layout.stop_cell_layout, parent, false);
  }

  /**
   * Obtain a mapping of the changed stop tags to favorite values
   * 
   * @return stop tags mapped to 1 (favorite) or 0 (not favorite)
   */
  public Map<String, Integer> getFavoriteMap()
  {
    // Returns the live map of changes, not a copy, and it is never cleared after being written.
    return mFavoriteUpdates;
  }

  /**
   * Simple class for stop tag - stop name pairs
   */
  public class StopPair
  {

    private String stopTag;
    private String stopName;
  }

}

package com.jalvenia.transportation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvenia.transportation.model.RouteSchedule;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One row per schedule block (trip); the columns hold the trip's time at each of the page's stops,
 * in the order of the stop ids, or "--" where the trip does not stop.
 */
public class ScheduleAdapter extends ArrayAdapter<RouteSchedule.Block>
{
  private static final String NO_TIME = "--";

  private static final int[] COLUMN_IDS = { R.id.first_column, R.id.second_column, R.id.third_column };

  private final LayoutInflater mInflater;

  private final int mLayout;

  private final String[] mStopIds;

  private final DateFormat mTimeFormat;

  public ScheduleAdapter(Context context, int layout, int textViewId, List<RouteSchedule.Block> blocks, String[] stopIds)
  {
    super(context, layout, textViewId, blocks);
    mInflater = LayoutInflater.from(context);
    mLayout = layout;
    mStopIds = stopIds;
    // epochTime counts milliseconds after midnight, so it is formatted as a UTC time of day.
    mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
    mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View row = convertView;
    if (row == null)
    {
      row = mInflater.inflate(mLayout, parent, false);
    }
    RouteSchedule.Block block = getItem(position);
    for (int i = 0; i < COLUMN_IDS.length; i++)
    {
      TextView tv = (TextView) row.findViewById(COLUMN_IDS[i]);
      if (tv != null)
      {
        // Columns past the page's stops stay empty.
        tv.setText(i < mStopIds.length ? getTimeText(block, mStopIds[i]) : "");
      }
    }
    return row;
  }

  private String getTimeText(RouteSchedule.Block block, String stopId)
  {
    RouteSchedule.StopSchedule schedule = block.mSchedules.get(stopId);
    if (schedule == null || schedule.mEpochTime == null)
    {
      return NO_TIME;
    }
    // The feed gives -1 where the trip does not stop.
    long epochTime = Long.parseLong(schedule.mEpochTime);
    if (epochTime < 0)
    {
      return NO_TIME;
    }
    return mTimeFormat.format(new Date(epochTime));
  }
}

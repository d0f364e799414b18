/*
 * Splits a route schedule's stops into pages of three, and builds a ScheduleFragment on demand for
 * each page with its slice of stop ids. Which stops share a page follows the iteration order of
 * mHeaders' key set. getCount rounds up so that a last, partial page holds the leftover stops.
 */
package com.jalvenia.transportation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.jalvenia.transportation.model.RouteSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SchedulePagerAdapter extends FragmentPagerAdapter
{
  
  private RouteSchedule mSchedule;
  
  private String mScheduleClass;
  
  private String mDirection;

  public SchedulePagerAdapter(FragmentManager fm, String scheduleClass, String direction, RouteSchedule schedule)
  {
    super(fm);
    mDirection = direction;
    mScheduleClass = scheduleClass;
    mSchedule = schedule;
  }

  @Override
  public Fragment getItem(int position)
  {
    Set<String> stops = mSchedule.mHeaders.keySet();
    // Stops at indexes startIndex to endIndex inclusive are kept. With 7 stops and position 2,
    // startIndex is 6 and endIndex is min(8, 6) = 6, giving one stop.
    int startIndex = position * 3;
    int endIndex = Math.min(position * 3 + 2, stops.size() - 1);
    List<String> stopIds = new ArrayList<String>();
    int i = 0;
    for (String stop : stops)
    {
      // only select the stops we need
      if (i >= startIndex && i <= endIndex)
      {
        stopIds.add(stop);
      }
      i++;
    }
    return ScheduleFragment.newInstance(stopIds.toArray(new String[1]), mScheduleClass, mDirection, position);
  }

  @Override
  public int getCount()
  {
    //  don't add one if we have an exact multiple of stops
    return (mSchedule.mHeaders.size() / 3) + (mSchedule.mHeaders.size() % 3 == 0 ? 0 : 1);
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    // super only detaches the fragment; removing it as well means that returning to this page
    // builds a fresh fragment through getItem.
    super.destroyItem(container, position, object);
    Log.d("pagerAdapter", "destroyItem()");
    ((Fragment)object).getFragmentManager().beginTransaction().remove((Fragment)object).commit();
  }

}

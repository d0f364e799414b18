package com.jalvenia.transportation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.jalvenia.transportation.loaders.ScheduleTask;
import com.jalvenia.transportation.loaders.TaskLoader;
import com.jalvenia.transportation.model.RouteSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Shows the timetable of one route (extra "route"). The user picks a schedule, one service class
 * and direction, from the action bar's list; its stops are paged three at a time, and the pages
 * scroll together.
 */
public class ScheduleActivity extends BaseActivity
{
  private static final String LOG_TAG = ScheduleActivity.class.getSimpleName();

  private static final String ROUTE_EXTRA = "route";

  private static final int SCHEDULE_LOADER = 20;

  /**
   * A schedule page that follows the scroll position of the other pages.
   */
  public interface ScrollObserver extends Observer
  {
  }

  private String mRoute;

  private List<RouteSchedule> mSchedules;

  private ViewPager mPager;

  private ProgressBar mProgress;

  private TextView mErrorTv;

  private final List<ScrollObserver> mScrollObservers = new ArrayList<ScrollObserver>();

  private int mPageScrollPosition;

  private int mPageScheduleItemOffset;

  private int mSelectedPage;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.schedule_activity);

    mRoute = getIntent().getStringExtra(ROUTE_EXTRA);

    getSupportActionBar().setTitle(getString(R.string.schedule_title, mRoute));

    mProgress = (ProgressBar) findViewById(R.id.progress);
    mErrorTv = (TextView) findViewById(R.id.schedule_error_tv);
    mPager = (ViewPager) findViewById(R.id.schedule_pager);
    mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        mSelectedPage = position;
      }
    });

    getSupportLoaderManager().initLoader(SCHEDULE_LOADER, null, mScheduleLoaderCallbacks);
  }

  /**
   * Returns the loaded schedule of that service class and direction, or null if there is none.
   */
  public RouteSchedule getSchedule(String serviceClass, String direction)
  {
    if (mSchedules != null)
    {
      for (RouteSchedule schedule : mSchedules)
      {
        if (serviceClass != null && serviceClass.equals(schedule.mServiceClass)
            && direction != null && direction.equals(schedule.mDirection))
        {
          return schedule;
        }
      }
    }
    return null;
  }

  public void registerScrollObserver(ScrollObserver observer)
  {
    if (!mScrollObservers.contains(observer))
    {
      mScrollObservers.add(observer);
    }
  }

  public void unregisterScrollObserver(ScrollObserver observer)
  {
    mScrollObservers.remove(observer);
  }

  /**
   * Stores the first visible row of the page being scrolled and tells the other pages.
   */
  public void setPageScrollPosition(int position, ScheduleFragment source)
  {
    mPageScrollPosition = position;
    for (ScrollObserver observer : new ArrayList<ScrollObserver>(mScrollObservers))
    {
      if (observer != source)
      {
        observer.update(null, source);
      }
    }
  }

  public int getPageScrollPosition()
  {
    return mPageScrollPosition;
  }

  public void setPageScheduleItemOffset(int offset)
  {
    mPageScheduleItemOffset = offset;
  }

  public int getPageScheduleItemOffset()
  {
    return mPageScheduleItemOffset;
  }

  public int getSelectedPage()
  {
    return mSelectedPage;
  }

  /**
   * Shows one schedule from the first page and the first row.
   */
  private void showSchedule(RouteSchedule schedule)
  {
    mPageScrollPosition = 0;
    mPageScheduleItemOffset = 0;
    mSelectedPage = 0;
    // Clearing the adapter first removes the previous schedule's pages from the fragment
    // manager, so the new adapter does not find them under the same page tags. Pages that the
    // fragment manager restored with a recreated screen came before the schedules and are
    // removed the same way.
    mPager.setAdapter(null);
    List<Fragment> restored = getSupportFragmentManager().getFragments();
    if (restored != null)
    {
      FragmentTransaction pages = getSupportFragmentManager().beginTransaction();
      for (Fragment f : restored)
      {
        if (f instanceof ScheduleFragment)
        {
          pages.remove(f);
        }
      }
      pages.commit();
    }
    getSupportFragmentManager().executePendingTransactions();
    mPager.setAdapter(new SchedulePagerAdapter(getSupportFragmentManager(), schedule.mServiceClass,
        schedule.mDirection, schedule));
    mPager.setCurrentItem(0);
  }

  private void showError()
  {
    mProgress.setVisibility(View.GONE);
    mPager.setVisibility(View.GONE);
    mErrorTv.setVisibility(View.VISIBLE);
  }

  private LoaderManager.LoaderCallbacks<ScheduleTask> mScheduleLoaderCallbacks = new LoaderManager.LoaderCallbacks<ScheduleTask>()
  {
    @Override
    public Loader<ScheduleTask> onCreateLoader(int id, Bundle args)
    {
      TaskLoader<ScheduleTask> loader = new TaskLoader<ScheduleTask>(ScheduleActivity.this,
          new ScheduleTask(getString(R.string.agency), mRoute));
      // TaskLoader does not start loading by itself, so the load is started when it is created.
      loader.forceLoad();
      return loader;
    }

    @Override
    public void onLoadFinished(Loader<ScheduleTask> loader, ScheduleTask task)
    {
      if (!task.getStatus() || task.getRouteSchedule() == null || task.getRouteSchedule().isEmpty())
      {
        Log.d(LOG_TAG, "no schedule for route " + mRoute);
        showError();
        return;
      }
      mSchedules = task.getRouteSchedule();
      mProgress.setVisibility(View.GONE);
      mErrorTv.setVisibility(View.GONE);
      mPager.setVisibility(View.VISIBLE);

      List<String> titles = new ArrayList<String>();
      for (RouteSchedule schedule : mSchedules)
      {
        titles.add(schedule.mServiceClass + " - " + schedule.mDirection);
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
          R.layout.sherlock_spinner_item, titles);
      adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

      // Setting the list calls the listener for the first schedule, which shows it.
      getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener()
      {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId)
        {
          showSchedule(mSchedules.get(itemPosition));
          return true;
        }
      });
    }

    @Override
    public void onLoaderReset(Loader<ScheduleTask> loader)
    {
    }
  };
}

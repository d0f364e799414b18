/*
 * Displays one page of a route schedule as a list with up to three stop columns. newInstance packs
 * the stop ids, schedule class, direction and page index into arguments, and onCreate reads them
 * back. onCreateView fetches the schedule from the hosting ScheduleActivity and fills the header
 * and the list. While this page is the selected one, its scroll listener pushes the first visible
 * row and its pixel offset to the activity. Pages that are not selected receive update calls and
 * scroll to the same spot, but only between onResume and onPause, while they are registered as
 * observers.
 */
package com.jalvenia.transportation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenia.transportation.model.RouteSchedule;

import java.util.Observable;

public class ScheduleFragment extends BaseFragment implements
    ScheduleActivity.ScrollObserver
{

  /**
   * Log tag
   */
  private static final String LOG_TAG = ScheduleFragment.class.getSimpleName();

  /**
   * Page index in the pager, compared with the activity's selected page to decide whether this
   * fragment reports scrolling or follows it.
   */
  private int mMyPosition;

  private RouteSchedule mSchedule;

  private String mScheduleClass;

  private String mDirection;

  /**
   * Stop ids shown as columns, in order; only the first three get a header cell.
   */
  private String[] mStopIds;

  private ListView mScheduleLv;

  private ScheduleAdapter mAdapter;

  /**
   * The bundle keys written here must match those read in onCreate, and pagePosition becomes
   * mMyPosition.
   */
  public static ScheduleFragment newInstance(String[] stopIds, String scheduleClass, String direction, int pagePosition)
  {
    Bundle args = new Bundle();
    args.putStringArray("stop_ids", stopIds);
    args.putString("service_class", scheduleClass);
    args.putString("direction", direction);
    args.putInt("page", pagePosition);
    ScheduleFragment f = new ScheduleFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    mStopIds = args.getStringArray("stop_ids");
    mScheduleClass = args.getString("service_class");
    mDirection = args.getString("direction");
    mMyPosition = args.getInt("page");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.schedule_fragment_layout, container, false);
    // The ad view is dropped when either the IS_PRO resource flag or isPremium is true.
    if (getResources().getBoolean(R.bool.IS_PRO) || isPremium())
    {
      removeAdView((ViewGroup) v);
    }
    mScheduleLv = (ListView) v.findViewById(R.id.schedule_grid);
    // The host must be a ScheduleActivity, or this cast throws; the same holds for every cast
    // below.
    mSchedule = ((ScheduleActivity) getActivity())
        .getSchedule(mScheduleClass, mDirection);
    if (mSchedule != null)
    {
      getSherlockActivity().getSupportActionBar().setSubtitle(mSchedule.mScheduleClass + " Schedule");
    }
    View header = v.findViewById(R.id.header);
    // A page restored before its activity has loaded the schedules stays empty until the
    // activity shows the schedule again.
    if (mSchedule != null)
    {
      populateScheduleHeader(header);
      ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), R.layout.schedule_row, R.id.first_column,
          mSchedule.mBlocks, mStopIds);
      mScheduleLv.setAdapter(adapter);
    }
    // The listener is attached even when no adapter was set, so an empty page still reads and
    // updates the shared position.
    mScheduleLv.setOnScrollListener(mScrollListener);
    return v;
  }

  @Override
  public void onResume()
  {
    // Registering in onResume and unregistering in onPause means only resumed pages follow
    // scrolling.
    super.onResume();
    // add self to list of scroll observers
    ((ScheduleActivity) getActivity()).registerScrollObserver(this);
    // restore to last scrolled position
    mScheduleLv.setSelection(((ScheduleActivity) getActivity()).getPageScrollPosition());
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // remove observer
    ((ScheduleActivity) getActivity()).unregisterScrollObserver(this);
  }

  @Override
  public void update(Observable observable, Object data)
  {
    int position = ((ScheduleActivity) getActivity()).getPageScrollPosition();
    int pagePosition = ((ScheduleActivity) getActivity()).getSelectedPage();
    int offset = ((ScheduleActivity) getActivity()).getPageScheduleItemOffset();
    // The selected page is the source of the shared position, so only the other pages move to it.
    if (mMyPosition != pagePosition)
    {
      // The offset restores the exact pixel placement: position 12 with offset -30 puts row 12
      // thirty pixels above the list top.
      mScheduleLv.setSelectionFromTop(position, offset);
    }
  }

  private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
  {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      int selectedPage = ((ScheduleActivity) getActivity()).getSelectedPage();
      if (selectedPage == mMyPosition)
      {
        ((ScheduleActivity) getActivity()).setPageScrollPosition(firstVisibleItem, ScheduleFragment.this);
        // The first child's top is zero or negative when the row is partly scrolled out; an empty
        // list has no child and gives 0.
        int offset = 0;
        View v = view.getChildAt(0);
        offset = v != null ? v.getTop() : 0;
        ((ScheduleActivity) getActivity()).setPageScheduleItemOffset(offset);
      }
    }
  };

  /**
   * Index 0, 1 and 2 map to the three header columns, and any further stop ids find no view and
   * are skipped; each id must have an entry in mSchedule.mHeaders.
   */
  private void populateScheduleHeader(View header)
  {
    for (int i = 0; i < mStopIds.length; i++)
    {
      TextView tv = null;
      switch (i)
      {
        case 0:
          tv = (TextView) header.findViewById(R.id.first_column);
          break;
        case 1:
          tv = (TextView) header.findViewById(R.id.second_column);
          break;
        case 2:
          tv = (TextView) header.findViewById(R.id.third_column);
          break;
      }
      if (tv != null)
      {
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(mSchedule.mHeaders.get(mStopIds[i]).mStopName);
      }
    }
  }

}

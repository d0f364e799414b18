/*
 * Shows the user's favorite routes in a pager, two routes per page. setFavoriteRouteCursor groups
 * cursor rows into panels of one or two FavoriteRoute objects. instantiateItem then inflates a
 * double-panel layout for each page and fills its top and bottom halves through populateLayout.
 * Clicking a route button passes a SharedModel.Target to the hosting BusScheduleActivity and
 * selects its route tab, so the constructor's context must be that activity. getCount is zero
 * until setFavoriteRouteCursor has been called.
 */
package com.jalvenia.transportation;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenia.transportation.BusScheduleActivity.FavoriteRoute;
import com.jalvenia.transportation.model.SharedModel;

import java.util.ArrayList;
import java.util.List;

public class RoutePagerAdapter extends PagerAdapter {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = RoutePagerAdapter.class.getSimpleName();

    /**
     * Cast to BusScheduleActivity in the route button's click handler.
     */
    private Context mContext;

    /**
     * One inner list per page, each holding one or two routes. It is null until
     * setFavoriteRouteCursor runs.
     */
    private List<List<FavoriteRoute>> mFavoriteList;
    private LayoutInflater inflater;

    public RoutePagerAdapter(Context context) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page key returned by instantiateItem is the page view itself, so that view is what
        // gets removed.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.favorite_route_double_panel, container, false);

        if (mFavoriteList.get(position) == null) {
            throw new NullPointerException("Favorite list is empty for position: " + position);
        }

        /* Either the list will have 1 or 2 objects, if 2 its top and bottom. If not,
         * only top layout is shown.
         */
        try {
            populateLayout(view.findViewById(R.id.top_layout), mFavoriteList.get(position).get(0));
        } catch (IndexOutOfBoundsException e) {
            // do nothing if the panel holds no favorite.
        }

        // With only one route on the page, the bottom half is left as inflated.
        if (mFavoriteList.get(position).size() > 1) {
            populateLayout(view.findViewById(R.id.bottom_layout), mFavoriteList.get(position).get(1));
        }

        container.addView(view, 0);

        return view;
    }

    @Override
    public int getCount() {
        return mFavoriteList == null ? 0 : mFavoriteList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so the pager rebuilds all pages on
        // notifyDataSetChanged and shows regrouped cursor data.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * Groups the favorite routes read from the cursor into panels of two.
     */
    public void setFavoriteRouteCursor(Cursor c) {

        // The grouping is rebuilt from scratch on each call. A null or empty cursor leaves an
        // empty list and zero pages. No change notification is sent here.
        mFavoriteList = new ArrayList<List<FavoriteRoute>>();
        if (c != null && c.moveToFirst()) {
            int count = 0;
            List<FavoriteRoute> panelFavorites = new ArrayList<FavoriteRoute>();
            do {
                // With 5 rows, count runs 0 to 4 and panels start at 0, 2 and 4, giving
                // [[r0,r1],[r2,r3],[r4]], which is three pages.
                if (count % 2 == 0) {
                    /* (2 items can be displayed per panel) If first or every 2nd elem (0,2,4,...),
                     * create a new panel.
                     */
                    panelFavorites = new ArrayList<FavoriteRoute>();
                    mFavoriteList.add(panelFavorites);
                }

                FavoriteRoute favoriteRoute = new FavoriteRoute();
                favoriteRoute.mRoute = c.getString(c.getColumnIndex("route_tag"));
                favoriteRoute.mDirectionTitle = c.getString(c.getColumnIndex("direction_title"));
                favoriteRoute.mColor = c.getString(c.getColumnIndex("color"));
                favoriteRoute.mOppositeColor = c.getString(c.getColumnIndex("opposite_color"));
                panelFavorites.add(favoriteRoute);

                count++;

            } while (c.moveToNext());
        }
    }

    public void populateLayout(View parent, FavoriteRoute favoriteRoute) {
        Button bt = (Button) parent.findViewById(R.id.route_button);
        bt.setVisibility(View.VISIBLE);
        // The route is stored on the button so the click handler reads it from the clicked view
        // rather than from a captured variable.
        bt.setTag(favoriteRoute);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FavoriteRoute favorite = (FavoriteRoute) v.getTag();

                SharedModel.Target target = new SharedModel.Target();
                target.mRouteTarget = favorite.mRoute;
                target.mDirTarget = favorite.mDirectionTitle;
                ((BusScheduleActivity)mContext).setFavoriteRouteTarget(target);

                ((BusScheduleActivity)mContext).getSupportActionBar()
                        .selectTab(((BusScheduleActivity)mContext).mSharedModel.mRouteTab);
            }});

        TextView tv = (TextView) parent.findViewById(R.id.route_number);
        tv.setText(favoriteRoute.mRoute);
        // The colors are stored as hex digits without '#'. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        tv.setTextColor(Color.parseColor("#" + favoriteRoute.mOppositeColor));
        tv.setBackgroundColor(Color.parseColor("#" + favoriteRoute.mColor));
        TextView tv1 = (TextView) parent.findViewById(R.id.route_direction);

        // keep only the destination part of the direction title
        String[] directionSplit = favoriteRoute.mDirectionTitle.split("\\sto\\s");
        // "Outbound to Downtown" splits into ["Outbound","Downtown"] and shows "to Downtown". "A
        // to B to C" shows "to B", because only the second piece is used.
        if (directionSplit.length > 1) {
            tv1.setText("to " + directionSplit[1]);
            tv1.setVisibility(View.VISIBLE);
        } else {
            // the title is on an unexpected format. Just use the title as it is.
            tv1.setText(favoriteRoute.mDirectionTitle);
            tv1.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Hosts the favorites editor as two action bar tabs, Stops then Routes, and swaps one of two
 * fragment instances into a single container. Both fragments are created once in onCreate and
 * reused on every tab switch. The tab position decides which one is shown, so the order of the
 * addTab calls must match the positions checked in onTabSelected.
 */
package com.jalvenia.transportation.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.MenuItem;
import com.jalvenia.transportation.BaseActivity;
import com.jalvenia.transportation.BusScheduleActivity;
import com.jalvenia.transportation.R;

public class FavoritesActivity extends BaseActivity implements TabListener {

    private TabHost mTabHost;
    private EditFavoriteStopFragement mStopFragment;
    private FavoriteRouteFragment mRouteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_manager_layout);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.favorites);
        getSupportActionBar().setSubtitle("Edit");
        mRouteFragment = new FavoriteRouteFragment();
        mStopFragment = new EditFavoriteStopFragement();

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        Tab tab = getSupportActionBar().newTab();
        tab.setText("Stops");
        tab.setTabListener(this);
        // Adding the first tab selects it, which calls onTabSelected and shows the stops fragment.
        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText(getString(R.string.routes));
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            intent.setClass(this, BusScheduleActivity.class);
            // CLEAR_TOP brings back an existing schedule activity and finishes the activities
            // above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {

        if (tab.getPosition() == 1) {
            ft.replace(R.id.tab_container, mRouteFragment,
                    FavoriteRouteFragment.FRAGMENT_TAG);
        } else if (tab.getPosition() == 0) {
            ft.replace(R.id.tab_container, mStopFragment,
                    "favorite_stop");
        }
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {

        // Removing the current fragment takes it through its pause step, which is where the route
        // fragment saves its order changes and deletions.
        ft.remove(getSupportFragmentManager().findFragmentById(R.id.tab_container));
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
}

/*
 * Lets the user reorder and delete favorite routes in a drag-and-drop list, and writes those edits
 * back to the favorites content provider. On resume, rows from the provider's color query fill the
 * adapter. While the screen is shown, drops move items within the adapter, and confirmed removals
 * take an item out of the adapter and queue it, so nothing is written yet. On pause, every
 * remaining item gets a new order number, queued items are deleted by id, and the adapter is
 * emptied so the next resume can refill it without duplicates.
 */
package com.jalvenia.transportation.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvenia.transportation.R;
import com.jalvenia.transportation.database.RouteProviderMetaData;
import com.jalvenia.transportation.view.TouchListView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteRouteFragment extends SherlockFragment {

    private static final String LOG_TAG = FavoriteRouteFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = "favorite_route";
    private FavoriteRouteListAdapter mFavoriteRoutesAdapter;
    private TouchListView tlv;
    /**
     * Favorites the user confirmed for deletion; they are already gone from the adapter and are
     * deleted from the provider in onPause.
     */
    private List<FavoriteRoute> mFavoritesToRemove;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the queue outlives a recreated view for
        // as long as this fragment instance lives.
        mFavoritesToRemove = new ArrayList<FavoriteRoute>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_route_fragment_layout, container, false);
        tlv = (TouchListView) view.findViewById(R.id.touch_lv);
        tlv.setDropListener(new TouchListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                // A move removes the item and then inserts it at the target index, which is read
                // against the shortened list. With A, B, C, dropping from 0 to 2 leaves B, C, then
                // puts A at index 2, giving B, C, A.
                FavoriteRoute item = mFavoriteRoutesAdapter.getItem(from);
                mFavoriteRoutesAdapter.remove(item);
                mFavoriteRoutesAdapter.insert(item, to);
            }
        });
        tlv.setRemoveListener(new TouchListView.RemoveListener() {

            @Override
            public void remove(int which) {
                // Captured as final so the dialog's Yes handler acts on the row that was chosen
                // when the dialog opened.
                final FavoriteRoute favorite = mFavoriteRoutesAdapter.getItem(which);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(favorite.route + " - " + favorite.direction);
                builder.setMessage("Remove " + favorite.route + " - " + favorite.direction
                        + " from favorites?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Yes removes the row, and the provider row stays until onPause runs
                        // the delete. Cancel leaves both the list and the queue untouched.
                        mFavoriteRoutesAdapter.remove(favorite);
                        mFavoritesToRemove.add(favorite);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });
        // The adapter starts empty; rows arrive only in onResume.
        mFavoriteRoutesAdapter = new FavoriteRouteListAdapter(getActivity(), R.id.route);
        tlv.setAdapter(mFavoriteRoutesAdapter);
        ImageButton helpButton = (ImageButton) view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.favorite_route_manage_help_title);
                builder.setMessage(R.string.favorite_manage_help_message);
                builder.setIcon(getResources().getDrawable(R.drawable.help_browser_48x48));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        return view;
    }

    public void onHelpButtonClick(View target) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The withcolor path returns each route's color and opposite color along with the
        // favorite, and getView needs both.
        Uri favoriteUri = Uri.withAppendedPath(
                RouteProviderMetaData.RouteFavoriteMetaData.CONTENT_URI, "withcolor");
        // The provider sorts this query by favorite_order descending, whatever sort order is
        // passed, so the first row is the one onPause gave the largest order.
        Cursor c = getActivity().getContentResolver().query(favoriteUri,
                RouteProviderMetaData.RouteFavoriteMetaData.PROJECTION_WITH_COLOR, null, null,
                "favorite_order");
        // Relies on the adapter being empty, which the clear at the end of onPause ensures, so the
        // rows land in cursor order.
        mFavoriteRoutesAdapter.bindCursorToListAdapter(c);
        // Closing right away is fine because binding copies each row into its own FavoriteRoute
        // object.
        c.close();
        mFavoriteRoutesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Uri favoriteUri = RouteProviderMetaData.RouteFavoriteMetaData.CONTENT_URI;
        String where = "_id=?";
        int cnt = mFavoriteRoutesAdapter.getCount();
        for (int i = 0; i < cnt; i++) {
            FavoriteRoute favorite = mFavoriteRoutesAdapter.getItem(i);
            // Order counts down from the list size, so the top item gets the largest value. For
            // three items the orders are 3, 2 and 1, which the descending sort in onResume turns
            // back into the same list order.
            favorite.order = cnt - i;
            ContentValues cv = new ContentValues();
            cv.put("favorite_order", favorite.order);
            String[] selectionArgs = new String[] {
                    String.valueOf(favorite.id)
            };
            // One update per item, keyed by its _id. Removed items are no longer in the adapter,
            // so they get no order update before being deleted below.
            getActivity().getContentResolver().update(favoriteUri, cv, where, selectionArgs);
        }

        // Deletes by _id.
        for (FavoriteRoute favorite : mFavoritesToRemove) {
            String[] selectionArgs = new String[] {
                    String.valueOf(favorite.id)
            };
            getActivity().getContentResolver().delete(favoriteUri, where, selectionArgs);
        }
        // Needed because the next onResume inserts every provider row again; without this, each
        // favorite would show twice.
        mFavoriteRoutesAdapter.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class FavoriteRouteListAdapter extends ArrayAdapter<FavoriteRoute> {
        private LayoutInflater mInflater;

        public FavoriteRouteListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null or empty cursor leaves the adapter unchanged.
         */
        public void bindCursorToListAdapter(Cursor c) {
            if (c != null && c.moveToFirst()) {
                do {
                    FavoriteRoute favorite = new FavoriteRoute();
                    favorite.id = c
                            .getInt(c.getColumnIndex("_id"));
                    favorite.route = c
                            .getString(c
                                    .getColumnIndex("route_tag"));
                    favorite.direction = c.getString(c
                            .getColumnIndex("direction_title"));
                    favorite.order = c.getInt(c
                            .getColumnIndex("favorite_order"));
                    favorite.color = c.getString(c.getColumnIndex("color"));
                    favorite.oppositeColor = c.getString(c
                            .getColumnIndex("opposite_color"));
                    // Inserting at the cursor position appends the rows in query order when the
                    // adapter starts empty.
                    insert(favorite, c.getPosition());
                } while (c.moveToNext());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row view is inflated on every call; convertView is never reused.
            View view = mInflater.inflate(R.layout.favorite_route_cell_layout, parent, false);
            TextView routeView = (TextView) view.findViewById(R.id.route);
            routeView.setText(getItem(position).route);
            // Colors are stored without the leading hash. Color.parseColor throws
            // IllegalArgumentException unless the result is a valid color string such as a hash
            // and six hex digits, so a null or malformed value fails here.
            routeView.setTextColor(Color.parseColor("#"
                    + getItem(position).oppositeColor));
            routeView.setBackgroundColor(Color.parseColor("#"
                    + getItem(position).color));
            TextView directionView = (TextView) view.findViewById(R.id.direction);
            directionView.setText(getItem(position).direction);
            return view;
        }

    }

    /**
     * Plain holder for one favorite row: id is the provider _id used for updates and deletes, and
     * order is the favorite_order value.
     */
    public static class FavoriteRoute {

        public int id;
        public String route;
        public String direction;
        public int order;
        public String color;
        public String oppositeColor;

    }
}

/*
 * Shows the user's favorite stops in a drag-and-drop list where they can be reordered or removed,
 * and saves the result when the fragment pauses. onCreateView builds the adapter, starts a
 * CursorLoader on the favorite stop URI and wires the TouchListView's drop and remove listeners;
 * loaded rows become FavoriteStop objects in the adapter. While the screen is shown, reordering
 * and removal change only the adapter and mFavoritesToRemove. onPause then writes an order value
 * for every remaining row, clears the favorite flag and order of every removed row through the
 * content resolver, and destroys the loader.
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
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvenia.transportation.R;
import com.jalvenia.transportation.database.RouteProviderMetaData.FavoriteStopMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.StopTableMetaData;
import com.jalvenia.transportation.view.TouchListView;
import com.jalvenia.transportation.view.TouchListView.DropListener;
import com.jalvenia.transportation.view.TouchListView.RemoveListener;

import java.util.ArrayList;
import java.util.List;

public class EditFavoriteStopFragement extends SherlockFragment {
	private static final String LOG_TAG = EditFavoriteStopFragement.class
			.getSimpleName();

	public static final String FRAGMENT_TAG = "favorite_stop";
	private TouchListView tlv;
	private static final int FAVORITE_STOP_LOADER = 1;
	private FavoriteStopArrayAdapter mArrayAdapter;
	private FavoriteStopLoaderCallbacks mFavoriteStopLoaderCallbacks;
	/**
	 * Removals confirmed in the dialog, kept until onPause writes them; they are already gone from
	 * the adapter, so the order loop there never sees them.
	 */
	private List<FavoriteStop> mFavoritesToRemove;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter must exist before initLoader, because onLoadFinished binds into it and a
		// loader that already holds data can deliver it right away.
		mArrayAdapter = new FavoriteStopArrayAdapter(getActivity(), R.layout.favorite_stop_cell_layout, R.id.route);
		mFavoriteStopLoaderCallbacks = new FavoriteStopLoaderCallbacks(getActivity());
		getLoaderManager().initLoader(FAVORITE_STOP_LOADER, null, mFavoriteStopLoaderCallbacks);
		
		mFavoritesToRemove = new ArrayList<FavoriteStop>();
		final View view = inflater.inflate(R.layout.favorite_stop_fragment_layout, container, false);
		tlv = (TouchListView) view.findViewById(R.id.favorite_stop_touch_listview);
		tlv.setDropListener(new DropListener() {

			@Override
			public void drop(int from, int to) {
				// Moves by remove then insert: with A, B, C and drop(0, 2), removing A leaves B, C
				// and inserting at 2 gives B, C, A.
				FavoriteStop item = mArrayAdapter.getItem(from);

				mArrayAdapter.remove(item);
				mArrayAdapter.insert(item, to);
			}
		});

		tlv.setRemoveListener(new RemoveListener() {

			@Override
			public void remove(int which) {
				// The item is only looked up here; it leaves the list only if the user taps Yes.
				final FavoriteStop favorite = mArrayAdapter.getItem(which);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(favorite.mRouteTag + " - "
						+ favorite.mDirection);
				builder.setMessage("Remove " + favorite.mStopName
						+ " from favorites?");

				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removing from the adapter hides the row at once, but the
								// database row is changed only in onPause.
								mArrayAdapter.remove(favorite);
								mFavoritesToRemove.add(favorite);
							}
						});

				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		tlv.setAdapter(mArrayAdapter);
		
		ImageButton helpButton = (ImageButton) view
				.findViewById(R.id.help_button);
		helpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.favorite_stop_manage_help_title);
				builder.setMessage(R.string.favorite_manage_help_message);
				builder.setIcon(getResources().getDrawable(
						R.drawable.help_browser_48x48));

				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		return view;
	}

	/*
	 * Data Structure to hold favorite stop data
	 */
	public class FavoriteStop {
		public String mColor;
		public String mOppositeColor;
		/**
		 * Holds the row's _id, used as the selection argument for both updates in onPause.
		 */
		public int mIdColumn;
		public String mStopName;
		public String mRouteTag;
		public String mDirection;
		/**
		 * Not read from the cursor; onPause sets it just before writing it out.
		 */
		public int mOrder;
	}

	/*
	 * Extend ArrayAdapter to make our own version.
	 */
	public class FavoriteStopArrayAdapter extends ArrayAdapter<FavoriteStop> {
		private LayoutInflater mInflater;

		public FavoriteStopArrayAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Walks every row from the first, adding one FavoriteStop per row after any items the
		 * adapter already holds; a null or empty cursor adds nothing.
		 */
		public void bindCursorToAdapter(Cursor cursor) {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						FavoriteStop stop = new FavoriteStop();
						stop.mIdColumn = cursor.getInt(cursor
								.getColumnIndex(FavoriteStopMetaData.ID_COLUMN));
						stop.mStopName = cursor.getString(cursor
								.getColumnIndex(FavoriteStopMetaData.STOP_TITLE_COLUMN));
						// The route is read under the stop table's name stop_route_tag, not this
						// table's route_tag, and the direction under direction_title, so the
						// favorites cursor must carry those names.
						stop.mRouteTag = cursor.getString(cursor
								.getColumnIndex(StopTableMetaData.ROUTE_TAG_COLUMN));
						stop.mColor = cursor
								.getString(cursor.getColumnIndex(FavoriteStopMetaData.COLOR_COLUMN));
						stop.mOppositeColor = cursor
								.getString(cursor.getColumnIndex(FavoriteStopMetaData.OPPOSITE_COLOR_COLUMN));
						stop.mDirection = cursor
								.getString(cursor
										.getColumnIndex(StopTableMetaData.FAVORITE_DIRECTION_TITLE));
						add(stop);
					} while (cursor.moveToNext());
				}
			}
		}

		public class ViewHolder {
			public TextView routeTv;
			public TextView stopTv;
			public TextView directionTv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view has its three TextViews looked up once; a recycled one reuses the
			// holder stored in its tag, which the setTag below puts there on every call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.favorite_stop_cell_layout,
						parent, false);
				holder = new ViewHolder();
				holder.routeTv = (TextView) convertView.findViewById(R.id.route);
				holder.stopTv = (TextView) convertView.findViewById(R.id.stop);
				holder.directionTv = (TextView) convertView
						.findViewById(R.id.direction);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FavoriteStop stop = getItem(position);

			holder.stopTv.setText(stop.mStopName);
			holder.routeTv.setText(stop.mRouteTag);
			// Colors are stored without the leading #, so ff0000 becomes #ff0000; a value
			// parseColor does not accept, including null which yields #null, makes it throw
			// IllegalArgumentException.
			holder.routeTv.setTextColor(Color.parseColor("#"
					+ stop.mOppositeColor));
			holder.routeTv.setBackgroundColor(Color.parseColor("#"
					+ stop.mColor));
			holder.directionTv.setText(stop.mDirection);

			convertView.setTag(holder);
			return convertView;
		}
	}

	/*
	 * Loader Callbacks
	 */
	public class FavoriteStopLoaderCallbacks implements
			LoaderCallbacks<Cursor> {
		private Context mContext;

		public FavoriteStopLoaderCallbacks(Context context) {
			mContext = context;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader = null;
			switch (id) {
			// Any id other than FAVORITE_STOP_LOADER falls through and returns null.
			case FAVORITE_STOP_LOADER:
				Uri uri = FavoriteStopMetaData.CONTENT_URI;
				// Null projection, selection and sort order ask the provider for all columns in
				// its default order.
				loader = new CursorLoader(getActivity(), uri, null, null,
						null, null);
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mArrayAdapter.bindCursorToAdapter(cursor);
			mArrayAdapter.notifyDataSetChanged();
		}

		/**
		 * Nothing to release, since the adapter holds FavoriteStop copies of the values rather
		 * than the cursor.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onStart() {
		super.onStart();
	}

	public void onPause() {
		super.onPause();
		
		// Update favorite stops' order column
		Uri uri = FavoriteStopMetaData.CONTENT_URI;
		String selection = FavoriteStopMetaData.ID_COLUMN + "=?";
		
		// Positions are stored in descending order: with three favorites the top row gets 3, the
		// next 2 and the last 1, so a larger value means nearer the top.
		int count = mArrayAdapter.getCount();
		int favoriteCount = count;
		Log.d("debug", "favoriteCount: " + favoriteCount);
		for (int i = 0; i < count; i++, favoriteCount--) {
			FavoriteStop favorite = mArrayAdapter.getItem(i);
			favorite.mOrder = favoriteCount;
			Log.d("debug", "Favorite: " + favorite.mStopName + " order:" + (favoriteCount - 1));
			ContentValues values = new ContentValues();
			// Written to the stop table's stop_order name on the favorite stop URI, matched by
			// _id.
			values.put(StopTableMetaData.ORDER_COLUMN, favorite.mOrder);
			String[] selectionArgs = {String.valueOf(favorite.mIdColumn)};
			getActivity().getContentResolver().update(uri, values, selection, selectionArgs);
		}
		
		// Each removed favorite is updated rather than deleted: its favorite and stop_order values
		// are both set to 0.
		for (FavoriteStop favorite : mFavoritesToRemove) {
			String[] selectionArgs = {String.valueOf(favorite.mIdColumn)};
			ContentValues values = new ContentValues();
			values.put(StopTableMetaData.FAVORITE_COLUMN, 0);
			values.put(StopTableMetaData.ORDER_COLUMN, 0);
			getActivity().getContentResolver().update(uri, values, selection, selectionArgs);
		}
		
		// Destroying the loader makes the next onCreateView's initLoader create a new one and
		// query again rather than reuse this cursor.
		getLoaderManager().destroyLoader(FAVORITE_STOP_LOADER);
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	public void onDetach() {
		super.onDetach();
	}
}

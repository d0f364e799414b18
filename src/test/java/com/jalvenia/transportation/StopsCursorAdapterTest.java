/*
 * Gives StopsCursorAdapter a two-row in-memory cursor with the columns it reads, and checks that
 * each row's favourite toggle follows the favorite column: 1 checks it, 0 leaves it unchecked.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopsCursorAdapterTest {

	@Test
	public void aFavouriteStopRowShowsItsToggleChecked() {
		Context context = RuntimeEnvironment.getApplication();
		// A MatrixCursor needs no database; the _id column is included because CursorAdapter
		// requires it.
		MatrixCursor stops = new MatrixCursor(new String[] {"_id", "stop_title", "stop_tag", "stop_id", "favorite"});
		stops.addRow(new Object[] {1, "Grand Concourse & E 161 St", "gc161n", "10111", 1});
		stops.addRow(new Object[] {2, "Grand Concourse & E 167 St", "gc167n", "10121", 0});
		StopsCursorAdapter adapter = new StopsCursorAdapter(context, stops);
		FrameLayout parent = new FrameLayout(context);

		// Passing null as convertView makes the adapter build a new row view for each position.
		assertTrue(((CompoundButton) adapter.getView(0, null, parent).findViewById(R.id.stop_favorite_button)).isChecked());
		assertFalse(((CompoundButton) adapter.getView(1, null, parent).findViewById(R.id.stop_favorite_button)).isChecked());
	}
}

/*
 * Wires the home_ib button of the given activity so that a tap returns to BusScheduleActivity.
 */
package com.jalvenia.transportation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

public class ActionBarManager {
	private final Activity mActionBarActivity;

	public ActionBarManager(Activity activity) {
		mActionBarActivity = activity;

		// findViewById only finds home_ib after the activity's layout is set, so the constructor
		// has to run after setContentView.
		ImageButton ib = (ImageButton) mActionBarActivity
				.findViewById(R.id.home_ib);
		ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActionBarActivity, BusScheduleActivity.class);
				// If BusScheduleActivity is already in the task, CLEAR_TOP closes every activity
				// above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActionBarActivity.startActivity(intent);
			}
		});
	}
}

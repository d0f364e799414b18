package com.jalvenia.transportation;

import android.os.Handler;
import android.widget.TextView;

/**
 * Runnable that updates the text stating how long ago the predictions were last updated. Post it
 * on the given handler after resetUpdateTimer() each time new predictions arrive.
 */
public class RefreshTextManager implements Runnable {

    private static final int REFRESH_INTERVAL = 20000;

    private final Handler mHandler;
    private final TextView mLastUpdatedTv;

    private long mLastUpdateTime = 0L;

    public RefreshTextManager(Handler handler, TextView lastUpdatedTv) {
        mHandler = handler;
        mLastUpdatedTv = lastUpdatedTv;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // Just reset: stamp the time, show "<10 s" and check again in 10 s. At 10 to 20 s, show
        // "<20 s" and check again every 2 s. At 20 s or more nothing is posted, so the text stops
        // changing until the next reset.
        if (mLastUpdateTime != 0L && ((now - mLastUpdateTime) >= 10 * 1000)) {
            if (now - mLastUpdateTime < REFRESH_INTERVAL) {
                mLastUpdatedTv.setText("Less than " + 20 + " seconds ago");
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 2 * 1000);
            }
        } else {
            mLastUpdateTime = System.currentTimeMillis();
            mLastUpdatedTv.setText("Less than " + 10 + " seconds ago");
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 10 * 1000); // Refresh the text every 10 sec.
        }
    }

    public void resetUpdateTimer() {
        mLastUpdateTime = 0L;
    }
}

/*
 * Fetches the schedule for one route of one agency from a web service and parses it into route
 * schedules, recording whether both steps worked. A caller runs it, for example through
 * TaskLoader, and then reads getStatus and getRouteSchedule.
 */
package com.jalvenia.transportation.loaders;

import android.net.Uri;
import android.util.Log;

import com.jalvenia.transportation.model.RouteSchedule;
import com.jalvenia.transportation.network.WebServiceModule;
import com.jalvenia.transportation.network.parse.ScheduleParser;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

public class ScheduleTask implements Task {

    private static final String LOG_TAG = ScheduleTask.class.getSimpleName();

    private String mRoute;

    private String mAgency;

    private boolean mStatus;

    private List<RouteSchedule> mRouteSchedules;

    public ScheduleTask(String agency, String route) {
        mRoute = route;
        mAgency = agency;
    }

    @Override
    public void run() {
        // Status starts true and is cleared on either failure. The schedule list is set only on
        // success, so a failed run leaves it at its previous value, which is null if it was never
        // set.
        mStatus = true;
        Log.d(LOG_TAG, "executeTask");

        String cmdString = "?command=schedule&a=" + mAgency + "&r=" + Uri.encode(mRoute);
        URI uri = URI.create("http://webservices.nextbus.com/service/publicXMLFeed" + cmdString);
        WebServiceModule webModule = new WebServiceModule(uri);
        InputStream is = webModule.execute(true);
        if (!"success".equals(webModule.getStatus())) {
            mStatus = false;
        } else {
            ScheduleParser parser = new ScheduleParser(is);
            parser.parse();
            if (!"success".equals(parser.getStatus())) {
                mStatus = false;
            } else {
                mRouteSchedules = parser.mRouteSchedule;
            }
        }
    }

    public List<RouteSchedule> getRouteSchedule() {
        return mRouteSchedules;
    }

    public boolean getStatus() {
        return mStatus;
    }
}

/*
 * Collects one VehicleLocation per vehicle element in a vehicle-locations feed, copying its
 * attributes as raw strings and writing a debug log line for each. parse() reads through the
 * inherited mParser and skips all reading when that parser was not created. Elements other than
 * vehicle add nothing. A parse or I/O failure sets ERROR_PARSE and keeps the vehicles read before
 * it.
 */
package com.jalvenia.transportation.network.parse;

import android.util.Log;

import com.jalvenia.transportation.model.VehicleLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * NextBus API parser for the vehicle locations XML stream.
 */
public class VehicleLocationParser extends NextBusParser
{
    /**
     * Simple class name, used as the tag for the per-vehicle debug lines.
     */
    private static final String LOG_TAG = VehicleLocationParser.class.getSimpleName();
    /**
     * Created in the constructor, so getVehicleLocations() returns an empty list rather than null
     * before parse() or when no vehicle matched.
     */
    private List<VehicleLocation> mVehicleLocations;

    public VehicleLocationParser(InputStream inputStream)
    {
        super(inputStream);
        mVehicleLocations =  new ArrayList<VehicleLocation>();

    }

    @Override
    public void parse()
    {
        mStatus = SUCCESS;

        if (mParser != null)
        {
            try
            {
                mParser.setInput(mDataStream, null);
                int eventType = mParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    switch (eventType)
                    {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // Only vehicle elements produce entries; body and any other element
                            // pass through without effect.
                            if (!DOCUMENT_ELEMENTS.BODY.equals(mParser.getName()))
                            {
                                if (DOCUMENT_ELEMENTS.VEHICLE.equals(mParser.getName()))
                                {
                                    VehicleLocation vehicle = new VehicleLocation();
                                    // Values are raw strings and are null when absent; heading,
                                    // lat, lon and secsSinceReport are not converted here.
                                    vehicle.mDirectionTag = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.DIRECTION_TAG);
                                    vehicle.mHeading = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.VEHICLE_HEADING);
                                    vehicle.mLatitude = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.LAT);
                                    vehicle.mLongitude = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.LON);
                                    vehicle.mPredictable = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.PREDICTABLE);
                                    vehicle.mRouteTag = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.ROUTE_TAG);
                                    vehicle.mSecondsSinceReport = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.SECONDS_SINCE_REPORT);
                                    vehicle.mVehicleID = mParser.getAttributeValue(null, DOCUMENT_ELEMENTS.ID);
                                    // Logs route, direction and position for each vehicle;
                                    // heading, predictable, age and id are stored but not logged.
                                    Log.d(LOG_TAG, "Vehicle Location: ["
                                            + "r : " + vehicle.mRouteTag + ", "
                                            + "d : " + vehicle.mDirectionTag + ", "
                                            + "lat : " + vehicle.mLatitude + ", "
                                            + "lon : " + vehicle.mLongitude + " ]");
                                    mVehicleLocations.add(vehicle);
                                }
                            }
                            break;
                        // Other events, such as END_TAG and TEXT, are ignored.
                        default:
                            break;
                    }
                    eventType = mParser.next();
                }
            }
            catch (XmlPullParserException e)
            {
                // Vehicles added before the failure stay in the list.
                mStatus = ERROR_PARSE;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                mStatus = ERROR_PARSE;
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the parser's own list.
     */
    public List<VehicleLocation> getVehicleLocations()
    {
        return mVehicleLocations;
    }
}

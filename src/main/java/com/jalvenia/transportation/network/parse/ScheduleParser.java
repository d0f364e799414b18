/*
 * Reads a schedule feed into RouteSchedule objects by recursive descent over pull events: each
 * helper consumes events up to the END_TAG of the element it was called for. The constructor sets
 * the input on the inherited mParser and turns off namespace processing. parse() steps into the
 * root element, and parseScheduleList() collects one RouteSchedule per route child. Each
 * RouteSchedule gets a header map keyed by stop tag and a list of blocks built from tr rows. An
 * Error child sets ERROR_NEXTBUS_SERVER. The result is left in the public field mRouteSchedule,
 * which stays null if parsing throws.
 */
package com.jalvenia.transportation.network.parse;

import com.jalvenia.transportation.model.RouteSchedule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScheduleParser extends NextBusParser
{
    /**
     * Assigned only when parseScheduleList() returns normally.
     */
    public List<RouteSchedule> mRouteSchedule;

    public ScheduleParser(final InputStream inputStream)
    {
        super(inputStream);
        try
        {
            // The input is bound here, at construction, rather than inside parse(); a failure here
            // sets mStatus to ERROR_PARSE.
            mParser.setInput(mDataStream, null);
            // With namespace processing off, getName() returns element names as written in the
            // document.
            mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        } catch (XmlPullParserException e)
        {
            mStatus = ERROR_PARSE;
            e.printStackTrace();
        }
                
    }

    @Override
    public void parse() 
    {
        try 
        {
            mStatus = SUCCESS;
            // Moves past START_DOCUMENT so that parseScheduleList() starts reading inside the root
            // element.
            mParser.next();
            mRouteSchedule = parseScheduleList();
        }catch (XmlPullParserException e)
        {
            mStatus = ERROR_PARSE;
            e.printStackTrace();
        } catch (IOException e)
        {
            mStatus = ERROR_PARSE;
            e.printStackTrace();
        }
    }

    private List<RouteSchedule> parseScheduleList() throws XmlPullParserException, IOException
    {
        RouteSchedule routeSchedule;
        List<RouteSchedule> routeScheduleList = new ArrayList<RouteSchedule>();

        // Ends at the first END_TAG it sees. Route children are consumed through their own end
        // tags by parseSchedule(), so the END_TAG that ends this loop is the root's.
        while (mParser.next() != XmlPullParser.END_TAG)
        {
            if (mParser.getEventType() == XmlPullParser.START_TAG && mParser.getName().equals("route"))
            {
                routeSchedule = parseSchedule();
                routeScheduleList.add(routeSchedule);
            }
            else if (mParser.getEventType() == XmlPullParser.START_TAG && mParser.getName().equals(DOCUMENT_ELEMENTS.ERROR))
            {
                // nextText moves to the Error end tag, so the loop goes on to the body end tag.
                mStatus = ERROR_NEXTBUS_SERVER;
                mParser.nextText();
            }
        }
        return routeScheduleList;
    }

    private RouteSchedule parseSchedule() throws XmlPullParserException, IOException
    {
        RouteSchedule routeSchedule = new RouteSchedule();
        routeSchedule.mRouteTag = mParser.getAttributeValue(null, "tag");
        routeSchedule.mTitle = mParser.getAttributeValue(null, "title");
        routeSchedule.mScheduleClass = mParser.getAttributeValue(null, "scheduleClass");
        routeSchedule.mServiceClass = mParser.getAttributeValue(null, "serviceClass");
        routeSchedule.mDirection = mParser.getAttributeValue(null, "direction");
        routeSchedule.mBlocks = new ArrayList<RouteSchedule.Block>();

        // header and tr children are consumed through their end tags by their helpers, so the
        // first END_TAG reached here is the route's own. Any other child element's end tag would
        // also stop this loop. A second header element replaces the earlier map.
        while(mParser.next() != XmlPullParser.END_TAG)
        {
            if(mParser.getEventType() == XmlPullParser.START_TAG)
            {
                if (mParser.getName().equals("header"))
                {
                    routeSchedule.mHeaders = parseHeaders();
                }
                else if(mParser.getName().equals("tr"))
                {
                    routeSchedule.mBlocks.add(parseBlock());
                }
            }
        }

        return routeSchedule;
    }

    private Map<String, RouteSchedule.Header> parseHeaders() throws XmlPullParserException, IOException
    {
        RouteSchedule.Header header;

        // LinkedHashMap keeps the stops in document order. A repeated stop tag keeps its first
        // position but takes the later name.
        Map<String, RouteSchedule.Header> headers = new LinkedHashMap<String, RouteSchedule.Header>();

        while(mParser.next() != XmlPullParser.END_TAG)
        {
            if(mParser.getEventType() == XmlPullParser.START_TAG && mParser.getName().equals("stop"))
            {
                header = new RouteSchedule.Header();
                header.mStopTag = mParser.getAttributeValue(null, "tag");
                // readText() also consumes this stop's end tag, so the loop does not stop on it.
                header.mStopName = readText();
                headers.put(header.mStopTag, header);
            }
        }

        return headers;
    }

    private RouteSchedule.Block parseBlock() throws XmlPullParserException, IOException
    {
        RouteSchedule.Block scheduleBlock = new RouteSchedule.Block();
        RouteSchedule.StopSchedule schedule;
        // Cells are keyed by stop tag, so a tag that appears twice in one row keeps only the later
        // epochTime.
        while(mParser.next() != XmlPullParser.END_TAG)
        {
            if(mParser.getEventType() == XmlPullParser.START_TAG && mParser.getName().equals("stop"))
            {
                schedule = new RouteSchedule.StopSchedule();
                schedule.mStopTag = mParser.getAttributeValue(null, "tag");
                schedule.mEpochTime = mParser.getAttributeValue(null, "epochTime");
                // The cell text is read only to move past the stop's end tag; the value stored is
                // the epochTime attribute.
                readText();
                scheduleBlock.mSchedules.put(schedule.mStopTag, schedule);
            }
        }
        return scheduleBlock;
    }

    /**
     * Expects to sit on a start tag whose content is text alone: next() moves to the text,
     * getText() returns it, and nextTag() moves to the matching end tag. nextTag() throws if
     * anything other than whitespace comes before the next tag.
     */
    public String readText() throws XmlPullParserException, IOException
    {
        String result = "";
        mParser.next();
        result = mParser.getText();
        mParser.nextTag();
        return result;
    }
}

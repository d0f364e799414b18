/*
 * Plain data holder for one direction of a route: a tag, title, name, a UI flag kept as text, and
 * the ordered list of stop tags in that direction. Fields start as empty strings and an empty
 * list, so a fresh instance never yields null until a setter is given null.
 */
package com.jalvenia.transportation.model;

import java.util.ArrayList;
import java.util.List;

public class Direction {
    public Direction() {}
    private String mTag = "";
    private String mTitle = "";
    private String mName = "";
    private String mUseForUI = "";
    private List<String> mStopTags = new ArrayList<String>();

    public String getTag() {
        return mTag;
    }
    public void setTag(String tag) {
        mTag = tag;
    }
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }
    public String getUseForUI() {
        return mUseForUI;
    }
    public void setUseForUI(String useForUI) {
        mUseForUI = useForUI;
    }
    /**
     * Returns the live list, not a copy, so callers that add or remove tags change this direction.
     */
    public List<String> getStopTags() {
        return mStopTags;
    }
    public void setStopTags(List<String> stopTags) {
        mStopTags = stopTags;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[ tag : " + mTag + " ]");
        sb.append("[ title : " + mTitle + " ]");
        sb.append("[ name : " + mName + " ]");
        sb.append("[ UseForUI : " + mUseForUI + " ]");

        // Every tag is followed by ", ", the last one included: tags a and b print as {a, b, }.
        sb.append(" [ Stop Tags : {");
        for(String tags : mStopTags) {
            sb.append(tags).append(", ");
        }
        sb.append("}");

        return sb.toString();
    }
}

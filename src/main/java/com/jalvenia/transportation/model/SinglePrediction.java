/*
 * Holds one prediction with every value kept as the raw text it was set with: an epoch time,
 * seconds and minutes counts, departure and layover flags, a direction tag, vehicle, block and
 * trip tag. All fields start as empty strings, so no getter returns null unless a setter was given
 * null. toString lists every field in a fixed bracketed order.
 */
package com.jalvenia.transportation.model;

public class SinglePrediction {
    /**
     * Epoch time, seconds and minutes are separate strings; nothing here keeps them consistent
     * with one another or checks that they are numeric.
     */
    private String mEpochTime = "";
    private String mSeconds = "";
    private String mMinutes = "";
    /**
     * Kept as text rather than a boolean, so callers must test the string; an empty value means it
     * was never set.
     */
    private String mIsDeparture = ""; //True or False
    private String mAffectedByLayover = ""; //True or False
    private String mDirTag = "";
    private String mVehicle = "";
    private String mBlock = "";
    private String mTripTag = "";
    
    public String getEpochTime() {
        return mEpochTime;
    }
    public void setEpochTime(String epochTime) {
        this.mEpochTime = epochTime;
    }
    public String getSeconds() {
        return mSeconds;
    }
    public void setSeconds(String seconds) {
        this.mSeconds = seconds;
    }
    public String getMinutes() {
        return mMinutes;
    }
    public void setMinutes(String minutes) {
        this.mMinutes = minutes;
    }
    public String getIsDeparture() {
        return mIsDeparture;
    }
    public void setIsDeparture(String isDeparture) {
        this.mIsDeparture = isDeparture;
    }
    public String getDirTag() {
        return mDirTag;
    }
    public void setDirTag(String dirTag) {
        this.mDirTag = dirTag;
    }
    public String getVehicle() {
        return mVehicle;
    }
    public void setVehicle(String vehicle) {
        this.mVehicle = vehicle;
    }
    public String getBlock() {
        return mBlock;
    }
    public void setBlock(String block) {
        this.mBlock = block;
    }
    public String getTripTag() {
        return mTripTag;
    }
    public void setTripTag(String tripTag) {
        this.mTripTag = tripTag;
    }
    public String getAffectedByLayover() {
        return mAffectedByLayover;
    }
    public void setAffectedByLayover(String affectedByLayover) {
        this.mAffectedByLayover = affectedByLayover;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Fields appear in declaration order, each as [label : value] with no separator between
        // them, e.g. [seconds : 90][minutes : 1].
        sb.append("[epoch : ").append(mEpochTime).append("]");
        sb.append("[seconds : ").append(mSeconds).append("]");
        sb.append("[minutes : ").append(mMinutes).append("]");
        sb.append("[isDepart : ").append(mIsDeparture).append("]");
        sb.append("[layover : ").append(mAffectedByLayover).append("]");
        sb.append("[dirTag : ").append(mDirTag).append("]");
        sb.append("[vehicle : ").append(mVehicle).append("]");
        sb.append("[block : ").append(mBlock).append("]");
        sb.append("[tripTag : ").append(mTripTag).append("]");
        return sb.toString();
    }
}

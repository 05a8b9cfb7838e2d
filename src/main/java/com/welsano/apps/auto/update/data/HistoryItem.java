package com.welsano.apps.auto.update.data;

/**
 * One row of the usage history: an app's usage time and mobile traffic at a time stamp.
 */
public class HistoryItem {

    public String mName;
    public String mPackageName;
    public long mMobileTraffic;
    public int mIsSystem;
    public long mDuration;
    public long mTimeStamp;
    public String mDate;

}

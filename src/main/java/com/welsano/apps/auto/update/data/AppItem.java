package com.welsano.apps.auto.update.data;

/**
 * One app's usage in a time range: foreground time, launch count and mobile data, with the time it
 * was last used.
 */
public class AppItem {

    public String mName;
    public String mPackageName;
    public long mEventTime;
    public long mUsageTime;
    public int mCount;
    public long mMobile;
    public boolean mCanOpen;

}

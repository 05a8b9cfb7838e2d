/*
 * Holds one usage interval's start, end and duration as strings.
 */
package com.welsano.apps.auto.update.data;

public class AppTimeline {
    public AppTimeline(){
        mStartTime = "";
        mEndTime = "";
        mUsageTime = "";
    }
    public String mStartTime;
    public String mEndTime;
    public String mUsageTime;

    /**
     * True when any string is empty, as the constructor defaults ensure until all three are set.
     */
    public boolean isEmpty(){
        if(mStartTime.isEmpty() || mEndTime.isEmpty() || mUsageTime.isEmpty()){
            return true;
        }
        return false;
    }
}

/*
 * Plain holder for one installed app's name, package, install time, size and two flags. Six static
 * comparators order lists of these records by name, install time or size, each in both directions.
 * Callers pass one to a sort, and the public fields are set directly or through the six-argument
 * constructor.
 */
package com.welsano.apps.auto.update.data;

import java.util.Comparator;
import java.util.Date;

public class AppDetail {

    public AppDetail(){}

    public AppDetail(String packageName, String appName, long installTime, long appSize, boolean canOpen, boolean adType) {
        this.mPackageName = packageName;
        this.mAppName = appName;
        this.installTime = installTime;
        this.appSize = appSize;
        this.mCanOpen = canOpen;
        this.adType = adType;
    }

    public boolean adType = false;
    public boolean mCanOpen;
    public long installTime;
    public long appSize;
    public String mAppName;
    public String mPackageName;

    // for sorting lists of app details
    public static Comparator<AppDetail> atozComparator = new Comparator<AppDetail>() {

        public int compare(AppDetail s1, AppDetail s2) {
            // Upper-casing first keeps letter case from deciding order: "apple" vs "Banana"
            // becomes "APPLE" vs "BANANA", so apple sorts first. A plain compareTo would put
            // "Banana" first because 'B' (66) is below 'a' (97). A null mAppName throws
            // NullPointerException.
            String appName1 = s1.mAppName.toUpperCase();
            String appName2 = s2.mAppName.toUpperCase();

            //ascending order
            return appName1.compareTo(appName2);
        }
    };

    // for comparing with each other
    public static Comparator<AppDetail> ztoaComparator = new Comparator<AppDetail>() {

        public int compare(AppDetail s1, AppDetail s2) {
            // Same upper-casing as atozComparator with the operands swapped, so "Banana" comes
            // before "apple".
            String appName1 = s1.mAppName.toUpperCase();
            String appName2 = s2.mAppName.toUpperCase();

            //descending order
            return appName2.compareTo(appName1);
        }
    };

    public static Comparator<AppDetail> newToOldComparator = new Comparator<AppDetail>() {

        public int compare(AppDetail s1, AppDetail s2) {
            // Wrapping installTime in Date compares the same millisecond values; the swapped
            // operands put the later time first, e.g. 2000 before 1000.
            Date time1 = new Date(s1.installTime);
            Date time2 = new Date(s2.installTime);

            //new to old
            return time2.compareTo(time1);
        }
    };

    //oldToNew
    public static Comparator<AppDetail> oldToNewComparator = new Comparator<AppDetail>() {

        public int compare(AppDetail s1, AppDetail s2) {
            Date time1 = new Date(s1.installTime);
            Date time2 = new Date(s2.installTime);

            //old to new
            return time1.compareTo(time2);
        }
    };

    public static Comparator<AppDetail> ltosComparator = new Comparator<AppDetail>() {

        // Long.compare returns a sign without subtracting, so widely different sizes cannot
        // overflow; with sizes 9 and 5, the 9 comes first.
        public int compare(AppDetail app1 , AppDetail app2) {

            //large to small
            return Long.compare(app2.appSize, app1.appSize);

        }
    };

    public static Comparator<AppDetail> stolComparator = new Comparator<AppDetail>() {

        public int compare(AppDetail app1 , AppDetail app2) {

            //small to large
            return Long.compare(app1.appSize, app2.appSize);

        }
    };

}

/*
 * Plain record that pairs an app's name and package with an old and a new version string, all set
 * once by the constructor.
 */
package com.welsano.apps.auto.update.data;

public class UpdateItem {

    public String mAppName;
    public String mPackageName;
    public String oldVersion;
    public String newVersion;

    public UpdateItem(String mAppName, String mPackageName, String oldVersion, String newVersion) {
        this.mAppName = mAppName;
        this.mPackageName = mPackageName;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

}

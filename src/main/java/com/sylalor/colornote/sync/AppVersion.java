/*
 * Describes the app build as a version code, a version name, a flavor and a build type.
 * fromInstalledPackage reads the code and name from the package manager, while current() returns
 * fixed values without needing a Context. The flavor and build type are fixed strings in both
 * paths.
 */
package com.sylalor.colornote.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

    public final int versionCode;
    public final String versionName;
    public final String flavor;
    public final String buildType;

    AppVersion(int versionCode, String versionName, String flavor, String buildType) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.flavor = flavor;
        this.buildType = buildType;
    }

    public static AppVersion fromInstalledPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return fromPackageInfo(info);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package name is not expected to fail, so the checked
            // exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static AppVersion fromPackageInfo(PackageInfo info) {
        int versionCode = info.versionCode;
        // A null versionName from the package becomes an empty string, so stripDebugSuffix and
        // getVersionTag never see null.
        String versionName = "";
        if (info.versionName != null)
            versionName = info.versionName;
        versionName = stripDebugSuffix(versionName);
        String flavor = "googleplayProduction";
        String buildType = "release";
        return new AppVersion(versionCode, versionName, flavor,
                buildType);
    }

    public static AppVersion current() {
        int versionCode = 11900;
        String versionName = "4.1.9";
        String flavor = "googleplayProduction";
        String buildType = "release";
        return new AppVersion(versionCode, versionName, flavor,
                buildType);
    }

    /**
     * Removes one trailing "d", for example "4.1.9d" becomes "4.1.9"; a name without it is
     * returned unchanged.
     */
    private static String stripDebugSuffix(String versionName) {
        if (versionName.endsWith("d"))
            return versionName.substring(0, versionName.length() - 1);
        else
            return versionName;
    }

    /**
     * For example, name "4.1.9" and code 11900 give "4.1.9-11900".
     */
    public String getVersionTag() {
        return versionName + '-' + versionCode;
    }
}

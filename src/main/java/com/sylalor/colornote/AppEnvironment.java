/*
 * Builds a line "app=<versionName>(<versionCode>),sdk=<level>,model=<model>" from the package
 * manager and Build.
 */
package com.sylalor.colornote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * A one-line description of the app version and device, attached to reports.
 */
public class AppEnvironment {
    private final Context context;

    public AppEnvironment(Context context) {
        this.context = context;
    }

    public String describe() {
        String version;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName + "(" + pi.versionCode + ")";
        } catch (Exception e) {
            version = "unknown";
        }
        return "app=" + version + ",sdk=" + Build.VERSION.SDK_INT + ",model=" + Build.MODEL;
    }
}

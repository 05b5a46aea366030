/*
 * Holds an installed browser's package name. The version name and the flag passed to the
 * constructors are not stored.
 */
package com.sylalor.colornote.oauth;

import android.content.pm.PackageInfo;

public class BrowserInfo {
    public final String packageName;

    public BrowserInfo(PackageInfo pi, boolean ignored) {
        this(pi.packageName, pi.versionName, ignored);
    }

    public BrowserInfo(String packageName, String versionName, boolean ignored) {
        this.packageName = packageName;
    }
}

/*
 * Lists installed apps that can open web pages and ranks them for sign-in. findBrowsers queries
 * activities for a plain http view intent and drops any package on the excluded list. It keeps the
 * rest only if the resolved filter passes isBrowsable or the package is on the known list, then
 * sorts the result. The single instance from getInstance holds both lists as hash sets for quick
 * lookup, and isSupportedBrowser answers from the same known set.
 */
package com.sylalor.colornote.oauth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.sylalor.colornote.ColorNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BrowserFinder {
    private static BrowserFinder instance;

    /**
     * Any app that handles a view of this plain http URL is a candidate.
     */
    static final Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

    /**
     * Packages listed here are accepted even if their intent filter fails isBrowsable, and they
     * sort ahead of all others.
     */
    public static final String[] knownBrowsers = {
            "com.amazon.cloud9",
            "com.sec.android.app.sbrowser",
            "com.sec.android.app.sbrowser.beta",
            "com.htc.sense.browser",
            "com.asus.browser",
            "com.UCMobile.intl",
            "com.baidu.browser.inter",

            "org.mozilla.firefox",
            "org.mozilla.firefox_beta",

            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.canary",
            "com.chrome.dev",
            "org.chromium.chrome",
            "org.cyanogenmod.gello.browser",

            "com.ksmobile.cb",
            "com.nhn.android.search",
            "jp.co.yahoo.android.yjtop",
            "com.brave.browser",
            "mobi.mgeek.TunnyBrowser" };

    /**
     * Packages listed here are dropped before any other check, so exclusion wins over the known
     * list.
     */
    public static final String[] excludedBrowsers = {
            "com.cleanmaster.mguard",
            "com.uc.browser.en",
            "com.mx.browser",
            "devian.tubemate.home",
            "mark.via.gp",
            "com.mxtech.videoplayer.pro",
            "com.mxtech.videoplayer.ad",
            "com.lastpass.lpandroid",
            "com.opera.browser"
    };

    private HashSet<String> knownBrowserSet;
    private HashSet<String> excludedBrowserSet;

    /**
     * Synchronized so that concurrent first calls build only one instance; BrowserLoader calls
     * this from a background thread.
     */
    public static synchronized BrowserFinder getInstance() {
        if (instance == null) {
            instance = new BrowserFinder();
        }
        return instance;
    }

    private BrowserFinder() {
        knownBrowserSet = new HashSet<>(Arrays.asList(knownBrowsers));
        excludedBrowserSet = new HashSet<>(Arrays.asList(excludedBrowsers));
    }

    /**
     * Accepts only a resolved filter that has the view action and the browsable category, lists
     * schemes, declares no authorities, and names all of http, https and about among its schemes.
     * A filter that names any host is rejected. Example: schemes http and https alone return
     * false.
     */
    public static boolean isBrowsable(ResolveInfo info) {
        if (info == null || info.filter == null) return false;
        if (!info.filter.hasAction(Intent.ACTION_VIEW)) return false;
        if (!info.filter.hasCategory(Intent.CATEGORY_BROWSABLE)) return false;

        Iterator<String> schemes = info.filter.schemesIterator();
        if (schemes == null) return false;

        Iterator<IntentFilter.AuthorityEntry> authorities = info.filter.authoritiesIterator();
        if (authorities != null) return false;

        boolean httpFound = false;
        boolean httpsFound = false;
        boolean aboutFound = false;
        while (schemes.hasNext()) {
            String scheme = schemes.next();
            httpFound |= "http".equals(scheme);
            httpsFound |= "https".equals(scheme);
            aboutFound |= "about".equals(scheme);

            if (httpFound && httpsFound && aboutFound) {
                return true; // supports all http, https and about scheme
            }
        }
        return false;
    }

    public List<BrowserInfo> findBrowsers(Context context) {
        PackageManager pm = context.getPackageManager();
        List<BrowserInfo> apps = new ArrayList<BrowserInfo>();

        // The extra flag is added only from API 23 onward. GET_RESOLVED_FILTER is set in both
        // cases because isBrowsable reads entry.filter.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = 0x00020000 | PackageManager.GET_RESOLVED_FILTER;
        } else {
            flags = PackageManager.GET_RESOLVED_FILTER;
        }
        List<ResolveInfo> loaderObject = pm.queryIntentActivities(browseIntent, flags);

        for (ResolveInfo entry : loaderObject) {
            PackageInfo packageInfo;
            String packageName = entry.activityInfo.packageName;

            if (excludedBrowserSet.contains(packageName)) {
                continue;
            }

            if (!isBrowsable(entry) && !knownBrowserSet.contains(packageName)) {
                continue;
            }

            // A package that cannot be looked up is skipped rather than failing the whole search.
            try {
                packageInfo = pm.getPackageInfo(entry.activityInfo.packageName, 0);
                ColorNote.logDebug("Found Browser:" + packageName);
                apps.add(new BrowserInfo(packageInfo, false));
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }

        // Collections.sort is stable, so entries the comparator ties keep the query order. Known
        // packages come first, then the stock browser package, then all others. Example: [X,
        // com.android.browser, K] with only K known sorts to [K, com.android.browser, X].
        Collections.sort(apps, new Comparator<BrowserInfo>() {
            @Override
            public int compare(BrowserInfo lhs, BrowserInfo rhs) {
                boolean lknown = knownBrowserSet.contains(lhs.packageName);
                boolean rknown = knownBrowserSet.contains(rhs.packageName);
                if (lknown && !rknown) {
                    return -1;
                } else if (!lknown && rknown) {
                    return 1;
                }

                boolean lhsIsDefault = "com.android.browser".equals(lhs.packageName);
                boolean rhsIsDefault = "com.android.browser".equals(rhs.packageName);
                if (lhsIsDefault && !rhsIsDefault) {
                    return -1;
                } else if (!lhsIsDefault && rhsIsDefault) {
                    return 1;
                }

                return 0;
            }
        });

        return apps;
    }

    /**
     * The stock browser package counts as supported even though it is not on the known list.
     */
    public boolean isSupportedBrowser(String packageName) {
        if ("com.android.browser".equals(packageName)) {
            return true;
        }
        return knownBrowserSet.contains(packageName);
    }

}

/*
 * Gives the app feature and region flags that Firebase Remote Config can override, through one
 * lazily created instance holding the application context. Until initFirebase succeeds, or when
 * Google Play services are unavailable or the device model is excluded, remoteConfig stays null
 * and every getter returns its local default. Once initialized, a value is used only when its
 * source is the remote server; other sources fall back to the map built in setDefaults.
 * initFirebase starts a background fetch-and-activate, so values read right after it may still be
 * local.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.util.Assertions;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

public class RemoteConfig {

    private static RemoteConfig instance;
    private static final Logger logger = Logger.getLogger("ColorNote.RemoteConfig");

    private static final String KEY_USE_BOTTOM_NAV = "use_bottom_navigation";
    private static final String KEY_IS_IN_CHINA = "is_in_china";
    private static final String KEY_UPDATE_FROM = "update_from";
    private static final String KEY_UPDATE_TO = "update_to";
    private static final String KEY_FETCH_INTERVAL = "config_fetch_interval";

    /**
     * Local fallbacks keyed like the remote parameters; is_in_china has no entry, so isInChina
     * handles its fallback separately.
     */
    private HashMap<String, Object> defaults = new HashMap<>();
    private final Context context;
    private boolean playServicesAvailable;
    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfig(Context context) {
        this.context = context.getApplicationContext();
        setDefaults();
    }

    private void setDefaults() {
        // Seconds: 60 * 60 * 24 * 10 = 864000, i.e. ten days between remote fetches.
        defaults.put(KEY_FETCH_INTERVAL, 60L * 60L * 24L * 10L);
        defaults.put(KEY_UPDATE_FROM, 0L);
        defaults.put(KEY_UPDATE_TO, 0L);
        defaults.put(KEY_USE_BOTTOM_NAV, Boolean.FALSE);
    }

    /**
     * Casts the stored default to Boolean, so a key mapped to a non-Boolean default would throw
     * ClassCastException here.
     */
    private Boolean getBoolean(String key) {
        return getBooleanValue(key, (Boolean) getDefault(key));
    }

    private Boolean getBooleanValue(String key, Boolean defaultValue) {
        try {
            if (remoteConfig != null) {
                FirebaseRemoteConfigValue value = remoteConfig.getValue(key);
                if (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                    return value.asBoolean();
                }
            }
        } catch (IllegalArgumentException e) {
            Assertions.failWithMessage("Bad RemoteConfig Boolean Value");
        }
        return defaultValue;
    }

    private Object getDefault(String key) {
        return defaults.get(key);
    }

    /**
     * Called from initFirebase before remoteConfig is assigned, so on first setup this is always
     * the local 864000-second default.
     */
    private long getFetchInterval() {
        return getLong(KEY_FETCH_INTERVAL);
    }

    /**
     * synchronized so concurrent first calls create only one instance; later calls ignore their
     * context argument.
     */
    public synchronized static RemoteConfig getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfig(context);
        }
        return instance;
    }

    private Long getLong(String key) {
        return getLongValue(key, (Long) getDefault(key));
    }

    private Long getLongValue(String key, Long defaultValue) {
        try {
            if (remoteConfig != null) {
                FirebaseRemoteConfigValue value = remoteConfig.getValue(key);
                if (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                    return value.asLong();
                }
            }
        } catch (IllegalArgumentException e) {
            Assertions.failWithMessage("Bad RemoteConfig Long Value");
        }
        return defaultValue;
    }

    // Firebase is not used on this device model
    private boolean isFirebaseSupported() {
        return !"LG-E615f".equals(Build.MODEL);
    }

    public void initFirebase() {
        Context ctx = context;
        try {
            // The null check makes setup succeed at most once; if Play services were unavailable,
            // remoteConfig stays null and a later call tries again.
            if (remoteConfig == null) {
                playServicesAvailable = com.google.android.gms.common.GoogleApiAvailability
                        .getInstance()
                        .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
                if (playServicesAvailable && isFirebaseSupported()) {
                    com.google.firebase.FirebaseApp.initializeApp(ctx);
                    remoteConfig = FirebaseRemoteConfig.getInstance();
                    FirebaseRemoteConfigSettings.Builder remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
                    remoteConfigSettings.setDeveloperModeEnabled(false);
                    remoteConfigSettings.setMinimumFetchIntervalInSeconds(getFetchInterval());
                    FirebaseRemoteConfigSettings mConfigSettings = remoteConfigSettings.build();
                    remoteConfig.setConfigSettingsAsync(mConfigSettings);

                    // Asynchronous: the result is only logged, and fetched values reach the
                    // getters after activation completes.
                    remoteConfig.fetchAndActivate()
                            .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Boolean>() {
                                @Override
                                public void onComplete(com.google.android.gms.tasks.Task<Boolean> task) {
                                    if (task.isSuccessful()) {
                                        logger.fine("Remote config fetch success="+task.getResult());
                                    }
                                    else {
                                        logger.fine("Remote config fetch failed");
                                    }

                                }
                            });
                    if (ViewUtils.isThreadGuarded("GoogleApiHandler")) {
                        logger.fine("ThreadGuard : GoogleApiHandler");
                    }
                }
            }
        } catch (RuntimeException | VerifyError e) {
            e.printStackTrace();
            String signature = null;
            try {
                int flag = PackageManager.GET_SIGNATURES;
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), flag);
                Set<String> sha1List = ViewUtils.getSignatureHashes(packageInfo.signatures);
                // Two hashes a and b give "sign:a:::b:::"; if the package lookup throws first,
                // signature stays null and is sent as null.
                signature = "sign:";
                for (String s : sha1List) {
                    signature += s + ":::";
                }
            } catch (Exception ignore) {

            }
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("FIREBASE INIT ERROR");
            report.setThrowable(e);
            report.setParam(signature);
            report.send();
        }
    }

    public boolean isOutsideChina() {
        return !isInChina();
    }

    public boolean isInChina() {
        // A null default makes a non-remote value come back as null, which hands the decision to
        // RegionDetector instead of a fixed answer.
        Boolean chinaVal = getBooleanValue(KEY_IS_IN_CHINA, null);
        if (chinaVal != null) {
            return chinaVal.booleanValue();
        }
        RegionDetector detector = RegionDetector.getInstance(context);
        return detector.detect();
    }

    public boolean isInUpdatePeriod(long timeInMillis) {
        long from = getLong(KEY_UPDATE_FROM);
        long to = getLong(KEY_UPDATE_TO);
        // Both bounds at their default 0 means no update period is configured.
        if (from == 0 && to == 0) {
            return false;
        }

        // Bounds are inclusive: with from 1000 and to 2000, times 1000 and 2000 are inside, 2001
        // is not.
        if (timeInMillis < from || timeInMillis > to) {
            return false;
        } else {
            return true;
        }

    }

    public boolean useBottomNavigation() {
        return getBoolean(KEY_USE_BOTTOM_NAV);
    }

    /** Facebook sign-up is offered without the Facebook app only when the remote config says so. */
    public boolean allowFacebookWithoutApp() {
        return getBooleanValue("allow_facebook_without_app", Boolean.FALSE);
    }

}

/*
 * Decides when to ask the user to rate the app in the store, and shows that prompt. State lives in
 * default shared preferences: RATING_INSTALL_TIME records the first prompt check, and RATING_TIME
 * holds the earliest time to ask. A missing RATING_TIME reads as 0, meaning due now, and the value
 * 1 means never ask again. The prompt's buttons and cancel rewrite RATING_TIME, so one answer
 * governs later calls to both checks.
 */
package com.sylalor.colornote.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AppConfig;
import com.sylalor.colornote.Analytics;

import java.util.List;

public class RatingHelper {

    public static boolean shouldAskForRating(Context context) {
        if (!AppConfig.ratingEnabled) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long ratingTime = prefs.getLong("RATING_TIME", 0);
        // For example, with nothing stored the value is 0, which is not after now and not 1, so
        // the prompt is due.
        if (ratingTime <= System.currentTimeMillis() && ratingTime != 1) {
            // Without a store app the value is set to 1, so later calls stop at the check above
            // without querying the package manager.
            if (!isMarketAvailable(context)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("RATING_TIME", 1);
                edit.commit();
                return false;
            }
            return true;
        }
        return false;
    }
    
    public static boolean isIntentResolvable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity can handle the intent under MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }
    
    public static boolean isMarketAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return isIntentResolvable(context, intent);
    }
    
    public static boolean showRatingPrompt(final Activity activity) {
        
        final Context context = activity;
        
        if (!AppConfig.ratingEnabled) {
            return false;
        }
        if (!isMarketAvailable(activity)) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The first call only records the time and returns false, so the prompt never appears on
        // that call.
        if (!prefs.contains("RATING_INSTALL_TIME")) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("RATING_INSTALL_TIME", System.currentTimeMillis());
            edit.commit();
            return false;
        }
        long now = System.currentTimeMillis();
        long installTime = prefs.getLong("RATING_INSTALL_TIME", now);
        // Requires at least 8 days (691,200,000 ms) since that time. A clock set back before it
        // gives a negative difference and also returns false.
        if ((now - installTime) < DateUtils.DAY_IN_MILLIS * 8) {
            return false;
        }
        
        long ratingTime = prefs.getLong("RATING_TIME", 0);
        if (ratingTime <= now && ratingTime != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rate_title);
            builder.setMessage(R.string.rate_message);
            builder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.sendEvent(context, "RATE", "SELECTION", "RESULT", "YES");
                    SharedPreferences.Editor edit = prefs.edit();
                    // Accepting stores the never-ask value before opening the store page.
                    edit.putLong("RATING_TIME", 1);
                    edit.commit();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    context.startActivity(i);
                }
                
            });
            builder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.sendEvent(context, "RATE", "SELECTION", "RESULT", "NO");
                    SharedPreferences.Editor edit = prefs.edit();
                    // Declining postpones the prompt by 15,552,000,000 ms, which is 180 days.
                    edit.putLong("RATING_TIME", System.currentTimeMillis() + 15552000000L);
                    edit.commit();
                }
                
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    Analytics.sendEvent(context, "RATE", "SELECTION", "RESULT", "CANCEL");
                    SharedPreferences.Editor edit = prefs.edit();
                    // Cancelling postpones it by 7,776,000,000 ms, which is 90 days.
                    edit.putLong("RATING_TIME", System.currentTimeMillis() + 7776000000L);
                    edit.commit();
                }
            });
            
            builder.create().show();
            // Returns true only when the dialog was shown. Unlike shouldAskForRating, a missing
            // store app returns false here without storing the never-ask value.
            return true;
        }
        return false;
    }
}

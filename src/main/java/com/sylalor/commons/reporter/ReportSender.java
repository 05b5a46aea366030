/*
 * Builds the JSON parts of a report and logs the finished report. packageInfo gives the package
 * and version, buildInfo describes the device, and formatThrowable turns a throwable and its
 * causes into nested objects. packageInfo needs a context; the context-free sender that Reporter
 * holds before install gives an empty object there. threadNames is a concurrent map, so any thread
 * may write to it.
 */
package com.sylalor.commons.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Formats the parts of a report and delivers the finished payload. There is no report server in
 * this build: submit writes the payload to the device log under the tag "ColorNote.Report".
 */
public class ReportSender {
    /** Display names of threads, keyed by Thread.getName(). */
    final Map<String, String> threadNames = new ConcurrentHashMap<>();
    private final Context context;

    public ReportSender(Context context) {
        this.context = context;
    }

    JSONObject packageInfo() throws JSONException {
        JSONObject o = new JSONObject();
        // Without a context the result is an empty object, not an error.
        if (context == null) {
            return o;
        }
        o.put("packageName", context.getPackageName());
        try {
            // If the package lookup fails, versionName is recorded as null and versionCode is left
            // out.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            o.put("versionName", pi.versionName);
            o.put("versionCode", pi.versionCode);
        } catch (Exception e) {
            o.put("versionName", JSONObject.NULL);
        }
        return o;
    }

    static JSONObject buildInfo() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("model", Build.MODEL);
        // The SDK level goes in as a number and the release as text.
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("release", Build.VERSION.RELEASE);
        return o;
    }

    /**
     * The throwable's class, message and stack from frame {@code depth} on, with the caller's
     * param; its causes follow when {@code withCause} is set.
     */
    JSONObject formatThrowable(Throwable t, int depth, Object param, boolean withCause) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("class", t.getClass().getName());
        o.put("message", t.getMessage() == null ? JSONObject.NULL : t.getMessage());
        JSONArray stack = new JSONArray();
        StackTraceElement[] frames = t.getStackTrace();
        // The first depth frames are skipped: with depth 2, frames[0] and frames[1] are left out.
        // A depth past the end gives an empty stack.
        for (int i = depth; i < frames.length; i++) {
            stack.put(frames[i].toString());
        }
        o.put("stack", stack);
        // A null param becomes JSONObject.NULL, so the key is always present.
        o.put("param", param == null ? JSONObject.NULL : param);
        // Causes are formatted with depth 0 and no param, each nested under "cause" in the one
        // before. The identity test stops a throwable that names itself as its cause.
        if (withCause && t.getCause() != null && t.getCause() != t) {
            o.put("cause", formatThrowable(t.getCause(), 0, null, true));
        }
        return o;
    }

    void submit(JSONObject report) {
        // The whole report is written as a single log line.
        Log.i("ColorNote.Report", report.toString());
    }
}

/*
 * Groups a callback interface with static helpers that take an activity and a callback, or any
 * object.
 */
package com.sylalor.colornote.helper;

import android.app.Activity;

public class ActivityHelper {
	public static interface ResultCallback {
	}

	public static void startWithCallback(Activity activity, ResultCallback callback) {
	}

	public static void consume(Object o) {
	}
}

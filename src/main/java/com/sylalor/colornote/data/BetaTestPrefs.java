/*
 * Reads and sets one beta-test flag in the private "user_pref" preferences. Reads default to
 * false, and the flag can only be switched on here, never off.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.content.SharedPreferences;

public class BetaTestPrefs {
	public static boolean isBetaTest(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		return sp.getBoolean("beta_test", false);
	}

	public static void enableBetaTest(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit();
		editor.putBoolean("beta_test", true);
		editor.apply();
	}
}

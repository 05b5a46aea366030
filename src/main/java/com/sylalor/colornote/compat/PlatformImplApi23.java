/*
 * Adds nothing, so it behaves exactly like PlatformImplApi21.
 */
package com.sylalor.colornote.compat;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class PlatformImplApi23 extends PlatformImplApi21 {

}

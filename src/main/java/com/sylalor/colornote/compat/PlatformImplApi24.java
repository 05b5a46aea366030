/*
 * Adds nothing, so it behaves exactly like PlatformImplApi23.
 */
package com.sylalor.colornote.compat;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public class PlatformImplApi24 extends PlatformImplApi23 {

}

/*
 * Overrides two methods with calls that exist from this API level on; everything else is inherited
 * from the base implementation.
 */
package com.sylalor.colornote.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import java.io.File;

@TargetApi(19)
public class PlatformImplApi19 extends PlatformImplBase {

    @Override
    public File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    @NonNull
    @Override
    public Bitmap createBitmap(@NonNull DisplayMetrics displayMetrics, int width, int height,
                               @NonNull Bitmap.Config config) {
        // Unlike the base version, this passes the metrics through, so the bitmap takes its
        // density from them.
        return Bitmap.createBitmap(displayMetrics, width, height, config);
    }

}

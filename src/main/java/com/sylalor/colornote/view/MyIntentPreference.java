/*
 * A preference that, after normal binding, puts a chosen image into the row's R.id.icon view. The
 * resource set by setIconResId is applied on each bind; 0 keeps what the superclass bound. A
 * change takes effect at the next bind.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class MyIntentPreference extends Preference {

    int iconResId;

    public MyIntentPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyIntentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyIntentPreference(Context context) {
        super(context);
    }

    public void setIconResId(int resId) {
        iconResId = resId;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final ImageView imageView = (ImageView) holder.findViewById(R.id.icon);
        if (iconResId != 0) {
            imageView.setImageResource(iconResId);
        }
    }

}

/*
 * A preference that stores an int color value, defaulting to 3, and shows it as a swatch. The int
 * is resolved through ThemeManager into an actual color, which is set on one GradientDrawable.
 * onBindViewHolder puts that drawable in the row's R.id.color image. setColor applies, persists
 * and refreshes the value.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class ColorPreference extends DialogPreference {
	private GradientDrawable colorDrawable;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default of 3 matches the fallback used by getColor and onSetInitialValue.
		setDefaultValue(3);
		colorDrawable = (GradientDrawable) ContextCompat
		        .getDrawable(getContext(), R.drawable.btn_color_selector_pref);
	}

	public int getColor() {
		return getPersistedInt(3);
	}

	public void setColor(int color) {
		applyColor(color);
		persistInt(color);
		notifyChanged();
	}

	public void applyColor(int color) {
		if (colorDrawable != null) {
			colorDrawable.setColor(ThemeManager.getInstance(getContext()).resolveColor(color));
		} else {
			// A missing drawable skips coloring and sends a single error report rather than
			// failing.
			ReportBuilder builder = Reporter.create();
			builder.once();
			builder.error("ColorPreference drawable null");
			builder.send();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		ImageView image = (ImageView) holder.findViewById(R.id.color);
		if (image != null) {
			image.setImageDrawable(colorDrawable);
		}
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// An Integer default is only applied to the swatch, not persisted. Any other value shows
		// the stored int, or 3 if none is stored.
		if (defaultValue instanceof Integer) {
			applyColor((Integer) defaultValue);
		} else {
			applyColor(getPersistedInt(3));
		}
	}

}

/*
 * Edit text that installs the guarded spannable and editable factories, so bad span ranges are
 * reported instead of thrown, and optionally a custom selection menu. When
 * ThemeUtils.needsForcedRelayout is true, every layout pass runs as if the size had changed, and
 * any text change that alters the line count requests a new layout.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.util.AttributeSet;

import com.sylalor.colornote.compat.ThemeUtils;

public class SpanSafeEditText extends DeviceThemeEditText {
    /**
     * Line count at the last forced request; it starts at 0, so the first laid-out text with one
     * or more lines triggers a request.
     */
    private int lastLineCount = 0;

    public SpanSafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (ThemeUtils.useCustomSelectionMenu()) {
            setCustomSelectionActionModeCallback(new TextSelectionCallback(this));
        }

        setSpannableFactory(GuardedSpannableFactory.getInstance());
        setEditableFactory(GuardedEditableFactory.getInstance());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Where required, always lay out as if the size had changed.
        if (ThemeUtils.needsForcedRelayout()) {
            super.onLayout(true, left, top, right, bottom);
        } else {

            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (ThemeUtils.needsForcedRelayout() && getLayout()!=null) {
            final int lineCount = getLayout().getLineCount();
            if (lastLineCount != lineCount) {
                requestLayout();
                lastLineCount = lineCount;
            }
        }
    }
}

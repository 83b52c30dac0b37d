/*
 * Text input that applies the typeface picked by its font style attribute and forwards focus
 * changes to an optional public listener.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dordavia.sling.Styleable;
import com.dordavia.sling.ui.utils.FontLoader;

public class EditText extends android.widget.EditText {

    /**
     * Set directly by callers; when non-null, it is called after the superclass has handled the
     * focus change.
     */
    public View.OnFocusChangeListener focusChangeListener;

    public EditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(this, focused);
        }
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        if (isInEditMode()) {
            // In the layout editor preview, attribute reading and asset font loading are skipped.
            return;
        }

        TypedArray fontAtts = context.obtainStyledAttributes(attrs, Styleable.primaryAttrs);
        // -1 when the attribute is absent; a null typeface from FontLoader keeps the default font.
        int primaryInt = fontAtts.getInt(0, -1);
        fontAtts.recycle();

        Typeface font = FontLoader.loadTypefaceForStyle(context.getAssets(), primaryInt);
        if (font != null) {
            setTypeface(font);
        }
    }
}

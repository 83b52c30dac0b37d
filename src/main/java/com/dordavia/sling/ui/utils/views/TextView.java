package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.dordavia.sling.Styleable;
import com.dordavia.sling.ui.utils.FontLoader;

/**
 * This class can be used in place of Android's
 * android.widget.TextView. It applies the typeface selected
 * through its font attribute instead of the default font.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // Layout previews return here and keep the default font.
        if (isInEditMode()) {
            return;
        }

        // Reads the first entry of Styleable.primaryAttrs, using -1 when it is unset.
        TypedArray fontAtts = context.obtainStyledAttributes(attrs, Styleable.primaryAttrs);
        int primaryInt = fontAtts.getInt(0, -1);
        fontAtts.recycle();

        Typeface font = FontLoader.loadTypefaceForStyle(context.getAssets(), primaryInt);
        // A null result from FontLoader keeps the current typeface.
        if (font != null) {
            setTypeface(font);
        }
    }
}

package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dordavia.sling.Styleable;
import com.dordavia.sling.ui.utils.FontLoader;

/**
 * This class can be used in place of Android's
 * android.widget.Button. It applies the typeface selected
 * through its font attribute instead of the default font.
 */
public class Button extends AppCompatButton {

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // Layout previews return here, so they keep the default typeface and skip asset loading.
        if (isInEditMode()) {
            return;
        }

        // Only the first entry of Styleable.primaryAttrs is read; when it is absent, -1 is passed
        // to FontLoader.
        TypedArray fontAtts = context.obtainStyledAttributes(attrs, Styleable.primaryAttrs);
        int primaryInt = fontAtts.getInt(0, -1);
        fontAtts.recycle();

        Typeface font = FontLoader.loadTypefaceForStyle(context.getAssets(), primaryInt);
        // A null typeface leaves the theme's font in place.
        if (font != null) {
            setTypeface(font);
        }
    }
}

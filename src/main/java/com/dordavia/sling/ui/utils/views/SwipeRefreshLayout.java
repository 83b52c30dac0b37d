/*
 * Swipe-to-refresh container whose progress spinner cycles through three app colours, set once
 * during construction.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.dordavia.sling.R;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorScheme();
    }

    private void applyColorScheme() {
        // Resource ids are resolved to color values with ContextCompat, since this setter takes
        // colors rather than ids.
        setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.primary),
                ContextCompat.getColor(getContext(), R.color.custom_pop_up_bg),
                ContextCompat.getColor(getContext(), R.color.dark_green));
    }
}

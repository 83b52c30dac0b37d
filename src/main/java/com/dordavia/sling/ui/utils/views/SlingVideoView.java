package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes the size set by setDimensions, so a screen can fit the video to itself.
 * Until then it measures as a VideoView does.
 */
public class SlingVideoView extends VideoView {

    private int width;
    private int height;

    public SlingVideoView(Context context) {
        super(context);
    }

    public SlingVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

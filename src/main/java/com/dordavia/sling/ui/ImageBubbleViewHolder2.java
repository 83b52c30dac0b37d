/*
 * Caches the views of an image chat bubble, looked up by id once when the holder is built, so
 * binders can update them without searching the layout again.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.R;

public class ImageBubbleViewHolder2 extends ConversationViewHolder {
    RelativeLayout thumbnailContainer;
    ImageView thumbnailImage, retryIcon;
    TextView imageText, loadingText;
    LinearLayout bubbleBackground;

    public ImageBubbleViewHolder2(View view) {
        super(view);

        // Each lookup is cast to a concrete widget class, so a layout with a different widget type
        // under one of these ids fails here when the holder is built.
        bubbleBackground = (LinearLayout) view.findViewById(R.id.llImageBubble);
        thumbnailContainer = (RelativeLayout) view.findViewById(R.id.rlImageThumbnail);
        thumbnailImage = (ImageView) view.findViewById(R.id.ivImageThumbnail);
        imageText = (TextView) view.findViewById(R.id.tvImageText);
        retryIcon = (ImageView) view.findViewById(R.id.ivImageRetry);
        loadingText = (TextView) view.findViewById(R.id.tvImageLoading);
    }

}

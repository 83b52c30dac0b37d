/*
 * Adds the play icon view, which GifBubble shows while the animation is stopped and hides while it
 * runs.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;

import com.dordavia.sling.R;

public class GifBubbleViewHolder extends ImageBubbleViewHolder {
    ImageView ivGifPlay;

    public GifBubbleViewHolder(View itemView) {
        super(itemView);
        ivGifPlay = itemView.findViewById(R.id.ivGifPlay);
    }
}

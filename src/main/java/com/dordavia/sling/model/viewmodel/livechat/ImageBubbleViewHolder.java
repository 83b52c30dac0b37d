/*
 * Extends the base holder with the image bubble's thumbnail area, retry icon and loading label,
 * looked up once per row view. ImageBubble binds and toggles these on each render, and any view
 * missing from a layout stays null.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.R;

public class ImageBubbleViewHolder extends BubbleViewHolder {
    LinearLayout llImageBubble;
    RelativeLayout rlImageThumbnail;
    ImageView ivImageThumbnail;
    ImageView ivImageRetry;
    TextView tvImageLoading;

    public ImageBubbleViewHolder(View itemView) {
        super(itemView);
        llImageBubble = (LinearLayout) itemView.findViewById(R.id.llImageBubble);
        rlImageThumbnail = (RelativeLayout) itemView.findViewById(R.id.rlImageThumbnail);
        ivImageThumbnail = (ImageView) itemView.findViewById(R.id.ivImageThumbnail);
        ivImageRetry = (ImageView) itemView.findViewById(R.id.ivImageRetry);
        tvImageLoading = (TextView) itemView.findViewById(R.id.tvImageLoading);
    }
}

/*
 * Holds the views of a video message row in a conversation list. The constructor looks each view
 * up once from the row view: the thumbnail container, the image, the caption, the play and retry
 * buttons and the loading text. Binding code can then read these package-private fields directly
 * instead of searching the row again.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.R;

public class VideoViewHolder extends ConversationViewHolder {
    RelativeLayout thumbnailLayout;
    ImageView videoImage;
    TextView videoText;
    ImageView playButton;
    TextView loadingText;
    ImageView retryButton;

    public VideoViewHolder(View view) {
        super(view);
        LinearLayout mediaBubbleLayout = (LinearLayout) view.findViewById(R.id.llVideoBubble);

        this.thumbnailLayout = (RelativeLayout) view.findViewById(R.id.rlVideoThumbnail);
        this.videoImage = (ImageView) view.findViewById(R.id.ivVideoImage);
        this.videoText = (TextView) view.findViewById(R.id.tvVideoText);
        this.playButton = (ImageView) view.findViewById(R.id.ivVideoPlay);
        this.retryButton = (ImageView) view.findViewById(R.id.ivVideoRetry);
        this.loadingText = (TextView) view.findViewById(R.id.tvVideoLoading);

    }
}

/*
 * Binds a video chat message to the VideoViewHolder stored in the row view's tag. bindView must
 * run first, because it sets the holder that the other methods use. The bubble and play-button
 * drawables follow the message's correctness status, the retry, loading and play controls follow
 * its media status, and the thumbnail is loaded from the media path. Thumbnail taps post an event
 * when a file path exists, and retry taps ask ChatController to retry the transfer.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.util.ImageUtils;

public class VideoBubbleBinder extends ChatBubble implements View.OnClickListener {

    private VideoViewHolder holder;

    public VideoBubbleBinder(ChatConversation conv) {
        super(conv);
    }

    /**
     * Status 0 shows retry with this listener, 1 shows the loading text, and 2 shows neither; the
     * play button appears whenever neither is shown, including for status values not listed here.
     */
    private void updateMediaControls() {
        int mediaStatus = conversation.getMediaStatus();
        boolean showLoading = false;
        boolean showRetry = false;

        switch (mediaStatus) {
            case 0:
                holder.retryButton.setOnClickListener(this);
                showRetry = true;
                break;
            case 1:
                holder.retryButton.setOnClickListener(null);
                showLoading = true;
                break;
            case 2:
                holder.retryButton.setOnClickListener(null);
                break;
        }

        setViewVisible(holder.retryButton, showRetry);
        setViewVisible(holder.loadingText, showLoading);
        setViewVisible(holder.playButton, !showRetry && !showLoading);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlVideoThumbnail:
                // A tap does nothing until the message has a local media path.
                if (conversation.getMediaPath() != null)
                    EventLogger.notifyEvent(1, 6, conversation);

                break;
            case R.id.ivVideoRetry:
                ChatController.getInstance().retryMediaTransfer(conversation);
                break;
        }
    }

    @Override
    public void bindView(View view, Context context, int size, boolean isPlayable) {
        super.bindView(view, context, size, isPlayable);

        // The row view's tag must already hold a VideoViewHolder, otherwise this cast fails.
        holder = (VideoViewHolder) view.getTag();

        updateBubbleBackground();
        updateMediaControls();

        holder.thumbnailLayout.setOnClickListener(this);
        // A grey placeholder is set first so a recycled row does not keep the previous message's
        // thumbnail when no new one can be loaded.
        holder.videoImage.setImageResource(R.color.grey_1);

        int thumbnailSize = (int) UtterApp.appContext.getResources().getDimension(R.dimen.chat_conv_image_video_bubble_width);
        // Tries the media store's mini thumbnail first, then decodes the file at the bubble width
        // in both dimensions; if both return null the grey placeholder stays.
        Bitmap thumbnail = MediaUtils.getVideoThumbnail(context.getContentResolver(), conversation.getMediaPath(), Images.Thumbnails.MINI_KIND);
        if (thumbnail == null)
            thumbnail = ImageUtils.decodeBitmap(conversation.getMediaPath(), thumbnailSize, thumbnailSize);

        if (thumbnail != null)
            holder.videoImage.setImageBitmap(thumbnail);

        // fontSize is applied in density-independent pixels.
        holder.videoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        bindText(holder.videoText);
    }

    /**
     * Status 2 uses the wrong style, 3 and 5 the normal style, and 1 and 4 the correct style, with
     * 4 also showing the praise layout. isOutgoing picks the right-side or left-side drawable, and
     * any other status keeps the current drawables because of the -1 checks below.
     */
    protected void updateBubbleBackground() {
        int bubbleResId = -1;
        int playBtnResId = -1;
        switch (conversation.getCorrectIncorrectStatus()) {
            case 2:
                bubbleResId = isOutgoing ? R.drawable.chat_imagebubble_wrong_right : R.drawable.chat_imagebubble_wrong_left;
                playBtnResId = R.drawable.chat_audioplay_wrong;
                break;
            case 3:
                bubbleResId = isOutgoing ? R.drawable.chat_imagebubble_normal_right : R.drawable.chat_imagebubble_normal_left;
                playBtnResId = R.drawable.chat_audioplay_normal;
                break;
            case 5:
                bubbleResId = isOutgoing ? R.drawable.chat_imagebubble_normal_right : R.drawable.chat_imagebubble_normal_left;
                playBtnResId = R.drawable.chat_audioplay_normal;
                break;
            case 1:
                bubbleResId = isOutgoing ? R.drawable.chat_imagebubble_correct_right : R.drawable.chat_imagebubble_correct_left;
                playBtnResId = R.drawable.chat_audioplay_correct;
                break;
            case 4:
                bubbleResId = isOutgoing ? R.drawable.chat_imagebubble_correct_right : R.drawable.chat_imagebubble_correct_left;
                playBtnResId = R.drawable.chat_audioplay_correct;
                setViewVisible(holder.praiseLayout, true);
                break;
        }
        if (bubbleResId != -1)
            holder.bubbleLayout.setBackgroundResource(bubbleResId);
        if (playBtnResId != -1)
            holder.playButton.setImageDrawable(context.getResources().getDrawable(playBtnResId));

    }


}

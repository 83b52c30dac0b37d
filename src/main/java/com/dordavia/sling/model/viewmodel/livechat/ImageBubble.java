/*
 * Renders a message that carries an image, on top of the text handling in Bubble. After the base
 * render it picks a background by correction status and side, then looks for the media file in the
 * sent or received folder. A present file is drawn and, if still marked for upload, uploaded. A
 * missing file is drawn grey and, if marked for download, fetched. Taps on the retry icon fetch
 * the media again, and taps on the thumbnail raise an event to the fragment with the conversation.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.EventCallback;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.UiUtils;

import java.io.File;

public class ImageBubble extends Bubble implements View.OnClickListener {
    private static String TAG = "ImageBubble";
    private ImageBubbleViewHolder imageBubbleViewHolder;

    public ImageBubble(LiveChatConversation conversation, LiveChat chat, EventCallback fragmentListener) {
        super(conversation, chat, fragmentListener);
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivImageRetry:
                LiveChatController.getInstance().fetchChatMedia(positionInList, chat.isPrivate(), conversation);
                break;
            case R.id.rlImageThumbnail:
                // Without a media path there is nothing to open, so the tap is ignored.
                if (conversation.getMediaPath() == null) {
                    return;
                }
                fragmentListener.onEvent(7, conversation);
                break;
        }
    }

    @Override
    public void render(Context context, BubbleViewHolder holder, int position, boolean isActiveChat) {
        super.render(context, holder, position, isActiveChat);

        // The cast assumes an ImageBubbleViewHolder was created for this bubble. By this point the
        // base render has already filled in the text.
        imageBubbleViewHolder = (ImageBubbleViewHolder) holder;
        setBackground();
        setMediaBackground();
        imageBubbleViewHolder.rlImageThumbnail.setOnClickListener(this);
    }

    @Override
    protected void setBackground() {
        // -1 marks an unknown status: no case matches, and the recycled bubble keeps its previous
        // background.
        int drawableResId = -1;

        int correctionStatus = conversation.getCorrectIncorrectStatus();
        switch (correctionStatus) {
            case 1: //Correct
                if (isMine()) {
                    drawableResId = R.drawable.chat_imagebubble_correct_right;
                } else {
                    drawableResId = R.drawable.chat_imagebubble_correct_left;
                }
                break;
            case 2: //inCorrect
                if (isMine()) {
                    drawableResId = R.drawable.chat_imagebubble_wrong_right;
                } else {
                    drawableResId = R.drawable.chat_imagebubble_wrong_left;
                }
                break;
            case 3: //Neutral
                if (isMine()) {
                    drawableResId = R.drawable.chat_imagebubble_normal_right;
                } else {
                    drawableResId = R.drawable.chat_imagebubble_normal_left;
                }
                break;
        }

        if (drawableResId != -1) {
            imageBubbleViewHolder.rlBubble.setBackgroundResource(drawableResId);
        }
    }

    /**
     * Centre-cropped with a grey placeholder while Glide loads. GifBubble overrides this to decode
     * an animated drawable instead.
     */
    protected void setContent(File imageFile) {
        Glide.with(context)
                .load(imageFile)
                .apply(new RequestOptions().centerCrop().placeholder(R.color.grey_1))
                .into(imageBubbleViewHolder.ivImageThumbnail);
    }

    protected void setMediaBackground() {
        int mediaStatus = conversation.getMediaStatus();
        String mediaName = conversation.getMediaPath();

        // The folder comes from the conversation's own isMine, and mediaName is joined to that
        // folder to form the local path.
        StoragePaths.FolderType type = conversation.isMine() ? StoragePaths.FolderType.SENT : StoragePaths.FolderType.RECEIVED;
        String filePath = StoragePaths.getMediaFilePath(type, StoragePaths.MediaType.IMAGE, mediaName);
        File imageFile = new File(filePath);

        boolean imageExists = imageFile.exists();

        boolean showRetry = false;
        boolean showLoading = false;

        // A missing file gets a grey fill. Only status 3 starts a download, from the media folder
        // plus the name into the local path, and shows the loading label.
        if (!imageExists) {
            Glide.with(context)
                    .load(R.color.grey_1)
                    .apply(new RequestOptions().centerCrop().placeholder(R.color.grey_1))
                    .into(imageBubbleViewHolder.ivImageThumbnail);

            if (mediaStatus == 3) {
                //Download image
                LiveChatController.getInstance().startDownload(positionInList, chat.isPrivate(), conversation.getId(),
                        S3FileTransferHelper.getInstance().getMediaFolder() + mediaName,
                        filePath);

                imageBubbleViewHolder.ivImageRetry.setOnClickListener(null);
                showLoading = true;
            }
        } else {
            setContent(imageFile);
            imageBubbleViewHolder.ivImageRetry.setOnClickListener(null);

            // Status 2 with the file present starts an upload in the other direction, from the
            // local path to the media folder plus the media path.
            if (mediaStatus == 2) {
                //Upload image
                LiveChatController.getInstance().startUpload(positionInList, chat.isPrivate(), conversation.getId(), filePath,
                        S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaPath());
            }
        }

        // Status sets the icons last: 1 shows retry and makes it clickable, and 2 shows loading.
        // For example, status 3 with the file already present shows neither icon, and status 2
        // with the file missing shows loading without starting an upload.
        switch (mediaStatus) {
            case 1: //Failed
                showRetry = true;
                imageBubbleViewHolder.ivImageRetry.setOnClickListener(this);
                break;
            case 2: //Uploading
                showLoading = true;
                imageBubbleViewHolder.ivImageRetry.setOnClickListener(null);
                break;
        }

        UiUtils.setViewVisible(imageBubbleViewHolder.ivImageRetry, showRetry);
        UiUtils.setViewVisible(imageBubbleViewHolder.tvImageLoading, showLoading);
    }

    @Override
    protected void setText() {
        super.setText();
        // Posted so that it runs after render has assigned imageBubbleViewHolder; the base render
        // calls setText before that assignment. The task removes any right-alignment rule from the
        // separator.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams correctedTextSeparatorLayoutParams = (RelativeLayout.LayoutParams) imageBubbleViewHolder.vCorrectedTextSeparator.getLayoutParams();
                correctedTextSeparatorLayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT);

                imageBubbleViewHolder.vCorrectedTextSeparator.requestLayout();
            }
        });
    }
}

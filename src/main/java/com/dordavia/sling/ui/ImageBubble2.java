package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.util.ImageUtils;

import core.framework.common.logging.Logger;

/**
 * Chat bubble for Image / Video content.
 * Contains the following view components
 * 1. Thumbnail of the image.
 * 2. Retry control
 * 3. Loading text while incoming media is transferring
 */
public class ImageBubble2 extends ChatBubble implements View.OnClickListener {

  private ImageBubbleViewHolder2 views;
  private static String logTag = "ImageBubble";

  public ImageBubble2(ChatConversation conv) {
    super(conv);
  }

  /**
   * Image bubble controls are handled as follows.
   * Retry control is visible only if the Media status is failed.
   * The loading text is visible only for incoming media that is transferring.
   */
  private void updateMediaControls() {
    // Status 0 makes retry visible and clickable, and 1 shows the loading text for incoming media
    // only. 2 and any other value hide both views.
    int status = conversation.getMediaStatus();
    boolean retryVisibility = false;
    boolean loadingVisibility = false;
    switch (status) {
      case 0:
        retryVisibility = true;
        views.retryIcon.setOnClickListener(this);
        break;
      case 1:
        if (!isOutgoing) {
          loadingVisibility = true;
        }
        views.retryIcon.setOnClickListener(null);
        break;
      case 2:
        views.retryIcon.setOnClickListener(null);
        break;
    }
    setViewVisible(views.retryIcon, retryVisibility);
    setViewVisible(views.loadingText, loadingVisibility);
  }

  /**
   * onClick is used for capturing the following events
   * 1. Retry downloading
   * 2. Open the Image / Video view
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.ivImageRetry) {
      // Resend the upload / download request
      ChatController.getInstance().retryMediaTransfer(conversation);
    } else if (id == R.id.rlImageThumbnail) {
      // Open the Image / Video Zoom view
      if (conversation.getMediaPath() != null) {
        // The zoom view only opens once the media has a local path.
        EventLogger.notifyEvent(1, 7, conversation);
      }
    }

  }

  /**
   * Render the image thumbnail and the subject text.
   * The thumbnail comes from MediaUtils; if there is none,
   * the media file is decoded at the bubble size.
   */
  @Override
  public void bindView(View view, Context context, int position, boolean render) {
    super.bindView(view, context, position, render);
    views = (ImageBubbleViewHolder2) view.getTag();
    // Set the background
    updateCorrectStyle();
    // Set the media controls
    updateMediaControls();
    views.thumbnailContainer.setOnClickListener(this);
    String path = conversation.getMediaPath();
    Logger.log(Log.DEBUG, logTag, "render(): Thumbnail path: " + path);
    // Clear the previous image before the thumbnail is set
    views.thumbnailImage.setImageResource(R.color.grey_1);
    // Get a thumbnail
    int imageSize = (int) UtterApp.appContext.getResources().getDimension(R.dimen.chat_conv_image_video_bubble_width);
    // Tries the MINI_KIND thumbnail first, then decodes the file itself at bubble size.
    Bitmap thumb = MediaUtils.getImageThumbnail(context.getContentResolver(), conversation.getMediaPath(), MediaStore.Video.Thumbnails.MINI_KIND);
    if (thumb == null) {
      thumb = ImageUtils.decodeBitmap(conversation.getMediaPath(), imageSize, imageSize);
    }
    if (thumb != null) {
      views.thumbnailImage.setImageBitmap(thumb);
    }
    views.imageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    bindText(views.imageText);
  }

  /**
   * Apply the image bubble background for the correct / incorrect status
   */
  protected void updateCorrectStyle() {
    // Background follows the correct status. 1 and 4 use the correct style, with 4 also showing
    // the revealed marker. 3 and 5 use the normal style and 2 the wrong style. Other values leave
    // the background unchanged.
    int correctStatus = conversation.getCorrectIncorrectStatus();
    int bckgResId = -1;
    setViewVisible(views.revealedMarker, false);
    switch (correctStatus) {
      case 1:
        if (!isOutgoing) bckgResId = R.drawable.chat_imagebubble_correct_left;
        else bckgResId = R.drawable.chat_imagebubble_correct_right;
        break;
      case 4:
        if (!isOutgoing) bckgResId = R.drawable.chat_imagebubble_correct_left;
        else bckgResId = R.drawable.chat_imagebubble_correct_right;
        setViewVisible(views.revealedMarker, true);
        break;
      case 3:
      case 5:
        bckgResId = isOutgoing ? R.drawable.chat_imagebubble_normal_right : R.drawable.chat_imagebubble_normal_left;
        break;
      case 2:
        bckgResId = isOutgoing ? R.drawable.chat_imagebubble_wrong_right : R.drawable.chat_imagebubble_wrong_left;
        break;
    }
    if (bckgResId != -1) views.bubbleBackground.setBackgroundResource(bckgResId);
  }


}

/*
 * Binds one bot chat bubble that shows a video thumbnail and an optional translated caption, and
 * opens a full-screen preview when asked to play. The constructor looks up the views, applies the
 * chat font and remembers the caption's resulting typeface so showTranslation can restore it
 * later. playVideo and playYoutubeVideo share one sequence through the shared BotStateManager:
 * refuse while a cache is pending, otherwise mark it ready, silence any playing audio, clear the
 * pending file and start ScrMediaPreview. Translation display goes from showTranslationLoading to
 * either showTranslation or hideTranslation.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotStateManager;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.RoundedImageView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

public class BotVideoViewHolder extends ScaledViewHolder implements View.OnClickListener{

    /**
     * Used both to start the preview activity and, when the bot is inactive, cast to
     * ScrBotChatConversation to reach its chat controller.
     */
    public Context context;


    public ItemClickListener listener;

    TextView                videoText;
    TextView                caption;
    private Typeface        captionTypeface;
    ImageView               playButton;
    RoundedImageView        videoImage;
    RelativeLayout          bubble;
    TextView                translatedTo;
    View                    bubbleDivider;


    public BotVideoViewHolder(View view, ItemClickListener listener, Context context) {
        super(view);

        LinearLayout ll = (LinearLayout)view.findViewById(R.id.llConversation);

        bubble = (RelativeLayout) view.findViewById(R.id.rlBubble);
        // The left-side image bubble background is set here in code, so every bubble bound by this
        // holder gets it.
        bubble.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);

        videoImage = (RoundedImageView)view.findViewById(R.id.ivVideoImage);
        ImageView   retryButton = (ImageView)view.findViewById(R.id.ivVideoRetry);
        playButton = (ImageView)view.findViewById(R.id.ivVideoPlay);
        TextView loadingView = (TextView)view.findViewById(R.id.tvBotVideoLoading);

        videoText = (TextView) view.findViewById(R.id.tvVideoText);

        videoText.setTextIsSelectable(true);
        // textScale comes from ScaledViewHolder and is applied in dip, so the text follows the
        // scale chosen there rather than the layout's size.
        videoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale);

        caption = (TextView)view.findViewById(R.id.tvCaption);
        translatedTo = (TextView) view.findViewById(R.id.tvTranslatedTo);
        bubbleDivider = view.findViewById(R.id.vBotBubbleDivider);
        this.listener = listener;

        this.context = context;

        //set chat font
        BotController botController = BotController.getInstance();
        Typeface chatTypeface = botController.loadChatFont(view.getContext());
        if (chatTypeface != null) {
           videoText.setTypeface(chatTypeface);
           caption.setTypeface(chatTypeface);
           translatedTo.setTypeface(chatTypeface);
        }
        // Read after the chat font is applied, so this holds the chat font when one loaded and the
        // layout's default otherwise.
        captionTypeface = caption.getTypeface();

        // Only the text view forwards taps to the listener; other views in the bubble don't get
        // this click handler.
        videoText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               onBubbleClick(view);
           }
        });
    }

    private void onBubbleClick(View v) {
        if (listener != null) {
            // The third argument is always 0 here, so the holder passed as the second argument is
            // what identifies the bubble.
            listener.onItemClick(v, this, 0);
        }
    }

    public void playVideo(String videoUrl, String caption) {
        // While a cache is pending the request is refused with a toast and no state is changed.
        if (BotStateManager.getInstance().isCachePending()) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        } else {
            // The cache is marked ready before any audio is stopped, so the state is already
            // updated when the preview starts.
            BotStateManager.getInstance().setCacheReady(true);
        }

        // An active bot has its shared media player paused; an inactive one has audio stopped
        // through the hosting screen, which needs context to be a ScrBotChatConversation or the
        // cast fails.
        if (BotStateManager.getInstance().isBotActive()) {
           MediaPlayerComponent.getInstance().pause();
        } else if (BotStateManager.getInstance().isBotInactive()) {
            ((ScrBotChatConversation)this.context).chatController.stopAudio();
        }

        BotStateManager.getInstance().clearPendingFile();
        // The caption goes in an extra next to the path, and EXTRA_IS_VIDEO tells the preview to
        // treat the path as a video.
        Intent videoIntent = new Intent(this.context, ScrMediaPreview.class);
        videoIntent.putExtra("EXTRA_VIDEO_PATH", videoUrl);
        videoIntent.putExtra("EXTRA_CAPTION", caption);
        videoIntent.putExtra("EXTRA_IS_VIDEO", true);
        context.startActivity(videoIntent);
    }

    /**
     * Follows the same steps as playVideo but sends no caption and sets EXTRA_IS_YOUTUBE_VIDEO
     * instead of EXTRA_IS_VIDEO.
     */
    public void playYoutubeVideo(String videoUrl) {

        if (BotStateManager.getInstance().isCachePending()) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
         } else {
            BotStateManager.getInstance().setCacheReady(true);
         }

        if (BotStateManager.getInstance().isBotActive()) {
           MediaPlayerComponent.getInstance().pause();
        } else if (BotStateManager.getInstance().isBotInactive()) {
            ((ScrBotChatConversation)this.context).chatController.stopAudio();
        }


        BotStateManager.getInstance().clearPendingFile();
        Intent videoIntent = new Intent(this.context, ScrMediaPreview.class);
        videoIntent.putExtra("EXTRA_VIDEO_PATH", videoUrl);
        videoIntent.putExtra("EXTRA_IS_YOUTUBE_VIDEO", true);
        context.startActivity(videoIntent);
    }

    public void hideTranslation() {

        caption.setVisibility(View.GONE);
        bubbleDivider.setVisibility(View.GONE);
        translatedTo.setVisibility(View.GONE);

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            default:

        }
    }


    public void showTranslation(BubbleTranslation chatTranslation) {
        caption.setVisibility(View.VISIBLE);
        bubbleDivider.setVisibility(View.VISIBLE);
        translatedTo.setVisibility(View.VISIBLE);

        String translatedText = chatTranslation.getTranslatedText();
        // The translated text is parsed as HTML, so tags in it become styling instead of showing
        // as literal text.
        caption.setText(Html.fromHtml(translatedText));

        if (StringUtils.isNotBlank(chatTranslation.getFontType())) {
            // The font comes from assets at "fonts/<type>.ttf", e.g. "Serif" maps to
            // "fonts/Serif.ttf". A blank type gives the chat font back.
            caption.setTypeface(FontLoader.loadTypeface(context.getAssets(), "fonts/" + chatTranslation.getFontType() + ".ttf"));
        } else {
            caption.setTypeface(captionTypeface);
        }

        translatedTo.setText(chatTranslation.getTranslationDescription());
    }

    /**
     * Non-YouTube paths are relative and get the configured video stream URL prepended; YouTube
     * URLs are used as given.
     */
    public void loadImage(String imageUrl, boolean isYoutube) {
        videoImage.setVisibility(View.VISIBLE);
        int slingLogoWidth = (int)context.getResources().getDimension(R.dimen.slingLogoDimensCertificateWidth);
        int slingLogoHeight = (int)context.getResources().getDimension(R.dimen.slingLogoDimensCertificateHeight);

        if (!isYoutube){
            UtterStorageConfiguration utterStorageConfiguration = AppConfigurationController.getInstance().getStorageConfiguration();
            // A missing storage configuration counts as an empty base, which makes the method
            // return below.
            String cdnBaseUrl = utterStorageConfiguration != null ? utterStorageConfiguration.getVideoStreamUrl(): "";

            if (!StringUtils.isEmpty(cdnBaseUrl) && !StringUtils.isEmpty(imageUrl)) {
                // Plain concatenation with no separator: base "B" and path "p/x.jpg" give
                // "Bp/x.jpg".
                imageUrl = cdnBaseUrl + imageUrl;
            } else {
                // Returning here leaves the image view visible but not given any image or
                // placeholder for this bind.
                return;
            }
        }

        if (!StringUtils.isEmpty(imageUrl.trim())) {
            // The thumbnail is resized to the logo dimensions, cropped to a circle, and shows the
            // placeholder until loading finishes.
            Glide.with(context)
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .override(slingLogoWidth, slingLogoHeight)
                            .circleCrop()
                            .placeholder(R.drawable.catalogue_item_placeholder))
                    .into(videoImage);
        } else {
            videoImage.setImageResource(R.drawable.catalogue_item_placeholder);
        }

    }

    /**
     * The caption stays hidden while the divider and label are shown with a loading text;
     * showTranslation later replaces the label and reveals the caption.
     */
    public void showTranslationLoading() {
        caption.setVisibility(View.GONE);
        bubbleDivider.setVisibility(View.VISIBLE);
        translatedTo.setVisibility(View.VISIBLE);

        translatedTo.setText("Loading...");
    }
}

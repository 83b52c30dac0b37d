/*
 * Binds an image chat bubble: the constructor looks up the bubble's views, applies the chat font
 * from BotController when one loads, and sends taps on the image text to the shared item listener.
 * loadGif plays an animated image from a file path a limited number of times and shows or hides a
 * play icon as playback stops or starts. showTranslationLoading, showTranslation and
 * hideTranslation switch the caption area under the image between a loading state, a rendered
 * translation and hidden.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ChatImageViewHolder extends ScaledViewHolder {

    TextView                   imageText;
    TextView loadingText;

    ImageView retryImage;
    ImageView playImage;
    RelativeLayout bubbleLayout;

    TextView captionText;
    /**
     * Typeface the caption had once the constructor applied the chat font, kept so showTranslation
     * can restore it when a translation names no font.
     */
    private Typeface captionTypeface;
    TextView translatedToText;
    GifImageView gifThumbnail;
    GifDrawable gifDrawable;

    View bubbleDivider;

    public ItemClickListener listener;
    public Context context;

    public ChatImageViewHolder(View v, ItemClickListener listener, Context context) {

        super(v);
        LinearLayout conversation = v.findViewById(R.id.llConversation);
        bubbleLayout = v.findViewById(R.id.rlBubble);
        bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);
        gifThumbnail = v.findViewById(R.id.ivGifThumbnail);
        retryImage   = v.findViewById(R.id.ivImageRetry);
        playImage    = v.findViewById(R.id.ivGifPlay);
        playImage.setOnClickListener(null);

        loadingText  = v.findViewById(R.id.tvImageLoading);
        imageText    = v.findViewById(R.id.tvImageText);
        imageText.setVisibility(View.GONE);
        imageText.setTextIsSelectable(true);
        // Text size comes from the textScale value supplied by the base holder, in dip units.
        imageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale);
        captionText = v.findViewById(R.id.tvCaption);
        translatedToText = v.findViewById(R.id.tvTranslatedTo);

        bubbleDivider = v.findViewById(R.id.vBotBubbleDivider);

        this.listener = listener;
        this.context  = context;

        Typeface typeface = BotController.getInstance().loadChatFont(v.getContext());
        if (typeface != null) {
            imageText.setTypeface(typeface);
	        captionText.setTypeface(typeface);
	        translatedToText.setTypeface(typeface);
        }
        // Read after the optional chat font is set, so this holds either that font or the layout's
        // default.
        captionTypeface = captionText.getTypeface();

        imageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBubbleClicked(v);
            }
        });
    }

    private void onBubbleClicked(View v) {

        // The listener always receives position 0 with this holder, so it must identify the item
        // through the holder rather than the position argument.
        if (listener != null) listener.onItemClick(v, this, 0);
    }

    /**
     * Hides the play icon while animating, and stopGif shows it again; both need gifDrawable to
     * have been set by loadGif.
     */
    private void startGif() {
        playImage.setVisibility(View.INVISIBLE);
        gifDrawable.start();
    }

    private void stopGif() {
        playImage.setVisibility(View.VISIBLE);
        gifDrawable.stop();
    }

    public void hideTranslation() {

        captionText.setVisibility(View.GONE);
        bubbleDivider.setVisibility(View.GONE);
        translatedToText.setVisibility(View.GONE);
    }

    public void showTranslation(BubbleTranslation translation) {

	    captionText.setVisibility(View.VISIBLE);
	    bubbleDivider.setVisibility(View.VISIBLE);
	    translatedToText.setVisibility(View.VISIBLE);

        String text     = translation.getTranslatedText();
	    // The translated text is parsed as HTML, so markup in it is rendered rather than shown
	    // literally.
	    captionText.setText(Html.fromHtml(text));

        if (StringUtils.isNotBlank(translation.getFontType())) {

            // The font type maps to an asset path, so font type "Serif" gives "fonts/Serif.ttf".
            String fontName = "fonts/" + translation.getFontType() + ".ttf";
            captionText.setTypeface(FontLoader.loadTypeface(context.getAssets(), fontName));
        } else {
            // Restores the captured caption font so a recycled holder does not keep an earlier
            // translation's font.
            captionText.setTypeface(captionTypeface);
        }

	    translatedToText.setText(translation.getTranslationDescription());
    }

    public void loadGif(String imagePath) {
        try {
            // Any exception while reading the file is caught and printed; if construction fails,
            // the earlier drawable and thumbnail stay as they were.
            gifDrawable = new GifDrawable(imagePath);
            gifDrawable.setLoopCount(4);
            gifThumbnail.setImageDrawable(gifDrawable);
            startGif();
            gifDrawable.addAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationCompleted(int loopNumber) {
                    // Playback stops, and the play icon reappears, when the listener reports a
                    // completed loop number of 3.
                    if (loopNumber == 3) stopGif();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTranslationLoading() {

        captionText.setVisibility(View.GONE);
        // The divider and description stay visible while the caption is hidden, so the area reads
        // "Loading..." until showTranslation replaces it.
        bubbleDivider.setVisibility(View.VISIBLE);
        translatedToText.setVisibility(View.VISIBLE);
        translatedToText.setText("Loading...");
    }
}

/*
 * Holds the views of one bot image message bubble, always drawn with the left-side background. The
 * image text is selectable, scaled by textScale and forwards taps to the listener. A translation
 * area below it has three states, each set by a separate method: hidden, loading, or showing a
 * translated caption with its description.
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
import com.dordavia.sling.ui.utils.RoundedImageView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;

public class ImageBotViewHolder extends ScaledViewHolder {

	public ItemClickListener listener;
	public Context context;
	TextView loadingText;
	TextView imageText;
	RoundedImageView thumbnailView;
	RelativeLayout bubbleLayout;
	ImageView retryButton;
	TextView captionText;
	TextView translatedToText;
	View bubbleDivider;
	/**
	 * Caption typeface after the chat font step; restored when a translation has no font of its
	 * own, so a recycled holder does not keep an earlier row's font.
	 */
	private Typeface captionTypeface;


	public ImageBotViewHolder(View itemView, ItemClickListener listener,
                              Context context) {
		super(itemView);
		LinearLayout conversationLayout = itemView.findViewById(R.id.llConversation);

		bubbleLayout = itemView.findViewById(R.id.rlBubble);
		bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);

		thumbnailView = itemView.findViewById(R.id.ivImageThumbnail);
		retryButton = itemView.findViewById(R.id.ivImageRetry);
		loadingText = itemView.findViewById(R.id.tvImageLoading);
		imageText = itemView.findViewById(R.id.tvImageText);


		imageText.setTextIsSelectable(true);
		imageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale);

		captionText = itemView.findViewById(R.id.tvCaption);
		translatedToText = itemView.findViewById(R.id.tvTranslatedTo);
		bubbleDivider = itemView.findViewById(R.id.vBotBubbleDivider);

		this.listener = listener;
		this.context = context;

		Typeface chatFont = BotController.getInstance().loadChatFont(itemView.getContext());
		if (chatFont != null) {
			imageText.setTypeface(chatFont);
			captionText.setTypeface(chatFont);
			translatedToText.setTypeface(chatFont);
		}
		// Read only after any chat font is applied, so this is either that font or the layout
		// default.
		captionTypeface = captionText.getTypeface();

		imageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImageTextClicked(v);
			}
		});
	}

	/**
	 * Passes position 0 rather than the adapter position; without a listener the tap is dropped.
	 */
	private void onImageTextClicked(View view) {

		if (listener != null) {
			listener.onItemClick(view, ImageBotViewHolder.this, 0);
		}

	}

	public void hideTranslation() {
		captionText.setVisibility(View.GONE);
		bubbleDivider.setVisibility(View.GONE);
		translatedToText.setVisibility(View.GONE);
	}

	/**
	 * A non-blank font type x loads fonts/x.ttf from assets; a blank one restores captionTypeface.
	 * The translated text is rendered as HTML.
	 */
	public void bindTranslation(BubbleTranslation bubbleTranslation) {
		captionText.setVisibility(View.VISIBLE);
		bubbleDivider.setVisibility(View.VISIBLE);
		translatedToText.setVisibility(View.VISIBLE);

		String translatedText = bubbleTranslation.getTranslatedText();
		captionText.setText(Html.fromHtml(translatedText));
		if (StringUtils.isNotBlank(bubbleTranslation.getFontType())) {
			Typeface fontType = FontLoader.loadTypeface(context.getAssets(),
                    "fonts/" + bubbleTranslation.getFontType() + ".ttf");
			captionText.setTypeface(fontType);
		} else {
			captionText.setTypeface(captionTypeface);
		}
		translatedToText.setText(bubbleTranslation.getTranslationDescription());
	}

	/**
	 * Shows divider and description with fixed loading text but hides the caption until
	 * bindTranslation or hideTranslation runs.
	 */
	public void showLoadingTranslation() {
		captionText.setVisibility(View.GONE);
		bubbleDivider.setVisibility(View.VISIBLE);
		translatedToText.setVisibility(View.VISIBLE);
		translatedToText.setText("Loading...");
	}
}

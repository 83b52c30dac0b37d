/*
 * Binds one chat bubble row. The constructor looks up the views, applies the bot's chat font and
 * width limits, and sends taps on the message to the ItemClickListener. The translation area under
 * the message (caption, divider and "translated to" label) has three states that the caller picks:
 * hidden, loading, or shown with a translation. The typeface captured in the constructor is kept
 * so that a reused holder can drop a font set for one translation.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;

public class ConversationBubbleViewHolder extends ScaledViewHolder {
    public LinearLayout conversationLayout;
    public TextView messageView;
    public TextView captionView;
    private Typeface captionTypeface;
    public TextView translatedToView;
    public ItemClickListener listener;
    public Context context;
    public View dividerView;

    public ConversationBubbleViewHolder(View itemView, ItemClickListener listener, Context context) {
        super(itemView);

        conversationLayout = itemView.findViewById(R.id.llConversation);
        messageView = itemView.findViewById(R.id.tvMessage);

        captionView = itemView.findViewById(R.id.tvCaption);
        translatedToView = itemView.findViewById(R.id.tvTranslatedTo);
        this.listener = listener;
        this.context = context;

        // When loadChatFont returns null, the three views keep the typeface from the layout.
        Typeface chatFont = BotController.getInstance().loadChatFont(itemView.getContext());
        if (chatFont != null) {
            messageView.setTypeface(chatFont);
            captionView.setTypeface(chatFont);
            translatedToView.setTypeface(chatFont);
        }
        // Read after the chat font is applied, so it holds the chat font or the layout default.
        // showTranslation restores it when a translation has no font type, because a recycled
        // holder may still carry an earlier asset font.
        captionTypeface = captionView.getTypeface();

        dividerView = itemView.findViewById(R.id.vBotBubbleDivider);

        messageView.setMaxWidth((int) context.getResources().getDimension(R.dimen.bot_conv_bubble_text_max_width));
        captionView.setMaxWidth((int) context.getResources().getDimension(R.dimen.bot_conv_bubble_text_max_width));

        messageView.setTextIsSelectable(true);
        // textScale is inherited from ScaledViewHolder and is applied as a size in dip.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale);

        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBubbleClicked(v);
            }
        });
    }

    private void onBubbleClicked(View messageView) {
        if (listener != null) {
            // The position is always passed as 0, so the receiver identifies the row through the
            // holder passed here.
            listener.onItemClick(messageView, this, 0);
        }
    }

    public void hideTranslation() {
        captionView.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        translatedToView.setVisibility(View.GONE);
    }

    public void showTranslation(BubbleTranslation translation) {
        captionView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        translatedToView.setVisibility(View.VISIBLE);

        String translatedText = translation.getTranslatedText();

        // The translated text is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        captionView.setText(Html.fromHtml(translatedText));

        // Loads fonts/<fontType>.ttf from assets. A blank font type gives the chat font back.
        if (StringUtils.isNotBlank(translation.getFontType())) {
            AssetManager assets = context.getAssets();
            Typeface tt = FontLoader.loadTypeface(assets, "fonts/" + translation.getFontType() + ".ttf");
            captionView.setTypeface(tt);
        } else {
            captionView.setTypeface(captionTypeface);
        }

        translatedToView.setText(translation.getTranslationDescription());
    }

    /**
     * In the loading state the caption is hidden while the divider and label stay visible with a
     * placeholder. A later showTranslation or hideTranslation replaces this state.
     */
    public void showTranslationLoading() {
        captionView.setVisibility(View.GONE);
        dividerView.setVisibility(View.VISIBLE);
        translatedToView.setVisibility(View.VISIBLE);

        translatedToView.setText("Loading...");
    }
}

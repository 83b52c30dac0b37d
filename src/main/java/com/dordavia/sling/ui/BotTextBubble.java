/*
 * View holder for one bot chat message bubble. The constructor finds the message, caption and
 * "translated to" views, applies the chat font, and forwards taps on the message to the item
 * listener. The caption area then shows one of three states. showLoading shows only the divider
 * and a loading label. showTranslation shows the translated caption. hideTranslation hides all
 * three. showPraise and hidePraise toggle the praise row and swap the divider and label colours.
 * Each of these calls sets visibility or colours itself, so they can be called in any order on a
 * recycled holder.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.res.ColorStateList;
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

public class BotTextBubble extends ScaledViewHolder {
    TextView userMessage;
    TextView captionView;
    private Typeface captionTypeface;
    public ScaledViewHolder.ItemClickListener listener;
    public Context context;
    LinearLayout praiseLayout;
    LinearLayout conversationLayout;
    View dividerView;
    TextView translatedToView;
    private ColorStateList defaultTranslatedToColors;

    public BotTextBubble(View v, final ScaledViewHolder.ItemClickListener listener, Context context) {
        super(v);
        userMessage = (TextView) v.findViewById(com.dordavia.sling.R.id.tvUserMessage);
        praiseLayout = (LinearLayout) v.findViewById(com.dordavia.sling.R.id.llPraise);
        conversationLayout = (LinearLayout) v.findViewById(com.dordavia.sling.R.id.llConversation);
        userMessage.setMaxWidth((int) context.getResources().getDimension(com.dordavia.sling.R.dimen.bot_conv_bubble_text_max_width));
        userMessage.setTextIsSelectable(true);
        userMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, textScale);

        captionView = (TextView) v.findViewById(com.dordavia.sling.R.id.tvCaption);
        captionView.setMaxWidth((int) context.getResources().getDimension(com.dordavia.sling.R.dimen.bot_conv_bubble_text_max_width));
        translatedToView = (TextView) v.findViewById(com.dordavia.sling.R.id.tvTranslatedTo);
        // Taken before showPraise can recolour the label, so hidePraise can restore the layout's
        // original colour state list rather than a single colour.
        defaultTranslatedToColors = translatedToView.getTextColors();
        dividerView = v.findViewById(com.dordavia.sling.R.id.vBotBubbleDivider);

        // Click listener
        this.listener = listener;
        this.context = context;

        // Set a common font
        Typeface typeface = BotController.getInstance().loadChatFont(v.getContext());

        // When no chat font can be loaded, the three views keep the typeface from the layout.
        if (typeface != null){
            userMessage.setTypeface(typeface);
            captionView.setTypeface(typeface);
            translatedToView.setTypeface(typeface);
        }
        // Read after the chat font is applied, so it holds the chat font when one loaded, or the
        // layout default otherwise. showTranslation restores it when a translation names no font.
        captionTypeface = captionView.getTypeface();

        // Forward clicks on the message to the listener
        userMessage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                onBubbleClick(view);
            }
        });
    }

    private void onBubbleClick(View view){
        // The listener is optional, and the position passed is always 0 because this holder does
        // not track its adapter position.
        if (null != listener)
            listener.onItemClick(view, this, 0);
    }

    public void hidePraise() {
        this.praiseLayout.setVisibility(View.GONE);
        dividerView.setBackgroundColor(context.getResources().getColor(com.dordavia.sling.R.color.default_list_divider));
        translatedToView.setTextColor(defaultTranslatedToColors);
    }

    public void hideTranslation() {
        captionView.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        translatedToView.setVisibility(View.GONE);
    }

    /**
     * Sets all three views visible, so this call also undoes an earlier showLoading, which had
     * hidden the caption.
     */
    public void showTranslation(BubbleTranslation bubbleTranslation) {
        captionView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        translatedToView.setVisibility(View.VISIBLE);
        String translatedText = bubbleTranslation.getTranslatedText();
        captionView.setText(Html.fromHtml(translatedText));
        // This code for setting different language specific fonts
        if (StringUtils.isNotBlank(bubbleTranslation.getFontType())) {
            // The font file is found by name under the app's assets. For example, a font type of
            // "abc" loads "fonts/abc.ttf".
            Typeface typeface = FontLoader.loadTypeface(context.getAssets(), "fonts/" + bubbleTranslation.getFontType() + ".ttf");
            captionView.setTypeface(typeface);
        } else {
            captionView.setTypeface(captionTypeface);
        }
        translatedToView.setText(bubbleTranslation.getTranslationDescription());
    }

    public void showPraise() {
        this.praiseLayout.setVisibility(View.VISIBLE);
        dividerView.setBackgroundColor(context.getResources().getColor(com.dordavia.sling.R.color.correct_bubble_divider_color));
        translatedToView.setTextColor(context.getResources().getColor(com.dordavia.sling.R.color.correct_bubble_translated_to_string_color));
    }

    /**
     * Leaves the caption hidden, so the divider and the loading label are the only parts of the
     * translation area shown.
     */
    public void showLoading() {
        captionView.setVisibility(View.GONE);
        dividerView.setVisibility(View.VISIBLE);
        translatedToView.setVisibility(View.VISIBLE);
        translatedToView.setText("Loading...");
    }


}

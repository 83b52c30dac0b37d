/*
 * Renders a text-only message. Bubble fills in the content, then the configured font size is
 * applied and a background is chosen from the correction status and isMine.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.util.TypedValue;

import com.dordavia.sling.R;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.EventCallback;

public class TextBubble extends Bubble {
    private TextBubbleViewHolder textBubbleViewHolder;

    public TextBubble(LiveChatConversation conversation, LiveChat chat, EventCallback fragmentListener) {
        super(conversation, chat, fragmentListener);
    }

    @Override
    public void render(Context context, BubbleViewHolder holder, int position, boolean isActiveChat) {
        super.render(context, holder, position, isActiveChat);

        textBubbleViewHolder = (TextBubbleViewHolder) holder;
        // Applied after the base render. Bubble measures the separator width in a posted task that
        // runs later, so that measurement still sees the new size.
        textBubbleViewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        setBackground();
    }

    @Override
    protected void setBackground() {
        // Statuses other than 1, 2 and 3 keep -1, and the recycled bubble keeps its previous
        // background.
        int drawableResId = -1;

        int correctionStatus = conversation.getCorrectIncorrectStatus();
        switch (correctionStatus) {
            case 1: //Correct
                if (isMine()) {
                    drawableResId = R.drawable.chat_bubble_correct_right;
                } else {
                    drawableResId = R.drawable.chat_bubble_correct_left;
                }
                break;
            case 2: //inCorrect
                if (isMine()) {
                    drawableResId = R.drawable.chat_bubble_wrong_right;
                } else {
                    drawableResId = R.drawable.chat_bubble_wrong_left;
                }
                break;
            case 3: //Neutral
                if (isMine()) {
                    drawableResId = R.drawable.chat_bubble_normal_right;
                } else {
                    drawableResId = R.drawable.chat_bubble_normal_left;
                }
                break;
        }

        if (drawableResId != -1) {
            textBubbleViewHolder.rlBubble.setBackgroundResource(drawableResId);
        }
    }
}

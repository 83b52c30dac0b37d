/*
 * Binds a chat bubble that shows feedback text. After the parent's binding it takes the
 * FeedbackViewHolder from the view's tag, picks a left or right bubble background by direction,
 * sets the text size and text, and caps the text width. The view's tag must already hold a
 * FeedbackViewHolder before bindView runs.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.model.ChatConversation;

public class FeedbackBubbleItem extends ChatBubble {
    private FeedbackViewHolder holder;

    public FeedbackBubbleItem(ChatConversation conversationObject) {
        super(conversationObject);
    }

    @Override
    protected void bindView(View view, Context context, int fontSize, boolean showPopupMenu) {
        super.bindView(view, context, fontSize, showPopupMenu);
        // Kept in a field because applyBubbleBackground and applyTextSize read it, so both must
        // run only after this assignment.
        holder = (FeedbackViewHolder) view.getTag();

        applyBubbleBackground();
        applyTextSize();
        holder.feedbackText.setMaxWidth((int)context.getResources().getDimension(R.dimen.chat_conv_bubble_text_with_thumbs_max_width));
    }

    /**
     * Empty override, so the parent's feedback button update does nothing for this bubble.
     */
    @Override
    protected void updateFeedbackButtons() {
    }

    protected void applyBubbleBackground() {
        int bubbleResId = R.drawable.feedback_bubble_normal_left;
        // Incoming bubbles use the left drawable and outgoing ones the right.
        if (isOutgoing) {
            bubbleResId = R.drawable.feedback_bubble_normal_right;
        }
        holder.bubbleLayout.setBackgroundResource(bubbleResId);
    }

    protected void applyTextSize() {
        // Uses the inherited fontSize field, not the bindView argument, read as dip.
        holder.feedbackText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        bindText(holder.feedbackText);
    }
}

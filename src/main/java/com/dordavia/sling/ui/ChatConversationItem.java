/*
 * Binds a text chat bubble. After the base class binds the row, it restyles the bubble background
 * from the conversation's correct/incorrect status and outgoing side. It then sizes and fills the
 * text view, using the holder stored as the view's tag.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.model.ChatConversation;

public class ChatConversationItem extends ChatBubble {

    private ChatTextViewHolder holder;

    public ChatConversationItem(ChatConversation conv) {
        super(conv);
    }

    @Override
    protected void bindView(View view, Context context, int position, boolean canCacheViews) {
        super.bindView(view, context, position, canCacheViews);
        // Kept in a field because updateBubbleBackground reads it, so that call must follow this
        // assignment.
        holder = (ChatTextViewHolder) view.getTag();
        updateBubbleBackground();
        int max = (int) context.getResources().getDimension(R.dimen.chat_conv_bubble_text_max_width);
        holder.textView.setMaxWidth(max);
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                fontSize);
        // The text is bound under the plain bubble width limit; the with-thumbs limit set
        // afterwards is the one that stays on the view.
        bindText(holder.textView);
        max = (int) context.getResources().getDimension(R.dimen.chat_conv_bubble_text_with_thumbs_max_width);
        holder.textView.setMaxWidth(max);
    }

    protected void updateBubbleBackground() {
        // -1 means no match. Statuses 1 and 4 pick the correct bubble, 2 the wrong one, and 3, 5
        // and 6 the normal one, each right-sided when outgoing. Any other status keeps the current
        // background.
        int drawableId = -1;
        switch (conversation.getCorrectIncorrectStatus()) {
            case 2:
                drawableId = isOutgoing ? R.drawable.chat_bubble_wrong_right :
                        R.drawable.chat_bubble_wrong_left;
                break;
            case 1:
                drawableId = isOutgoing ? R.drawable.chat_bubble_correct_right :
                        R.drawable.chat_bubble_correct_left;
                break;
            case 3:
            case 5:
            case 6:
                drawableId = isOutgoing ? R.drawable.chat_bubble_normal_right :
                        R.drawable.chat_bubble_normal_left;
                break;
            case 4:
                drawableId = isOutgoing ? R.drawable.chat_bubble_correct_right :
                        R.drawable.chat_bubble_correct_left;
                // Status 4 is the only case that touches the praise layout, and only to show it.
                setViewVisible(holder.praiseLayout, true);
                break;
            default:
                break;
        }
        if (drawableId != -1)
            holder.bubbleLayout.setBackgroundResource(drawableId);
    }
}

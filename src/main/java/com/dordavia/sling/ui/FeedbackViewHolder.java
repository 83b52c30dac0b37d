/*
 * Holds the feedback text view and the divider found in a conversation row, in addition to what
 * ConversationViewHolder sets up.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.TextView;

import com.dordavia.sling.R;

public class FeedbackViewHolder extends ConversationViewHolder {

    TextView feedbackText;
    View divider;

    public FeedbackViewHolder(View itemView) {
        super(itemView);
        feedbackText = itemView.findViewById(R.id.tvFeedbackText);
        divider = itemView.findViewById(R.id.vDiv);
    }
}

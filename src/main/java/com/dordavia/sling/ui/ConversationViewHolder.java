/*
 * Looks up the views of one chat conversation row once and keeps them in fields, so the code that
 * binds the row can change them without searching the layout again.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.R;

public class ConversationViewHolder{
    LinearLayout conversationLayout;
    RelativeLayout bubbleLayout;
    ImageView statusIcon;
    LinearLayout thumbsSection;
    ImageView thumbsUpIcon;
    ImageView thumbsDownIcon;
    RelativeLayout praiseLayout;
    View revealedMarker;

    /**
     * Each field is set by id from the given row view; a field stays null when the row has no
     * child with that id.
     */
    public ConversationViewHolder(View view) {
        conversationLayout = (LinearLayout)view.findViewById(R.id.llConversation);
        bubbleLayout = (RelativeLayout) view.findViewById(R.id.rlBubble);
        TextView dateTimeView = (TextView) view.findViewById(R.id.tvDateTime);
        statusIcon = (ImageView) view.findViewById(R.id.ivMessageStatus);
        thumbsSection = (LinearLayout) view.findViewById(R.id.llThumbsSection);
        thumbsUpIcon = (ImageView) view.findViewById(R.id.ivThumbsUp);
        thumbsDownIcon = (ImageView) view.findViewById(R.id.ivThumbsDown);
        praiseLayout = (RelativeLayout)view.findViewById(R.id.llPraise);
        // The revealed marker is kept as a plain View, so its layout may use any view type.
        revealedMarker = view.findViewById(R.id.ivRevealedMarker);
    }
}

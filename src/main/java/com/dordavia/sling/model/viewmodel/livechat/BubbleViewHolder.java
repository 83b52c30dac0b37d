/*
 * Looks up every view a chat bubble row may use once, when the row view is created, so Bubble and
 * its subclasses can rebind without searching again. Views missing from a given layout stay null,
 * which is why Bubble checks the separator, the corrected-text block and the sender name before
 * using them.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;

public class BubbleViewHolder extends RecyclerView.ViewHolder {

    LinearLayout llConversation;
    RelativeLayout rlBubble;
    RelativeLayout rlTextContainer;

    public TextView tvSenderName;
    LinearLayout llBadgeContainer;

    public TextView tvTime;
    ImageView ivPraise;
    ImageView ivMessageStatus;
    /**
     * Both are null in layouts without correction support; isCorrectionNotSupported tests these
     * two.
     */
    View vCorrectedTextSeparator;
    LinearLayout llCorrectedTextBubble;

    public TextView tvText;
    public TextView tvCorrectedText;
    public TextView tvCorrectedTextTitle;

    public BubbleViewHolder(View asView) {
        super(asView);

        llConversation = (LinearLayout) asView.findViewById(R.id.llConversation);
        rlBubble = (RelativeLayout) asView.findViewById(R.id.rlBubble);
        rlTextContainer = (RelativeLayout) asView.findViewById(R.id.rlTextContainer);
        tvSenderName = (TextView) asView.findViewById(R.id.tvSenderName);
        // itemView is the same view passed to super, so this lookup matches the others.
        llBadgeContainer = (LinearLayout) itemView.findViewById(R.id.llBadgeContainer);
        tvTime = (TextView) asView.findViewById(R.id.tvDateTime);
        ivPraise = (ImageView) asView.findViewById(R.id.ivPraise);
        ivMessageStatus = (ImageView) asView.findViewById(R.id.ivMessageStatus);

        vCorrectedTextSeparator = asView.findViewById(R.id.vCorrectedTextSeparator);
        llCorrectedTextBubble = (LinearLayout) asView.findViewById(R.id.llCorrectedTextBubble);

        tvText = (TextView) asView.findViewById(R.id.tvText);
        tvCorrectedText = (TextView) asView.findViewById(R.id.tvCorrectedText);
        tvCorrectedTextTitle = (TextView) asView.findViewById(R.id.tvCorrectedTextTitle);
    }
}

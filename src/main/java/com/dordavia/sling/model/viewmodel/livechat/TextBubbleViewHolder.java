package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;

/**
 * A plain text bubble uses only the base bubble views.
 */
public class TextBubbleViewHolder extends BubbleViewHolder {

    public TextBubbleViewHolder(View itemView) {
        super(itemView);
    }
}

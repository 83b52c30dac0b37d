/*
 * Looks up the action label and separator views once per item view, kept package-private so
 * ActionBubble can bind and resize them.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class ActionBubbleViewHolder extends BubbleViewHolder {
    TextView tvActionLabel;
    View vActionSeparator;

    public ActionBubbleViewHolder(View itemView) {
        super(itemView);

        tvActionLabel = (TextView) itemView.findViewById(R.id.tvActionLabel);
        vActionSeparator = itemView.findViewById(R.id.vActionSeparator);
    }
}

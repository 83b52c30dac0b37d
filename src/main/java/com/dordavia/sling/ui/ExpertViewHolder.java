/*
 * Holds the views of one expert chat row, looked up once when the holder is made.
 * updateMessageCount shows the stored message count as a badge, and onClick opens live chat for a
 * view with the parent id.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.SettingsManager;

/**
 * View Holder of single expert chat item.
 */
class ExpertViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    LinearLayout parentLayout;
    TextView tvHelpText;
    TextView tvConditionText;
    TextView tvMessageText;
    ImageView ivLock;
    ImageView ivArrow;
    public ExpertViewHolder(View view) {
        super(view);

        parentLayout = (LinearLayout) view.findViewById(R.id.parent);
        ImageView ivLogo = (ImageView) view.findViewById(R.id.ivExpertLogo);
        tvHelpText = (TextView) view.findViewById(R.id.tvHelp);
        tvConditionText = (TextView) view.findViewById(R.id.tvCondition);
        tvMessageText = (TextView) view.findViewById(R.id.tvMessageCount);
        ivLock = (ImageView) view.findViewById(R.id.ivLock);
        ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
    }

    public void updateMessageCount(){
        // Reads HELPSHIFT_MESSAGE_COUNT from settings with a default of 0; zero or a negative
        // count hides the badge.
        int messageCount = SettingsManager.getInstance().getInt("HELPSHIFT_MESSAGE_COUNT", 0);

        if(messageCount > 0) {
            tvMessageText.setVisibility(View.VISIBLE);
            tvMessageText.setText("" + messageCount);

            // One-digit counts get the round background and counts from 10 up the rounded-corner
            // one, e.g. 7 is round and 12 is rounded-corner.
            if(messageCount < 10){
                tvMessageText.setBackgroundResource(R.drawable.messages_count_background_round);
            } else {
                tvMessageText.setBackgroundResource(R.drawable.messages_count_background_rounded_corner);
            }
        } else {
            tvMessageText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the parent id is handled; clicks on views with other ids do nothing.
            case R.id.parent:
                LiveChatController.getInstance().openLiveChat(v.getContext(),
                        "EXPERT CHAT",
                        "",
                        "Utter live chat from catalogue");
                break;
        }
    }
}

/*
 * Row holder for the public video chat list. A tap on the row opens that chat through
 * PublicVideoChatController, but only while the device is online; an offline tap shows a short
 * toast and does nothing else.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.model.livechat.publicvideochat.PVCViewModel;
import com.dordavia.sling.ui.utils.views.PremiumTagView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.UiUtils;

class PVCViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    LinearLayout parentLayout;
    TextView titleView;
    TextView stateView;
    TextView streamInfoView;
    ImageView imageView;
    PremiumTagView premiumTagView;
    public PVCViewHolder(View itemView) {
        super(itemView);
        parentLayout = itemView.findViewById(R.id.llParent);
        titleView = itemView.findViewById(R.id.tvPVCTitle);
        stateView = itemView.findViewById(R.id.tvState);
        streamInfoView = itemView.findViewById(R.id.tvStreamInfo);
        imageView = itemView.findViewById(R.id.ivPVC);
        premiumTagView = itemView.findViewById(R.id.vPremiumTag);

        // Only the parent layout gets this listener, so onClick always receives that view and
        // reads its tag.
        parentLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!NetworkUtils.isConnected()) {
            UiUtils.showToastResource(R.string.msg_not_connected_to_internet_and_retry,
                    Toast.LENGTH_SHORT);
            return;
        }

        // The row's tag must hold a PVCViewModel set when the row is bound. A null tag makes getId
        // throw NullPointerException, and a tag of any other type throws ClassCastException.
        PVCViewModel pvcViewModel = (PVCViewModel) v.getTag();
        PublicVideoChatController.getInstance().openPublicChat(v.getContext(), pvcViewModel.getId());
    }
}

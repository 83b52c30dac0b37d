/*
 * Holds a tutor message row; the constructor looks up tvTutorMessage into a local variable and
 * keeps no fields.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.utils.views.TextView;

class TutorMessageViewHolder extends RecyclerView.ViewHolder {

    public TutorMessageViewHolder(View itemView) {
        super(itemView);

        TextView message = (TextView) itemView.findViewById(R.id.tvTutorMessage);
    }
}

/*
 * Base RecyclerView holder. It reads the chat font size once, when the holder is constructed, and
 * also declares a click callback for holders.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.controller.BotController;

public class ScaledViewHolder extends RecyclerView.ViewHolder {

    protected float                        textScale = BotController.getInstance().getChatFontSize();

    ScaledViewHolder(View itemView) {
        super(itemView);
    }

    public interface ItemClickListener {
        void onItemClick(View view, ScaledViewHolder vh, int id);
    }

}

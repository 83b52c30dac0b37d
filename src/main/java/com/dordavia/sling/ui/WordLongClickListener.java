/*
 * Starts a word lookup on a long press of a bubble's text. It posts a WordSelectionRunnable and
 * returns false, so the default long-press handling still runs and makes the selection that the
 * runnable reads afterwards.
 */
package com.dordavia.sling.ui;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.dordavia.sling.ui.utils.views.TextView;

class WordLongClickListener implements View.OnLongClickListener {
    final ScrBotChatConversation conversation;
    final TextView textView;
    final PopupMenu menu;
    final String selectedText;

    WordLongClickListener(ScrBotChatConversation convo, TextView textView, PopupMenu menu, String selectedText) {
        this.conversation = convo;
        this.textView = textView;
        this.menu = menu;
        this.selectedText = selectedText;
    }

    @Override
    public boolean onLongClick(View v) {
        new Handler().post(new WordSelectionRunnable(this));
        return false;
    }
}

package com.dordavia.sling.ui.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dordavia.sling.ui.ChatConversationFragment;

/**
 * On the tutor's chat list, a fling up closes the menu drawer and a fling down opens it. The list
 * still gets every touch, so it scrolls as usual.
 */
public class ChatGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final ChatConversationFragment fragment;

    public ChatGestureListener(ChatConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityY) > Math.abs(velocityX)) {
            fragment.onMenuAction(velocityY < 0 ? 1 : 2);
        }
        return false;
    }
}

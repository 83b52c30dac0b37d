/*
 * Posts a LoadedBubblesRunnable to the conversation's UI thread, which then reads this runner's
 * conversation and list fields to show the loaded bubbles.
 */
package com.dordavia.sling.ui;

import java.util.ArrayList;

class FileLoadRunner implements Runnable {
    final ScrBotChatConversation conversation;
    final ArrayList list;

    FileLoadRunner(ScrBotChatConversation convo, ArrayList list) {
        this.conversation = convo;
        this.list = list;
    }

    @Override
    public void run() {
        conversation.runOnUiThread(new LoadedBubblesRunnable(this));
    }
}

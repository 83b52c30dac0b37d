/*
 * Runs on the conversation's UI thread and merges a list of bubbles loaded by FileLoadRunner into
 * the screen. It adjusts the list's last bubble, flags every entry as loaded from the database,
 * appends them to the conversation's bubbles, refreshes the adapter and scrolls to the bottom. The
 * shared list is cleared on every path that finishes, so the runner's list is empty afterwards.
 */
package com.dordavia.sling.ui;

import android.util.Log;

import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.types.ActivityType;
import com.dordavia.sling.types.DownloadState;
import com.dordavia.sling.types.RegistrationStatus;
import com.dordavia.sling.model.BotChatConversation;

import java.io.File;
import java.util.ArrayList;

import core.framework.common.logging.Logger;

class LoadedBubblesRunnable implements Runnable {
    final FileLoadRunner loader;

    LoadedBubblesRunnable(FileLoadRunner runner) {
        this.loader = runner;
    }

    @Override
    public void run() {

        loader.conversation.setLoading(true);

        // Inspect the last bubble in the list
        BotChatConversation bubble = (BotChatConversation) loader.list.get(loader.list.size() - 1);
        if (bubble != null) {

            // When the session has ended, the ended-session bubble is appended and becomes the
            // last entry, so it alone keeps its own state in the loop below.
            if (BotController.getInstance().isBotEnded()) {
                BotChatConversation endedBubble = BotController.getInstance().buildSessionEndedBubble(0);
                loader.list.add(endedBubble);
            } else if (bubble.isOfBot()) {
                // if it ends with a bot bubble, replace it with the one looked up again
                loader.list.remove(loader.list.size() - 1);
                BotChatConversation knownBubble = BotController.getInstance().findKnownBubble(bubble.getId(), bubble.getFileId(), bubble.isOfBot());
                // A failed lookup aborts the whole load: nothing is added to the conversation and
                // the error handler runs instead.
                if (knownBubble == null) {
                    loader.list.clear();
                    loader.conversation.handleLoadError();
                    Logger.log(Log.INFO, "ScrBotChatConversation", "mFileLoaderRunnable: error getting last bubble");
                    return;
                } else {
                    knownBubble.setBubbleState(RegistrationStatus.unregistered);
                    loader.list.add(knownBubble);
                }

            } else {
                // For a non-bot audio bubble, an existing local file at its media URL means no
                // download is needed.
                if (bubble.getResponseType() == ActivityType.Audio) {
                    File file = new File(bubble.getMediaUrl());
                    if (file.exists()) {
                        bubble.setMediaDownloadState(DownloadState.COMPLETED);
                    }
                }
            }

            for (int j = 0; j < loader.list.size(); j++) {
                ((BotChatConversation) loader.list.get(j)).setLoadedFromDB(true);
                // Every bubble except the last is set registered, while the last keeps its state,
                // such as unregistered for a replaced bot bubble. With three entries, indices 0
                // and 1 become registered and index 2 is left alone.
                if (j < loader.list.size() - 1)
                    ((BotChatConversation) loader.list.get(j)).setBubbleState(RegistrationStatus.registered);
            }

            loader.conversation.bubbles.addAll(loader.list);
            loader.conversation.adapter.refresh();
            Logger.log(Log.DEBUG, "ScrBotChatConversation", "---- CALLING from file Loader: " + bubble.getText());


            loader.list.clear();
            loader.conversation.scrollToBottom();

        } else {
            loader.list.clear();
            loader.conversation.handleLoadError();
        }
    }
}

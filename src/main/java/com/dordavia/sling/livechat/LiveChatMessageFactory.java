/*
 * Builds outgoing live chat messages as LiveChatConversation objects and, on request, hands them
 * straight to LiveChatController for sending. Both public builders first run initConversation,
 * which stamps the shared default values and the creation time and, for non-learners, attaches
 * badges based on SubscriptionController's paid state. Each builder then fills the text or media
 * fields and can dispatch the result. The class is a stateless singleton reached through
 * getInstance.
 */
package com.dordavia.sling.livechat;

import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.model.livechat.LiveChatConversation;

import java.util.ArrayList;
import java.util.List;

public class LiveChatMessageFactory {

    private static final LiveChatMessageFactory INSTANCE = new LiveChatMessageFactory();

    private LiveChatMessageFactory() {
    }

    public static LiveChatMessageFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Learner conversations get no badge list at all. A non-learner always gets a list: it is
     * empty for an unpaid user and holds 1 for a paid one.
     */
    private void applyBadges(boolean isLearner, LiveChatConversation conversation) {
        if (!isLearner) {
            final List<Integer> badges = new ArrayList<>();
            if (SubscriptionController.getInstance().isPaidUser())
                badges.add(1);
            conversation.setBadges(badges);
        }
    }

    private void initConversation(boolean isLearner, LiveChatConversation conversation) {
        conversation.setChatFrom(2);
        conversation.setCorrectIncorrectStatus(3);
        conversation.setCreationTS(System.currentTimeMillis());
        applyBadges(isLearner, conversation);
    }

    public LiveChatConversation createMediaConversation(boolean isLearner, final String filePath, final long duration, final String type, final int mediaCode, final boolean sendToFirebase) {
        final LiveChatConversation conversation = new LiveChatConversation();
        initConversation(isLearner, conversation);
        conversation.setText(type);
        conversation.setType(mediaCode);
        conversation.setMediaPath(filePath);
        // A duration of -1 means none, so the field keeps its default.
        if (duration != -1)
            conversation.setDuration(duration);
        conversation.setMediaStatus(2);
        // Every field is set before the hand-off, so the controller receives the finished
        // conversation; the caller gets the same object whether or not it was sent.
        if (sendToFirebase) {
            LiveChatController.getInstance().uploadMediaMessage(isLearner, conversation);
        }
        return conversation;
    }

    public LiveChatConversation createTextConversation(boolean isLearner, final String text, final boolean sendToFirebase) {
        final LiveChatConversation conversation = new LiveChatConversation();
        initConversation(isLearner, conversation);
        conversation.setText(text);
        conversation.setType(1);
        if (sendToFirebase) {
            LiveChatController.getInstance().sendMessage(isLearner, conversation);
        }
        return conversation;
    }

    public void setActionToken(final LiveChatConversation conversation, final boolean tokenUsed) {
        conversation.setActnTkn(tokenUsed);
    }
}

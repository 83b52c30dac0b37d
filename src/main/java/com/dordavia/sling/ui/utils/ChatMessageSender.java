package com.dordavia.sling.ui.utils;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.model.ConversationUpdateAction;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.StringUtils;

/**
 * Builds the tutor-chat messages and commands of a session and hands them to ChatController,
 * which stores and sends them. The ids are the session's student and tutor ids, the own one first.
 */
public class ChatMessageSender {

    private static final ChatMessageSender instance = new ChatMessageSender();

    private ChatMessageSender() {
    }

    public static ChatMessageSender getInstance() {
        return instance;
    }

    /**
     * The id of this side of the session: the student's for a learner, the tutor's for a tutor.
     */
    public static String getFromId(Session session) {
        return UtterApp.isStandardUser ? session.getStudentId() : session.getTutorId();
    }

    public static String getToId(Session session) {
        return UtterApp.isStandardUser ? session.getTutorId() : session.getStudentId();
    }

    public ChatConversationAction createAction(long sessionId, int action, String fromId, String toId) {
        ChatConversationAction command = new ChatConversationAction();
        command.setSessionId(sessionId);
        command.setAction(action);
        command.setFromId(fromId);
        command.setToId(toId);
        command.setTimestamp(System.currentTimeMillis());
        return command;
    }

    public void sendAction(long sessionId, int action, String fromId, String toId) {
        ChatController.getInstance().sendCommand(createAction(sessionId, action, fromId, toId));
    }

    public void sendTextMessage(long sessionId, String text, boolean silent, String fromId, String toId) {
        ChatController.getInstance().saveAndSend(newMessage(sessionId, ChatConversation.TEXT_MESSAGE, text, fromId, toId), silent);
    }

    /**
     * A localOnly feedback is stored and shown but not sent to the peer.
     */
    public void sendFeedbackMessage(long sessionId, String text, boolean silent, boolean localOnly, String fromId, String toId) {
        ChatConversation conversation = newMessage(sessionId, ChatConversation.FEEDBACK_MESSAGE, text, fromId, toId);
        if (localOnly) {
            conversation.setMsgId(ChatConversationManager.getInstance().insertConversation(conversation, silent));
            EventLogger.notifyEvent(8, 25, null);
        } else {
            ChatController.getInstance().saveAndSend(conversation, silent);
        }
    }

    /**
     * type is 2 for audio, 3 for an image and 4 for a video; the caption may be null. The file is
     * uploaded first and the message follows once the upload is done.
     */
    public void sendMediaMessage(long sessionId, String mediaPath, String caption, int type, String fromId, String toId) {
        ChatConversation conversation = newMessage(sessionId, type, caption, fromId, toId);
        conversation.setMediaPath(mediaPath);
        conversation.setMediaStatus(ChatConversation.MEDIA_IN_PROGRESS);
        ChatController.getInstance().saveAndSend(conversation, true);
    }

    /**
     * newText holds the correction after the wrong word, so the words stored after it move by the
     * added length.
     */
    public void sendCorrection(ChatConversation conversation, String newText, Conversation.Word word, String fromId, String toId) {
        int offset = newText.length() - (conversation.getText() == null ? 0 : conversation.getText().length());
        conversation.setText(newText);
        conversation.setUpdateAction(new ConversationUpdateAction(ChatConversation.ACTION_STRIKETHROUGH, word), offset);
        sendUpdate(conversation, fromId, toId);
    }

    public void sendTranslation(ChatConversation conversation, String text, Conversation.Translation translation, String fromId, String toId) {
        conversation.setText(text);
        conversation.setUpdateAction(new ConversationUpdateAction(ChatConversation.ACTION_DICTIONARY, translation), 0);
        sendUpdate(conversation, fromId, toId);
    }

    /**
     * The message keeps its id, so the peer updates its copy instead of adding one.
     */
    private void sendUpdate(ChatConversation conversation, String fromId, String toId) {
        conversation.setFromId(fromId);
        conversation.setToId(toId);
        ChatController.getInstance().saveAndSend(conversation, false);
        EventLogger.notifyEvent(8, 26, null);
    }

    private ChatConversation newMessage(long sessionId, int type, String text, String fromId, String toId) {
        ChatConversation conversation = new ChatConversation();
        conversation.setSessionId(sessionId);
        conversation.setMsgId(StringUtils.generateUniqueId());
        conversation.setTimestamp(System.currentTimeMillis());
        conversation.setChatFrom(UtterApp.isStandardUser ? ChatConversation.CHAT_FROM_STUDENT : ChatConversation.CHAT_FROM_TUTOR);
        conversation.setFromId(fromId);
        conversation.setToId(toId);
        conversation.setType(type);
        conversation.setText(text);
        conversation.setCorrectIncorrectStatus(ChatConversation.NEUTRAL);
        return conversation;
    }
}

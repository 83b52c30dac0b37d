package com.dordavia.sling.util;

/**
 * One S3 upload or download of a chat message's media, kept until the transfer ends: where it was
 * started from, which chat and message it belongs to, and the remote (upload) or local (download)
 * path.
 */
public class TransferTask {
    private int source;
    private boolean isLiveChat;
    private String messageId;
    private String chatId;
    private String resourcePath;

    public TransferTask(int source, boolean isLiveChat, String messageId, String chatId, String resourcePath) {
        this.source = source;
        this.isLiveChat = isLiveChat;
        this.messageId = messageId;
        this.chatId = chatId;
        this.resourcePath = resourcePath;
    }

    public int getSource() {
        return source;
    }

    public boolean isLiveChat() {
        return isLiveChat;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}

package com.dordavia.sling.api;

/**
 * A chat event passed to the peer on channel 3: the message id, its type (1 = message, 2 = media
 * path, 3 = command, 4 = uploaded media) and the message or command as a JSON string.
 */
public class TypingStatusEvent {
    private long msgId;
    private int type;
    private String payload;

    public TypingStatusEvent(long msgId, int type, String payload) {
        this.msgId = msgId;
        this.type = type;
        this.payload = payload;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}

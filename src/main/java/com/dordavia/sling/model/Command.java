/*
 * Carries one session-control message between JSON text and a plain object. fromJsonString parses
 * an incoming string into a Command, and toJsonString writes one back out, both using the keys
 * msg_id, action, session_id and timestamp. The id field travels in neither direction and is only
 * set and read through its accessors.
 */
package com.dordavia.sling.model;

import org.json.JSONObject;

public class Command {
    /**
     * These are the codes for the action field, one per constant from 1 to 7. A missing action key
     * parses as 0, which matches none of them.
     */
    public static final int ACTION_INPUT_DISABLED = 7;
    public static final int ACTION_INPUT_ENABLED = 6;
    public static final int ACTION_RATING_FOR_STUDENT = 5;
    public static final int ACTION_RATING_FOR_TUTOR = 4;
    public static final int ACTION_SESSION_END = 3;
    public static final int ACTION_SESSION_START = 1;
    public static final int ACTION_SESSION_START_ACK = 2;
    private int action;
    private long id;
    private long msgId;
    private long sessionId;
    private long timestamp;

    public static Command fromJsonString(String jsonString) {
        try {
            // Malformed JSON throws here and the catch returns null, so callers must null-check.
            // An absent key instead becomes 0 through optLong or optInt.
            JSONObject jsonObject = new JSONObject(jsonString);
            Command cmd = new Command();
            cmd.msgId = jsonObject.optLong("msg_id");
            cmd.action = jsonObject.optInt("action");
            cmd.sessionId = jsonObject.optLong("session_id");
            cmd.timestamp = jsonObject.optLong("timestamp");
            return cmd;
        } catch (Exception e) {
            return null;
        }
    }

    public int getAction() {
        return this.action;
    }

    public long getId() {
        return this.id;
    }

    public long getMsgId() {
        return this.msgId;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String toJsonString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg_id", this.msgId);
            jsonObject.put("action", this.action);
            jsonObject.put("session_id", this.sessionId);
            jsonObject.put("timestamp", this.timestamp);
            return jsonObject.toString();
        } catch (Exception e) {
            return null;
        }
    }
}

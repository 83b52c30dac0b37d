/*
 * Holds one chat control event: a session id, an int action code, a timestamp, a message id, a
 * word and generic string and long extras, plus sender and recipient ids. It converts to and from
 * an org.json string. Both directions use the same keys except _id, which is written but not read
 * back, so a round trip leaves the id at 0. Each conversion logs and returns null if org.json
 * throws.
 */
package com.dordavia.sling.model;

import android.util.Log;

import core.framework.common.logging.Logger;

import org.json.JSONObject;

public class ChatConversationAction {

    private static final String TAG = "ChatConversationAction";

    /**
     * Action codes stored in mAction; the numbering skips some values, and setAction and
     * fromJsonString accept any int without checking it against this list.
     */
    public static final int ACTION_SESSION_START = 1;
    public static final int ACTION_SESSION_START_ACK = 2;
    public static final int ACTION_SESSION_END = 3;
    public static final int ACTION_KEYBOARD_ENABLED = 6;
    public static final int ACTION_KEYBOARD_DISABLED =7;
    public static final int ACTION_MIC_ENABLED = 8;
    public static final int ACTION_MIC_DISABLED =9;
    public static final int ACTION_CAMERA_ENABLED = 10;
    public static final int ACTION_CAMERA_DISABLED =11;
    public static final int ACTION_TYPING_STARTED =20;
    public static final int ACTION_TYPING_STOPPED =21;
    public static final int ACTION_CHAT_SESSION_REJECTED = 22;
    public static final int ACTION_AUDIO_REC_STARTED = 23;
    public static final int ACTION_AUDIO_REC_STOPPED = 24;
    public static final int ACTION_SESSION_CANCELLED = 25;
    public static final int ACTION_SESSION_EXTENDED = 26;
    public static final int ACTION_FEEDBACK_STARTED = 27;
    public static final int ACTION_FEEDBACK_ADDED = 28;
    public static final int ACTION_FEEDBACK_ALERT = 29;


    private long mSessionId;
    private int mAction;
    private long mTimestamp;
    private long mMsgId;
    private String mWrongWord;
    /**
     * Generic payload fields, carried under the JSON keys stringExtra and longExtra.
     */
    private String mStringExtra;
    private long mLongExtra;
    /**
     * Written as _id by toJsonString but never restored by fromJsonString.
     */
    private int mId;
    private String fromId;
    private String toId;

    public ChatConversationAction() {
    }

    public int getAction() {
        return mAction;
    }

    public String getFromId() {
        return fromId;
    }

    public int getId() {
        return mId;
    }

    public long getLongExtra() {
        return mLongExtra;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public String getStringExtra() {
        return mStringExtra;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getToId() {
        return toId;
    }

    public String getWrongWord() {
        return mWrongWord;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setLongExtra(long longExtra) {
        mLongExtra = longExtra;
    }

    public void setMsgId(long msgId) {
        mMsgId = msgId;
    }

    public void setSessionId(long sessionId) {
        mSessionId = sessionId;
    }

    public void setStringExtra(String stringExtra) {
        mStringExtra = stringExtra;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public void setWrongWord(String wrongWord) {
        mWrongWord = wrongWord;
    }

    /**
     * Puts every field into a new JSONObject. A null string is passed to put, which removes that
     * key, so the key is absent from the output.
     */
    public String toJsonString() {
        try {

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("_id", mId);
            jsonObj.put("session_id", mSessionId);
            jsonObj.put("action", mAction);
            jsonObj.put("msg_id", mMsgId);
            jsonObj.put("timestamp", mTimestamp);
            jsonObj.put("wrongWord", mWrongWord);
            jsonObj.put("stringExtra", mStringExtra);
            jsonObj.put("longExtra", mLongExtra);
            jsonObj.put("fromId", fromId);
            jsonObj.put("toId", toId);

            return jsonObj.toString();

        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "Exception in toJsonString : " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads every key that toJsonString writes except _id. Absent keys yield 0 for numbers and an
     * empty string for strings, so a null string written out comes back as an empty string, not as
     * null.
     */
    public static ChatConversationAction fromJsonString(String jsonString) {

        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            ChatConversationAction conversationAction = new ChatConversationAction();
            conversationAction.mSessionId = jsonObj.optLong("session_id");
            conversationAction.mAction = jsonObj.optInt("action");
            conversationAction.mTimestamp = jsonObj.optLong("timestamp");
            conversationAction.mMsgId = jsonObj.optLong("msg_id");
            conversationAction.mWrongWord = jsonObj.optString("wrongWord");
            conversationAction.mStringExtra = jsonObj.optString("stringExtra");
            conversationAction.mLongExtra = jsonObj.optLong("longExtra");
            conversationAction.fromId = jsonObj.optString("fromId");
            conversationAction.toId = jsonObj.optString("toId");

            return conversationAction;
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "Exception in fromJsonString : " + e.getMessage());
            return null;
        }
    }
}

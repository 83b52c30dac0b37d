/*
 * Holds one chat message: ids, sender and recipient, type, text, media details and a correctness
 * status. It also keeps updateActionString, a JSON-serialized Conversation listing struck-through
 * words and dictionary translations. setUpdateAction parses that string, merges one new word or
 * translation into it and writes it back, while getUpdatedConversation parses it for readers.
 * fromJsonString and toJsonString convert to and from an org.json string whose chat_text is
 * Base64-encoded, and they cover only some of the fields. The int code constants are stored in
 * plain int fields, and this class never checks values against them.
 */
package com.dordavia.sling.model;

import android.util.Base64;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatConversation {

    private static final String TAG = "ChatConversation";
    /**
     * Delivery-state codes; status is a plain int that accepts any value.
     */
    public static final int MESSAGE_NOT_SENT = 0;
    public static final int MESSAGE_SENT = 1;
    public static final int MESSAGE_SCHEDULED = 2;
    public static final int MESSAGE_DELIVERED = 3;

    /**
     * Message-kind codes; type accepts any int, because nothing in this class compares it with
     * these.
     */
    public static final int BOT_TEXT_MESSAGE = 7;
    public static final int TEXT_MESSAGE = 1;
    public static final int AUDIO_MESSAGE = 2;
    public static final int IMAGE_TEXT_MESSAGE = 3;
    public static final int VIDEO_TEXT_MESSAGE = 4;
    public static final int COMMAND_MESSAGE = 5;
    public static final int FEEDBACK_MESSAGE = 6;
    public static final int DICTIONARY_REFERRED = 6;
    public static final int RATING_MESSAGE = 8;
    public static final int GIF_MESSAGE = 9;
    public static final int MESSAGE_TYPE_COUNT = 6;

    /**
     * Sender-side codes for chatFrom, kept apart from fromId and toId, which hold identifiers as
     * strings.
     */
    public static final int CHAT_FROM_TUTOR = 1;
    public static final int CHAT_FROM_STUDENT = 2;

    public static final String FEEDBACK_MESSAGE_SEPARATOR = "<fb>";
    /**
     * Codes for mediaStatus, stored as a plain int.
     */
    public static final int MEDIA_FAILED = 0;
    public static final int MEDIA_IN_PROGRESS = 1;
    public static final int MEDIA_DELIVERED = 2;

    public static final String KEY_START_INDEX = "startIndex";
    public static final String KEY_END_INDEX = "endIndex";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ACTION = "action";
    /**
     * setUpdateAction compares these names with ConversationUpdateAction.getAction(). A match on
     * the first appends the value as a Word to the sentence's words, and a match on the second
     * appends it as a Translation to its translations.
     */
    public static final String ACTION_STRIKETHROUGH = "STRIKETHROUGH";
    public static final String ACTION_DICTIONARY = "DICTIONARY";

    private long id;
    private long sessionId;
    private long timestamp;
    private long msgId;
    private int chatFrom;
    private String fromId;
    private String toId;
    private int type;
    private String text;
    private String mediaPath;
    /**
     * JSON of a Conversation whose sentence holds struck-through words and translations. Null or
     * empty means no updates yet, and setUpdateAction rewrites the whole string on every
     * successful merge.
     */
    private String updateActionString;
    private long mediaResourceId;
    private String mediaResourcePath;
    private int status;
    private int mediaStatus;
    private int updateType;
    private int correctIncorrectStatus;

    /**
     * Codes for correctIncorrectStatus, which is stored and serialized as a plain int.
     */
    public static final int CORRECT = 1;
    public static final int INCORRECT = 2;
    public static final int NEUTRAL = 3;
    public static final int PRAISED = 4;
    public static final int NEUTRAL_UPDATED = 5;

    /**
     * Codes for updateType; a fresh instance starts at 0, not at UPDATE_NONE, until setUpdateType
     * is called.
     */
    public static final int UPDATE_NONE = -1;
    public static final int UPDATE_STRIKETHROUGH = 1;
    public static final int UPDATE_UNDERLINE = 2;


    /**
     * Leaves every field at its default; fromJsonString starts from this and fills the fields it
     * reads.
     */
    public ChatConversation() {

    }

    /**
     * Sets every field except updateType, which stays 0; sessionId is the second argument, even
     * though it is assigned after toId.
     */
    public ChatConversation(long id, long sessionId, long timestamp, long msgId, int chatFrom, String fromId, String toId, int type, int correctIncorrectStatus, String updateActionString, String text, String mediaPath, long mediaResourceId, String mediaResourcePath, int status, int mediaStatus) {

        this.id = id;
        this.timestamp = timestamp;
        this.msgId = msgId;
        this.chatFrom = chatFrom;
        this.fromId = fromId;
        this.toId = toId;
        this.type = type;
        this.correctIncorrectStatus = correctIncorrectStatus;
        this.text = text;
        this.mediaPath = mediaPath;
        this.updateActionString = updateActionString;
        this.sessionId = sessionId;
        this.mediaResourceId = mediaResourceId;
        this.mediaResourcePath = mediaResourcePath;
        this.status = status;
        this.mediaStatus = mediaStatus;
    }

    public int getChatFrom() {
        return chatFrom;
    }

    public int getCorrectIncorrectStatus() {
        return correctIncorrectStatus;
    }

    public String getFromId() {
        return fromId;
    }

    public long getId() {
        return id;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public long getMediaResourceId() {
        return mediaResourceId;
    }

    public String getMediaResourcePath() {
        return mediaResourcePath;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToId() {
        return toId;
    }

    public int getType() {
        return type;
    }

    public String getUpdateActionString() {
        return updateActionString;
    }

    public int getUpdateType() {
        return updateType;
    }

    /**
     * Returns null without parsing when updateActionString is null or empty; otherwise JsonUtils
     * parses it anew on each call.
     */
    public Conversation getUpdatedConversation() {
        if (StringUtils.isEmpty(updateActionString)) {
            return null;
        }
        return JsonUtils.fromJson(updateActionString, Conversation.class);
    }

    public void setChatFrom(int chatFrom) {
        this.chatFrom = chatFrom;
    }

    public void setCorrectIncorrectStatus(int correctIncorrectStatus) {
        this.correctIncorrectStatus = correctIncorrectStatus;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setMediaResourceId(long mediaResourceId) {
        this.mediaResourceId = mediaResourceId;
    }

    public void setMediaResourcePath(String mediaResourcePath) {
        this.mediaResourcePath = mediaResourcePath;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Merges one update into updateActionString. With a stored string, it parses the Conversation,
     * adds updateAction's value to the sentence and re-serializes it; with none, it builds a new
     * Conversation holding only that value. offset is how far existing selections after the new
     * word move. Only JsonSyntaxException is caught and logged, which leaves the stored string
     * unchanged. A value whose class does not match the action throws ClassCastException to the
     * caller.
     */
    public void setUpdateAction(ConversationUpdateAction updateAction, int offset) {
        try {
            if (!StringUtils.isEmpty(updateActionString)) {
                Conversation conversation = JsonUtils.fromJson(updateActionString, Conversation.class);
                // A null conversation or sentence leaves the stored string untouched.
                if (conversation != null) {
                    Conversation.Sentence sentence = conversation.getSentence();
                    if (sentence != null) {
                        if (ACTION_STRIKETHROUGH.equals(updateAction.getAction())) {
                            Conversation.Word newWord = (Conversation.Word) updateAction.getValue();
                            if (sentence.getWords() != null) {
                                // Shift the selections of words placed after the new word
                                for (Conversation.Word word : sentence.getWords()) {
                                    // Words that lack either selection are skipped and never
                                    // shifted.
                                    if (word.getCorrection() != null && word.getCorrection().getCorrect() != null && word.getCorrection().getInCorrect() != null) {
                                        SelectedTextIndices correctSelection = word.getCorrection().getCorrect();
                                        SelectedTextIndices inCorrectSelection = word.getCorrection().getInCorrect();
                                        // newWord must carry a correction with an incorrect
                                        // selection, or this line throws NullPointerException.
                                        SelectedTextIndices newWordSelection = newWord.getCorrection().getInCorrect();
                                        // The test is strictly greater, so a word starting at the
                                        // same index as the new word does not move. Example: the
                                        // new word starts at 5 and offset is 3; an existing word
                                        // with incorrect 10..14 and correct 20..24 becomes 13..17
                                        // and 23..27, while a word at 2..4 stays put.
                                        if (inCorrectSelection.getStartIndex() > newWordSelection.getStartIndex()) {
                                            inCorrectSelection.setStartIndex(inCorrectSelection.getStartIndex() + offset);
                                            inCorrectSelection.setEndIndex(inCorrectSelection.getEndIndex() + offset);

                                            // The correct selection moves by the same offset,
                                            // decided only by where the incorrect selection
                                            // starts.
                                            correctSelection.setStartIndex(correctSelection.getStartIndex() + offset);
                                            correctSelection.setEndIndex(correctSelection.getEndIndex() + offset);
                                        }
                                    }
                                }
                                // The word is appended after the loop, so its own indices are
                                // never shifted; if words is null, the new word is dropped.
                                sentence.getWords().add(newWord);
                            }
                        }

                        // This is a separate if, not an else, so both checks run; one action
                        // string can still match only one name.
                        if (ACTION_DICTIONARY.equals(updateAction.getAction())) {
                            Conversation.Translation translation = (Conversation.Translation) updateAction.getValue();
                            // A null translation list drops the translation instead of creating a
                            // new list.
                            if (sentence.getTranslation() != null) {
                                sentence.getTranslation().add(translation);
                            }
                        }
                        // The string is re-serialized whenever a sentence exists, even if the
                        // action matched neither name.
                        updateActionString = JsonUtils.toJson(conversation);
                    }
                }
            } else {
                // With no stored updates, start a Conversation whose word and translation lists
                // are empty rather than null, so later merges can append to them.
                Conversation conversation = new Conversation();
                Conversation.Sentence sentence = new Conversation.Sentence();
                ArrayList<Conversation.Word> words = new ArrayList<>();
                ArrayList<Conversation.Translation> translations = new ArrayList<>();
                if (ACTION_DICTIONARY.equals(updateAction.getAction())) {
                    translations.add((Conversation.Translation) updateAction.getValue());
                } else if (ACTION_STRIKETHROUGH.equals(updateAction.getAction())) {
                    words.add((Conversation.Word) updateAction.getValue());
                }
                // An action matching neither name still stores a sentence with two empty lists.
                sentence.setWords(words);
                sentence.setTranslation(translations);

                conversation.setSentence(sentence);
                updateActionString = JsonUtils.toJson(conversation);
            }
        } catch (JsonSyntaxException e) {
            Logger.log(Log.ERROR, getClass().getSimpleName(), "setUpdateAction(): Exception: " + e.getMessage());
        }
    }


    public void setUpdateActionString(String updateActionString) {
        this.updateActionString = updateActionString;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    /**
     * Rebuilds a message from the format that toJsonString writes. Missing keys fall back to the
     * org.json opt defaults: 0 for numbers and an empty string for strings. id, mediaPath, status,
     * mediaStatus and updateType are not read, so they keep their defaults. Any exception, such as
     * invalid JSON or chat_text that is not valid Base64, is logged and returns null.
     */
    public static ChatConversation fromJsonString(String jsonString) {

        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            ChatConversation chatConversation = new ChatConversation();

            chatConversation.sessionId = jsonObj.optLong("session_id");
            chatConversation.timestamp = jsonObj.optLong("timestamp");
            chatConversation.msgId = jsonObj.optLong("msg_id");
            chatConversation.chatFrom = jsonObj.optInt("chatFrom");
            chatConversation.fromId = jsonObj.optString("fromId");
            chatConversation.toId = jsonObj.optString("toId");
            chatConversation.type = jsonObj.optInt("type");
            chatConversation.correctIncorrectStatus = jsonObj.optInt("correctIncorrectStatus");
            chatConversation.text = jsonObj.optString("chat_text");
            if (chatConversation.text != null) {
                // Decodes chat_text from Base64 and builds the string with the platform default
                // charset, matching getBytes() in toJsonString.
                byte[] data = Base64.decode(chatConversation.text, Base64.DEFAULT);
                chatConversation.text = new String(data);
            }
            chatConversation.updateActionString = jsonObj.optString("updateActionString");
            chatConversation.mediaResourceId = jsonObj.optLong("mediaResourceId");
            chatConversation.mediaResourcePath = jsonObj.optString("mediaResourcePath");

            return chatConversation;
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "Exception in fromJsonString : " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the keys that fromJsonString reads; id, mediaPath, status, mediaStatus and updateType
     * are left out. If building the object throws, it logs and returns null.
     */
    public String toJsonString() {
        try {

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("session_id", sessionId);
            jsonObj.put("timestamp", timestamp);
            jsonObj.put("msg_id", msgId);
            jsonObj.put("chatFrom", chatFrom);
            jsonObj.put("fromId", fromId);
            jsonObj.put("toId", toId);
            jsonObj.put("type", type);
            jsonObj.put("correctIncorrectStatus", correctIncorrectStatus);
            // DEFAULT flags insert line breaks into long output, and Base64.decode accepts them. A
            // null text passes null to put, which removes the key, so fromJsonString then reads an
            // empty string.
            jsonObj.put("chat_text", (text != null) ? Base64.encodeToString(text.getBytes(), Base64.DEFAULT): null);
            jsonObj.put("updateActionString", updateActionString);
            jsonObj.put("mediaResourceId", mediaResourceId);
            jsonObj.put("mediaResourcePath", mediaResourcePath);

            return jsonObj.toString();

        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "Exception in toJsonString : " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies every field except id, status, mediaStatus and updateType, which stay 0; String
     * references are shared rather than duplicated.
     */
    public ChatConversation(ChatConversation chatConversation) {
        this.sessionId = chatConversation.getSessionId();
        this.timestamp = chatConversation.getTimestamp();
        this.msgId = chatConversation.getMsgId();
        this.chatFrom = chatConversation.getChatFrom();
        this.fromId = chatConversation.getFromId();
        this.toId = chatConversation.getToId();
        this.type = chatConversation.getType();
        this.correctIncorrectStatus = chatConversation.getCorrectIncorrectStatus();
        this.text = chatConversation.getText();
        this.mediaPath = chatConversation.mediaPath;
        this.updateActionString = chatConversation.updateActionString;
        this.mediaResourceId = chatConversation.getMediaResourceId();
        this.mediaResourcePath = chatConversation.getMediaResourcePath();
    }
}

/*
 * Persists the chat bubbles of a bot session in the bot_chat_conversation table, keyed by
 * sessionId, through the db handle inherited from BaseDao. saveConversation turns one model item
 * into a row, getConversations reads every row of a session back into model objects, and
 * deleteScriptConversations removes all rows belonging to the session a script carries.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

import core.framework.common.logging.Logger;

public class BotChatConversationData extends BaseDao {

    /**
     * Log tag for the debug line written each time an item is stored.
     */
    private static String TAG = "BotChatConversationData";

    public void deleteScriptConversations(UserBotScript userBotScript) {
        // A null script is ignored, so nothing is deleted.
        if (userBotScript == null) return;
        db.delete("bot_chat_conversation", "sessionId=?", new String[]{String.valueOf(userBotScript.getSessionId())});
    }

    public ArrayList<BotChatConversation> getConversations(long sessionId) {
        // Distinct query with no column list, so every column is read and each row is handed whole
        // to the BotChatConversation cursor constructor; no order-by is given, so rows come back
        // in whatever order the database returns them.
        Cursor cursor = db.query(true, "bot_chat_conversation", null,
                "sessionId=?", new String[]{String.valueOf(sessionId)}, null, null, null, null);
        // The result is an empty list, never null, when the session has no rows or the cursor is
        // null.
        ArrayList<BotChatConversation> list = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new BotChatConversation(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    public void saveConversation(long sessionId, BotChatConversation conversationItem) {

        // Items whose fileId StringUtils.isEmpty reports as empty are never stored.
        if(StringUtils.isEmpty(conversationItem.getFileId())) {
            return;
        } else {
            Logger.log(Log.DEBUG, TAG, "------ ADDED IN DB " + conversationItem.toString());
        }
        ContentValues values = new ContentValues();
        // Model getters map onto column names that differ in places: getFrom goes to bubbleFrom
        // and getNextId to nextBubbleId.
        values.put("id", conversationItem.getId());
        values.put("text", conversationItem.getText());
        values.put("bubbleFrom", conversationItem.getFrom());
        values.put("fileId", conversationItem.getFileId());

        values.put("sessionId", sessionId);
        values.put("timeStamp", conversationItem.getTimeStamp());
        // responseType and answerType are stored as enum ordinals, so reordering those enum
        // constants changes the meaning of stored rows. responseType is dereferenced directly, so
        // the item must carry one. A null answerType stores 0, the same value as its first
        // constant.
        values.put("responseType", conversationItem.getResponseType().ordinal());
        values.put("score", conversationItem.getScore());
        values.put("mediaUrl", conversationItem.getMediaUrl());
        values.put("nextBubbleId", conversationItem.getNextId());
        values.put("nextFileName", conversationItem.getNextFileName());
        values.put("answerType", conversationItem.getAnswerType() != null ? conversationItem.getAnswerType().ordinal() : 0);
        // Booleans are stored as 1 or 0.
        values.put("isEntryPointForNewBot", conversationItem.isEntryPointForNewBot() ? 1 : 0);
        values.put("isEntryPointForNewTest", conversationItem.isEntryPointForNewTest() ? 1 : 0);

        // When the download state or the tag is null, that column is left out of the insert
        // instead of being written as null.
        if (conversationItem.getMediaDownloadState() != null) {
            values.put("audioDownloadState", conversationItem.getMediaDownloadState().ordinal());
        }
        if (conversationItem.getTag() != null) {
            values.put("tag", conversationItem.getTag());
        }
        values.put("thumbnail", conversationItem.getThumbnail());
        values.put("youtubeID", conversationItem.getYoutubeID());

        db.insert("bot_chat_conversation", null, values);
        values.clear();
    }

}

/*
 * Writes chat conversation actions to the "chat_conversation_action" table, one row per call.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.model.ChatConversationAction;

public class ChatActionDao extends BaseDao {

    public long insertAction(ChatConversationAction action, boolean isStandard){

        ContentValues cv = new ContentValues();
        cv.put("session_id", action.getSessionId());
        cv.put("action", action.getAction());
        cv.put("timestamp", action.getTimestamp());
        cv.put("wrongWord", action.getWrongWord());
        cv.put("stringExtra", action.getStringExtra());
        cv.put("longExtra", action.getLongExtra());
        // entryFrom is taken from the app-wide UtterApp.isStandardUser flag as it stands at the
        // time of the call.
        cv.put("entryFrom", UtterApp.isStandardUser);
        cv.put("fromId", action.getFromId());
        cv.put("toId", action.getToId());

        // replace inserts the row or, if it clashes with an existing row on a unique key, replaces
        // that row; its result is returned as is.
        return db.replace("chat_conversation_action", null, cv);
    }
}

/*
 * Writes and reads the session and chat_conversation tables through the db handle inherited from
 * BaseDao. buildConversationValues turns a ChatConversation into column values, and both
 * insertConversation and updateConversation use it. readSession and readConversation map cursor
 * rows back to model objects for the getters. isActive is written as the text "true" or "false"
 * and read back with Boolean.parseBoolean. The list getters return null rather than an empty list
 * when nothing matches.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class ChatSessionDao extends BaseDao {
  
  /**
   * _id is included only when it is positive, so a new conversation lets the table assign a row
   * id. mediaPath is left out when it is empty, so an update keeps any stored path.
   */
  private ContentValues buildConversationValues(ChatConversation conversation) {
    ContentValues values = new ContentValues();
    if (conversation.getId() > 0) {
      values.put("_id", conversation.getId());
    }
    
    values.put("session_id", conversation.getSessionId());
    values.put("timestamp", conversation.getTimestamp());
    values.put("chatFrom", conversation.getChatFrom());
    values.put("fromId", conversation.getFromId());
    values.put("toId", conversation.getToId());
    values.put("type", conversation.getType());
    values.put("updateActionString", conversation.getUpdateActionString());
    values.put("msg_id", conversation.getMsgId());
    values.put("chat_text", conversation.getText());
    
    String path = conversation.getMediaPath();
    if (!StringUtils.isEmpty(path)) {
      values.put("mediaPath", path);
    }
    
    values.put("correctIncorrectStatus",
            conversation.getCorrectIncorrectStatus());
    // entryFrom records the value of UtterApp.isStandardUser at the moment of the write, not
    // anything read from the conversation.
    values.put("entryFrom", UtterApp.isStandardUser);
    values.put("mediaResourceId", conversation.getMediaResourceId());
    values.put("mediaResourcePath", conversation.getMediaResourcePath());
    values.put("mediaStatus", conversation.getMediaStatus());
    values.put("status", conversation.getStatus());
    
    
    return values;
  }

  /**
   * The cursor must be on a full session row. isActive comes from a string column, and any value
   * other than "true", ignoring case, reads as false.
   */
  private Session readSession(Cursor cursor) {
    Session session =
        new Session(cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor
                        .getColumnIndex("session_id")),
                cursor.getString(cursor
                        .getColumnIndex("name")),
                cursor.getFloat(cursor
                        .getColumnIndex("ratingForSession")),
                cursor.getInt(cursor
                        .getColumnIndex("ratingByTutor")),
                cursor.getInt(cursor
                        .getColumnIndex("ratingByStudent")),
                cursor.getLong(cursor
                        .getColumnIndex("sessionStartTime")),
                cursor.getLong(cursor
                        .getColumnIndex("sessionEndTime")),
                cursor.getString(cursor
                        .getColumnIndex("tutor_id")), cursor
                        .getString(cursor
                                .getColumnIndex("student_id")),
                cursor.getString(cursor
                        .getColumnIndex("trendName")), cursor
                        .getString(cursor
                                .getColumnIndex("tutorName")),
                cursor.getString(cursor
                        .getColumnIndex("studentName")), Boolean
                        .parseBoolean(cursor.getString(cursor
                                .getColumnIndex("isActive"))), cursor
                        .getInt(cursor.getColumnIndex("trendId")));
    return session;
  }
  
  /**
   * Returns a newly generated msg id when generateMsgTemp is set, otherwise the msg id the
   * conversation already carried.
   */
  public long insertConversation(ChatConversation conversation, boolean generateMsgTemp) {
    ContentValues values = buildConversationValues(conversation);
    long id = db.replace("chat_conversation", null, values);
    if (generateMsgTemp) {
      ContentValues msgTempValues = new ContentValues();
      long msgTemp = StringUtils.generateUniqueId();
      msgTempValues.put("msg_id", msgTemp);
      // This update targets the row id that replace returned, so it has to run after the insert.
      db.update("chat_conversation", null,
              msgTempValues, "_id=" + id);
      return msgTemp;
    }
    return conversation.getMsgId();
  }
  
  /**
   * Like conversations, a session is written with replace, and _id is sent only when positive. The
   * return value is whatever db.replace returns.
   */
  public long insertSession(Session session) {
    ContentValues values = new ContentValues();
    
    if (session.getId() > 0) {
      values.put("_id", session.getId());
    }
    
    values.put("session_id", session.getSessionId());
    values.put("name", session.getName());
    values.put("ratingForSession", session.getRatingForSession());
    values.put("ratingByTutor", session.getRatingByTutor());
    values.put("ratingByStudent", session.getRatingByStudent());
    values.put("sessionStartTime", session.getSessionStartTime());
    values.put("sessionEndTime", session.getSessionEndTime());
    values.put("tutor_id", session.getTutorId());
    values.put("student_id", session.getStudentId());
    values.put("tutorName", session.getTutorName());
    values.put("studentName", session.getStudentName());
    values.put("trendName", session.getTrendName());
    // Stored as text so that the isActive='true' filter in deactivateSessions and parseBoolean in
    // readSession both match it.
    values.put("isActive", (session.isActive()) ? "true" : "false");
    values.put("entryFrom", UtterApp.isStandardUser);
    values.put("trendId", session.getTrendId());
    return db.replace("session", null, values);
  }
  
  /**
   * Walks every session with isActive='true', updates each one by its row id, and collects the
   * session_id of each row whose update did not return -1.
   */
  public ArrayList<Long> deactivateSessions() {
    ArrayList<Long> inactiveSessionIds = new ArrayList<Long>();
    ContentValues values = new ContentValues();
    values.put("isActive", false);

    Cursor sessionCursor =
            db.query(true, "session", new String[]{
                    "_id", "session_id"
            }, "isActive='true'", null, null,
                    null, null, null);
    if (sessionCursor != null) {
      if (sessionCursor.moveToFirst()) {
        do {
          long rowId =
                  sessionCursor.getLong(sessionCursor.getColumnIndex("_id"));
          long sessionId =
                  sessionCursor.getLong(sessionCursor
                          .getColumnIndex("session_id"));
          long result =
                  db.update("session", null,
                          values, "_id=" + rowId);
          if (result != -1) {
            inactiveSessionIds.add(sessionId);
          }
        } while (sessionCursor.moveToNext());
        sessionCursor.close();
      } else {
        sessionCursor.close();
      }
    }

    return inactiveSessionIds;
  }
  
  public boolean deleteSession(long sessionId) {
    long count = db.delete("session", 
            "session_id=?", new String[] {
      String.valueOf(sessionId)
    });
    // Only a -1 result gives false. Deleting zero rows still returns true.
    return count != -1;
  }

  /**
   * UtterApp.isStandardUser decides whether userId is matched against student_id or tutor_id.
   * Sessions come back newest first by sessionStartTime, or null when there are none.
   */
  public ArrayList<Session> getSessionsByUser(String userId) {
    ArrayList<Session> sessions = new ArrayList<Session>();

    String sql = "select session.* from session ";
    if (UtterApp.isStandardUser) {
      sql += "where session.student_id = ? ";
    } else {
      sql += "where session.tutor_id = ? ";
    }

    sql += "Order by session.sessionStartTime DESC;";
    Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          Session session = readSession(cursor);
          sessions.add(session);
        } while (cursor.moveToNext());
        cursor.close();
        return sessions;
      } else {
        cursor.close();
      }
    }

    return null;
  }
  
  /**
   * Uses a distinct query and returns only the first matching row, or null.
   */
  public ChatConversation getConversation(long sessionId, long msgId) {
    Cursor cursor =
        db.query(true, "chat_conversation", null, "session_id="
            + sessionId + " AND msg_id=" + msgId, null, null,
            null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ChatConversation conversation = readConversation(cursor);
        cursor.close();
        return conversation;
      } else {
        cursor.close();
        return null;
      }
    }
    return null;
  }
  
  /**
   * Same column-to-constructor mapping as ChatConversationReader.readConversation, and it also
   * needs a full row and leaves the cursor open.
   */
  public ChatConversation readConversation(Cursor cursor) {
    ChatConversation chatConversation =
        new ChatConversation(cursor.getLong(cursor
            .getColumnIndex("_id")), cursor.getLong(cursor
            .getColumnIndex("session_id")),

        cursor.getLong(cursor.getColumnIndex("timestamp")), cursor
            .getLong(cursor.getColumnIndex("msg_id")),

        cursor.getInt(cursor.getColumnIndex("chatFrom")), cursor.getString(
            cursor.getColumnIndex("fromId")),

        cursor.getString(cursor.getColumnIndex("toId")), cursor
            .getInt(cursor.getColumnIndex("type")), cursor
            .getInt(cursor.getColumnIndex("correctIncorrectStatus")),
            cursor.getString(cursor
                    .getColumnIndex("updateActionString")),

        cursor.getString(cursor.getColumnIndex("chat_text")), cursor
            .getString(cursor.getColumnIndex("mediaPath")),
            cursor.getLong(cursor
                    .getColumnIndex("mediaResourceId")),
            cursor.getString(cursor
                    .getColumnIndex("mediaResourcePath")),
            cursor.getInt(cursor
                    .getColumnIndex("status")),
            cursor.getInt(cursor
                    .getColumnIndex("mediaStatus")));
    return chatConversation;
  }
  
  /**
   * column is joined into the SQL text as given, while value is bound as a parameter. msgId is
   * added as a numeric literal.
   */
  public ChatConversation getConversationByColumn(String column, String value, long msgId) {
    Cursor cursor =
        db.query(true, "chat_conversation", null, column + " = ?"
                        + " AND msg_id = " + msgId, new String[]{value}, null, null,
                null,
                null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ChatConversation conversation = readConversation(cursor);
        cursor.close();
        return conversation;
      } else {
        cursor.close();
      }
    }
    return null;
  }
  
  /**
   * Returns every conversation row of the session in the order the query yields, or null when
   * there are none.
   */
  public ArrayList<ChatConversation> getConversationsForSession(long sessionId) {
    ArrayList<ChatConversation> conversations = new ArrayList<ChatConversation>();
    String sql =
        "select * from chat_conversation where  chat_conversation.session_id="
            + sessionId + " ;";
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          ChatConversation chatConversation = readConversation(cursor);
          conversations.add(chatConversation);
        } while (cursor.moveToNext());
        cursor.close();
        return conversations;
      } else {
        cursor.close();
      }
    }
    return null;
  }
  
  /**
   * Returns a database cursor over the chat conversations of a session.
   * 
   * @return database cursor of chatConversations
   */
  public Cursor getConversationCursorForSession(long sessionId) {
    String sql =
        "select * from chat_conversation where  chat_conversation.session_id="
            + sessionId + " ;";
    // The cursor is returned open, so the caller must close it.
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor != null) {
      return cursor;
    } else {
      return null;
    }
  }
  
  /**
   * Reads the first session row with this session_id, or returns null.
   */
  public Session getSession(long sessionId) {
    String sql =
        "select session.*  from session where session.session_id = "
            + sessionId + " ;";
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        Session session = readSession(cursor);
        cursor.close();
        return session;
      } else {
        cursor.close();
      }
    }
    return null;
  }
  
  /**
   * Rewrites every column built by buildConversationValues, including _id when it is positive, on
   * the rows matching both sessionId and msgId.
   */
  public long updateConversation(ChatConversation conversation, long sessionId, long msgId) {
    ContentValues values = buildConversationValues(conversation);
    return db.update("chat_conversation", null, values,
            "session_id=" + sessionId + " AND msg_id=" + msgId);
  }
  
  /**
   * Changes only chat_text, updateActionString and correctIncorrectStatus, and leaves the other
   * columns as they are.
   */
  public long updateCorrection(String text, String updateActionString, int isTextCorrect,
          long sessionId, long msgId) {
    ContentValues values = new ContentValues();
    values.put("updateActionString", updateActionString);
    values.put("correctIncorrectStatus", isTextCorrect);
    values.put("chat_text", text);
    
    return db.update("chat_conversation", null, values,
            "session_id=" + sessionId + " AND msg_id=" + msgId);
  }
}

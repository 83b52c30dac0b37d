/*
 * Front for chat session and conversation storage built on one ChatSessionDao. Most calls pass
 * straight through, but sessions also go through an in-memory map keyed by session id: successful
 * inserts add to it, getSession reads through it and fills it on a miss, and removeSession drops
 * an entry only after the database delete succeeds.
 */
package com.dordavia.sling.database;

import android.database.Cursor;

import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatConversationManager {

    /**
     * Holds Session objects by id for the life of the singleton; entries leave only through
     * removeSession.
     */
    private HashMap<Long, Session> sessionCache;
    private ChatSessionDao conversationDao;
    private static final ChatConversationManager instance = new ChatConversationManager();

    private ChatConversationManager() {
        sessionCache = new HashMap<>();
        conversationDao = new ChatSessionDao();
    }

    public static ChatConversationManager getInstance() {
        return instance;
    }

    public long insertConversation(ChatConversation conversation, boolean generateMsgId){

        return conversationDao.insertConversation(conversation, generateMsgId);
    }


    public long insertSession(Session session){
        // Null returns -1, the same value treated as failure below.
        if (session == null) return -1;
        long dataId = conversationDao.insertSession(session);
        // Caching only on success keeps failed inserts out of the map; inserting the same id again
        // overwrites the cached entry.
        if (dataId != -1) {
            sessionCache.put(session.getSessionId(), session);
        }
        return dataId;
    }

    public ArrayList<Long> deactivateSessions(){
        return conversationDao.deactivateSessions();
    }


    public boolean removeSession(long sessionId) {

        // When the delete fails, the cached session stays and false is returned.
        if (conversationDao.deleteSession(sessionId)) {
            sessionCache.remove(sessionId);
            return true;
        }
        return false;
    }

    public ArrayList<Session> getSessions(String userId){
        return conversationDao.getSessionsByUser(userId);
    }

    public ChatConversation getConversation(String columnName, String value, long msgId){
        return conversationDao.getConversationByColumn(columnName, value, msgId);
    }

    public ChatConversation getConversationByIds(long sessionId, long msgId){
        return conversationDao.getConversation( sessionId, msgId);
    }

    public ChatConversation readConversation(Cursor cursor) {

        return conversationDao.readConversation( cursor);
    }

    public ArrayList<ChatConversation> getConversations(long sessionId){
        return conversationDao.getConversationsForSession(sessionId);
    }

    public Cursor getConversationCursor(long sessionId){
        return conversationDao.getConversationCursorForSession(sessionId);
    }

    public Session getSession(long sessionId){
        // A hit returns the cached object itself, so every caller shares that one Session
        // instance.
        if (sessionCache.containsKey(sessionId)) {
            return sessionCache.get(sessionId);
        }
        Session session = conversationDao.getSession(sessionId);
        // Missing sessions are not cached, so each lookup of an unknown id reaches the DAO again.
        if (session != null) {
            sessionCache.put(sessionId, session);
        }
        return session;
    }

    public long updateConversation(ChatConversation conversation, long sessionId, long msgId){

        return conversationDao.updateConversation(conversation, sessionId, msgId);
    }

    public long updateCorrection(String text, String updateActionString, int correctIncorrectStatus, long sessionId, long msgId){

        return conversationDao.updateCorrection(text, updateActionString, correctIncorrectStatus, sessionId, msgId);
    }
}

package com.dordavia.sling.database;

import android.database.Cursor;

import com.dordavia.sling.model.ChatConversation;

import java.util.ArrayList;

/**
 * Eagerly created singleton over ChatConversationReader. Each method returns exactly what the
 * reader call it invokes computes, and that call, not this method's name, defines the value.
 */
public class ChatConversationQuery {

    private static final ChatConversationQuery instance = new ChatConversationQuery();

    private ChatConversationReader queryDao = null;

    private ChatConversationQuery(){
        queryDao = new ChatConversationReader();
    }

    public static ChatConversationQuery getInstance(){
        return instance;
    }

    public boolean hasMessages(long sessionId){
        return queryDao.hasMsgId(sessionId);
    }

    /**
     * This returns the reader's getType value for the cursor.
     */
    public int readCount(Cursor cursor){
        return queryDao.getType(cursor);
    }


    /**
     * page and count are passed to getConversationsByStatusAndSender unchanged.
     */
    public ArrayList<ChatConversation> getConversationsPage(long sessionId, int page, int count){
        return queryDao.getConversationsByStatusAndSender( sessionId,  page,  count);
    }


    public ArrayList<ChatConversation> getRecentConversations(long sessionId, int page){


        return queryDao.getPendingConversations(sessionId, page);
    }


    /**
     * The strings come from getCorrectedTexts.
     */
    public ArrayList<String> getParticipantNames(long sessionId){

        return queryDao.getCorrectedTexts(sessionId);
    }


    /**
     * This returns countCorrectAnswers for the session.
     */
    public int getUnreadCount(long sessionId) {

        return queryDao.countCorrectAnswers(sessionId);
    }


    public int getMissedCount(long sessionId) {

        return queryDao.countType2Conversations(sessionId);
    }


    public int getStarredCount(long sessionId) {

        return queryDao.countMessagesExcludingType5( sessionId);
    }


    public int getPinnedCount(long sessionId) {

        return queryDao.countStatus2Conversations(sessionId);
    }


    public int getArchivedCount(long sessionId) {
        return queryDao.countType3Conversations(sessionId);
    }


    public int getMutedCount(long sessionId) {
        return queryDao.countCorrectedConversations(sessionId);
    }

    /**
     * This is the sum from sumMediaDuration, not a row count.
     */
    public int getDraftCount(long sessionId) {
        return queryDao.sumMediaDuration(sessionId);
    }




    public int getSentCount(long sessionId) {

        return queryDao.countType1Conversations(sessionId);
    }


    public int getReceivedCount(long sessionId) {
        return  queryDao.countStatus4Conversations(sessionId);
    }


    public int getFailedCount(long sessionId) {
        return queryDao.countType4Conversations(sessionId);
    }



    /**
     * This returns countCorrectedWords for the session.
     */
    public int getPendingCount(long sessionId) {
        return queryDao.countCorrectedWords(sessionId);
    }


    public int getDeliveredCount(long sessionId) {
        return queryDao.countTranslatedWords(sessionId);
    }




    /**
     * This returns countWordsExcludingCorrections for the session.
     */
    public int getReadCount(long sessionId) {
        return queryDao.countWordsExcludingCorrections(sessionId);
    }





}

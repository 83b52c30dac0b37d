/*
 * Eagerly created singleton that exposes conversation lookups and counts for a session by
 * delegating each call to one ChatConversationReader. No method adds logic of its own: arguments
 * pass through unchanged and results, lists and counts alike, come back exactly as the reader
 * returns them.
 */
package com.dordavia.sling.database;

import android.database.Cursor;

import com.dordavia.sling.model.ChatConversation;

import java.util.ArrayList;

public class ChatConversationQuery {

    private static final ChatConversationQuery instance = new ChatConversationQuery();

    /**
     * Set once in the private constructor and never reassigned.
     */
    private ChatConversationReader queryDao = null;

    private ChatConversationQuery(){
        queryDao = new ChatConversationReader();
    }

    public static ChatConversationQuery getInstance(){
        return instance;
    }

    /**
     * The answer comes from the reader; this class keeps no record of ids.
     */
    public boolean hasMsgId(long msgId){
        return queryDao.hasMsgId(msgId);
    }

    public int getType(Cursor cursor){
        // The cursor is passed on without this class moving or closing it.
        return queryDao.getType(cursor);
    }


    /**
     * status and chatFrom are passed to getConversationsByStatusAndSender unchanged.
     */
    public ArrayList<ChatConversation> getConversationsByStatusAndSender(long sessionId, int status, int chatFrom){
        return queryDao.getConversationsByStatusAndSender( sessionId,  status,  chatFrom);
    }


    public ArrayList<ChatConversation> getPendingConversations(long sessionId, int status){


        // status goes through unchanged, as in the sender-filtered query above.
        return queryDao.getPendingConversations(sessionId, status);
    }


    public ArrayList<String> getCorrectedTexts(long sessionId){

        return queryDao.getCorrectedTexts(sessionId);
    }


    /**
     * Every count method from here down returns the reader's int for the given session id, with no
     * caching, so each call reaches the reader again.
     */
    public int countCorrectAnswers(long sessionId) {

        return queryDao.countCorrectAnswers(sessionId);
    }


    public int countType2Conversations(long sessionId) {

        return queryDao.countType2Conversations(sessionId);
    }


    public int countMessagesExcludingType5(long sessionId) {

        return queryDao.countMessagesExcludingType5( sessionId);
    }


    public int countStatus2Conversations(long sessionId) {

        return queryDao.countStatus2Conversations(sessionId);
    }


    public int countType3Conversations(long sessionId) {
        return queryDao.countType3Conversations(sessionId);
    }


    public int countCorrectedConversations(long sessionId) {
        return queryDao.countCorrectedConversations(sessionId);
    }

    /**
     * The summed duration is returned as an int, matching the reader's return type.
     */
    public int sumMediaDuration(long sessionId) {
        return queryDao.sumMediaDuration(sessionId);
    }




    public int countType1Conversations(long sessionId) {

        return queryDao.countType1Conversations(sessionId);
    }


    public int countStatus4Conversations(long sessionId) {
        return  queryDao.countStatus4Conversations(sessionId);
    }


    public int countType4Conversations(long sessionId) {
        return queryDao.countType4Conversations(sessionId);
    }



    /**
     * Word counts follow the same pattern as the row counts above: one reader call per invocation.
     */
    public int countCorrectedWords(long sessionId) {
        return queryDao.countCorrectedWords(sessionId);
    }


    public int countTranslatedWords(long sessionId) {
        return queryDao.countTranslatedWords(sessionId);
    }




    public int countWordsExcludingCorrections(long sessionId) {
        return queryDao.countWordsExcludingCorrections(sessionId);
    }





}

/*
 * Process-wide singleton that forwards bot conversation reads, saves and deletes to one
 * BotChatConversationData, created eagerly together with the class. Callers reach it through
 * getInstance because the constructor is private.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.UserBotScript;

import java.util.ArrayList;

public class BotConversationManager {

    private static final BotConversationManager instance = new BotConversationManager();
    /**
     * Single DAO shared by every caller of the instance.
     */
    private BotChatConversationData botChatConversationData;

    private BotConversationManager() {
        botChatConversationData = new BotChatConversationData();
    }

    public static BotConversationManager getInstance() {
        return instance;
    }

    public void deleteScriptConversations(UserBotScript botScript) {
        this.botChatConversationData.deleteScriptConversations(botScript);
    }

    public ArrayList<BotChatConversation> getConversations(long sessionId) {
        return botChatConversationData.getConversations(sessionId);
    }

    public void saveConversation(long sessionId, BotChatConversation conversationItem) {
        botChatConversationData.saveConversation(sessionId, conversationItem);
    }

}

/*
 * Eagerly created singleton that hands each action to one ChatActionDao and returns its result
 * unchanged.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.ChatConversationAction;

public class ChatActionManager {
    private ChatActionDao actionDao;
    private static final ChatActionManager instance = new ChatActionManager();

    private ChatActionManager() {
        actionDao = new ChatActionDao();
    }

    public static ChatActionManager getInstance() {
        return instance;
    }

    /**
     * Both arguments go straight to ChatActionDao.insertAction.
     */
    public long insertAction(ChatConversationAction action, boolean isStandard){
        return actionDao.insertAction(action, isStandard);
    }


}

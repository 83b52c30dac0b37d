package com.dordavia.sling.model;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.types.ShowFrequency;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The Class BotScript holds the bubbles of a bot.
 */

public class BotScript {
    /**
     * Holds the reference of a character or a string of characters which is used
     * to seperate the different data in the FileId/ScriptId.
     */
    public static String SEPARATOR = "##";
    /**
     * Holds a reference to the list of bubbles.
     */
    @SerializedName("Bubbles")
    private BotChatConversation[] bubbles;

    /**
     * Gets the bubbles.
     *
     * @param scriptId the script id
     * @return the bubbles
     */
    public BotChatConversation[] getBubbles(String scriptId) {
        // bubbles must be non-null. Each call changes the shared bubble objects in place and
        // returns the same array.
        for (BotChatConversation quesItem : bubbles) {
            quesItem.setFrom(UtterApp.appContext.getResources().getString(R.string.lbl_name_bot));
            quesItem.setVisibility(ShowFrequency.always);
            // Tags each bubble and answer as scriptId##botId, e.g. "intro##7", which setFileId
            // splits back to "intro".
            quesItem.setFileId(scriptId + SEPARATOR + botId);
            if (quesItem.getAnswers() != null)
                for (Answer ans : quesItem.getAnswers()) {
                    ans.setFileId(scriptId + SEPARATOR + botId); // Maps answers to the script
                }
            else
                quesItem.setAnswers(new ArrayList<>());

        }

        return bubbles;
    }

    /**
     * The bot id.
     */
    @SerializedName("BotId")
    private int botId;

}

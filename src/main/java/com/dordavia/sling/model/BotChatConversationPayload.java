/*
 * Flattens a BotChatConversation into a plain payload whose enums become ordinal integers and
 * whose optional strings and lists get non-null defaults. All work happens in the constructor,
 * which reads the conversation's getters once. Later changes to the conversation's scalar fields
 * are not reflected, but the response lists can be shared with it.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;


/**
 * Plain payload built from a {@link BotChatConversation}.
 */
public class BotChatConversationPayload {

    static String TAG = "BotChatConversationPayload";
    /**
     * The answers.
     */
    private ArrayList<AnswerPayload> answers = new ArrayList<AnswerPayload>();


    /**
     * The from.
     */
    private String from = UtterApp.appContext.getResources().getString(R.string.lbl_name_bot);
    /**
     * Holds the id of the bubble.
     */

    private long id;
    /**
     * The text.
     */
    private String text;
    private ArrayList<String> correctResponses = new ArrayList<String>();
    private ArrayList<String> acceptedIncorrectResponses = new ArrayList<String>();
    private long timeStamp;

    private int responseType;

    private int optionsCount;

    private int score;

    private int groupid;
    private String mediaUrl;
    private int nextBubbleId;
    /**
     * Holds the conversation's long delay widened to a double.
     */
    private double delay;
    private int questionsCount;
    private String filename;
    private boolean isExitPoint;
    private boolean exitPoint;
    private boolean isEntryPointForNewTest;
    private boolean entryPointForNewTest;
    private boolean isEntryPointForNewBot;
    private boolean entryPointForNewBot;
    private int nextErrorBubbleId;
    private int answerType;
    private int audioState = 0;
    private String scoreBasedNextBubblesId = "";

    private String fileId;

    /**
     * Instantiates a new payload from the given conversation.
     */
    public BotChatConversationPayload(BotChatConversation conv) {
        super();
        this.id = conv.getId();
        this.text = conv.getText();
        this.timeStamp = conv.getTimeStamp();

        // Stored as the enum ordinal, so reordering the ActivityType constants changes the number
        // written here.
        this.responseType = conv.getResponseType().ordinal();
        // Equals the size of the conversation's answer list, not a separately stored count.
        this.optionsCount = conv.getOptionsCount();
        for (Answer ans : conv.getAnswers()) {
            answers.add(new AnswerPayload(ans));
        }
        this.groupid = conv.getGroupid();
        this.nextBubbleId = conv.getNextId();
        this.from = conv.getFrom();
        this.mediaUrl = conv.getMediaUrl();
        this.delay = conv.getDelay();
        this.questionsCount = conv.getQuestionsCount();
        this.filename = conv.getNextFileName();
        this.isExitPoint = false;
        this.exitPoint = false;
        this.isEntryPointForNewTest = conv.isEntryPointForNewTest();
        this.entryPointForNewTest = conv.isEntryPointForNewTest();
        this.isEntryPointForNewBot = conv.isEntryPointForNewBot();
        this.entryPointForNewBot = conv.isEntryPointForNewBot();
        this.nextErrorBubbleId = conv.getNextErrorBubbleId();
        this.fileId = conv.getFileId();
        this.score = conv.getScore();
        this.audioState = 0;
        // A missing answer type becomes 0, the same number as the first ItemType constant.
        if (conv.getAnswerType() == null) {
            answerType = 0;
        } else
            this.answerType = conv.getAnswerType().ordinal();
        // A null or empty id becomes "" so the field is never null.
        if (StringUtils.isEmpty(conv.getScoreBasedNextBubblesId())) {
            scoreBasedNextBubblesId = "";
        } else {
            scoreBasedNextBubblesId = conv.getScoreBasedNextBubblesId();
        }
        // A non-empty list is reused by reference, so later edits through either object show in
        // both; a null or empty list is replaced by a fresh empty one.
        if (conv.getCorrectResponses() != null && !conv.getCorrectResponses().isEmpty()) {
            correctResponses = conv.getCorrectResponses();

        } else {
            correctResponses = new ArrayList<String>();
        }

        if (conv.getAcceptedIncorrectResponses() != null
                && !conv.getAcceptedIncorrectResponses().isEmpty()) {
            acceptedIncorrectResponses = conv.getAcceptedIncorrectResponses();

        } else {
            acceptedIncorrectResponses = new ArrayList<String>();
        }


    }

}

/*
 * Holds one chat answer option as Gson reads it from JSON. Besides its text and score, it carries
 * the routing data for what comes next: the next bubble id and file name, flags for entering a new
 * bot or test or for exiting, the test start bubble, the question count, and a score-based
 * next-bubble structure. Only the text, type, score, visibility and file id can change after
 * construction.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.types.ItemType;
import com.dordavia.sling.types.ShowFrequency;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Answer {

    @SerializedName("id")
    private long id;

    @SerializedName("text")
    private String text;

    @SerializedName("answerType")
    private ItemType answerType;

    @SerializedName("nextBubbleId")
    private int nextBubbleId;

    @SerializedName("score")
    private int score;

    /**
     * With no annotation, Gson still maps this field by its own name.
     */
    private ShowFrequency visibility;

    @SerializedName("isEntryPointForNewBot")
    private boolean isEntryPointForNewBot;

    @SerializedName("isExitPoint")
    private boolean isExitPoint;

    @SerializedName("isEntryPointForNewTest")
    private boolean isEntryPointForNewTest;

    @SerializedName("testStartBubbleId")
    private int testStartBubbleId;

    @SerializedName("questionsCount")
    private int questionsCount;

    @SerializedName("filename")
    private String filename;

    /**
     * Declared as Object, so Gson keeps whatever JSON structure arrives, such as a map or a list.
     */
    @SerializedName("scoreBasedNextBubblesId")
    private Object scoreBasedNextBubblesId;

    private String fileId;

    public static int THUMBS_UP_SCORE = 999;

    public Answer(long id, String text, ItemType answerType, int nextBubbleId, int score, boolean isEntryPointForNewBot, boolean isExitPoint, boolean isEntryPointForNewTest) {
        this.id = id;
        this.text = text;
        this.answerType = answerType;
        this.nextBubbleId = nextBubbleId;
        this.score = score;
        this.isEntryPointForNewBot = isEntryPointForNewBot;
        this.isExitPoint = isExitPoint;
        this.isEntryPointForNewTest = isEntryPointForNewTest;
    }

    public ItemType getAnswerType() {
        return answerType;
    }

    public String getFileId() {
        return fileId;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the filename field even though the getter's name differs.
     */
    public String getNextFileName() {
        return filename;
    }

    public int getNextId() {
        return nextBubbleId;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public int getScore() {
        return score;
    }

    /**
     * Serializes the parsed structure back to a JSON string with a new Gson; null stays null. With
     * Gson's default number handling, an input of {"5":12} is held as a map with 12.0 and comes
     * back as {"5":12.0}.
     */
    public String getScoreBasedNextBubblesId() {
        return scoreBasedNextBubblesId == null ? null : new Gson().toJson(scoreBasedNextBubblesId);
    }

    public int getTestStartBubbleId() {
        return testStartBubbleId;
    }

    public String getText() {
        return text;
    }

    public ShowFrequency getVisibility() {
        return visibility;
    }

    public boolean isEntryPointForNewBot() {
        return isEntryPointForNewBot;
    }

    public boolean isEntryPointForNewTest() {
        return isEntryPointForNewTest;
    }

    public boolean isExitPoint() {
        return isExitPoint;
    }

    public void setAnswerType(ItemType answerType) {
        this.answerType = answerType;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVisibility(ShowFrequency visibility) {
        this.visibility = visibility;
    }
}

/*
 * Flattens an Answer into a plain snapshot by copying its fields once, at construction. The answer
 * type becomes its enum ordinal, and the score-based next bubbles become a JSON string.
 */
package com.dordavia.sling.model;

public class AnswerPayload {

    private long id;

    private String text;

    private int answerType;

    private int nextBubbleId;

    private int score;

    private boolean isEntryPointForNewBot;

    private boolean isExitPoint;

    private boolean isEntryPointForNewTest;

    private int questionsCount;

    private String filename;

    private Object scoreBasedNextBubblesId;

    private String fileId;

    public AnswerPayload(Answer answer) {
        this.id = answer.getId();
        this.text = answer.getText();
        // The answer type must not be null. The stored number follows ItemType's declaration
        // order, so reordering its constants changes the value.
        this.answerType = answer.getAnswerType().ordinal();
        this.nextBubbleId = answer.getNextId();
        this.score = answer.getScore();
        this.isEntryPointForNewBot = answer.isEntryPointForNewBot();
        this.isEntryPointForNewTest = answer.isEntryPointForNewTest();
        this.isExitPoint = answer.isExitPoint();
        this.questionsCount = answer.getQuestionsCount();
        this.filename = answer.getNextFileName();
        this.scoreBasedNextBubblesId = answer.getScoreBasedNextBubblesId();
        this.fileId = answer.getFileId();
    }
}

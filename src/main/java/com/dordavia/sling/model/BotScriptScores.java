/*
 * Tracks a bot script's running score and test progress: an overall score with correct and wrong
 * tallies, plus a test-specific score, question counters and flags for an ongoing test. State is
 * either restored from a database row or starts at zero. It then changes through the register and
 * increment methods while a test runs. The two reset methods clear test state to different depths,
 * and neither touches the overall score or tallies.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

public class BotScriptScores {

    private int score = 0;
    private int correctAnswersCount = 0, wrongAnswersCount = 0;

    private int testSpecificScore = 0;
    private boolean isTestOngoing;

    private boolean isTestSpecificScoringOn;

    private int questionsCount = 0;
    private int questionsCompletedCount = 0;

    private String scoreBasedNextBubblesId;

    public BotScriptScores() {
    }

    /**
     * The question counters come from the columns maxTestCount and testCount. Flags are stored as
     * integers, and only 1 means true.
     */
    public BotScriptScores(Cursor cursor) {
        this.score = cursor.getInt(cursor.getColumnIndex("score"));
        this.correctAnswersCount = cursor.getInt(cursor.getColumnIndex("correctAnswersCount"));
        this.wrongAnswersCount = cursor.getInt(cursor.getColumnIndex("wrongAnswersCount"));

        this.testSpecificScore = cursor.getInt(cursor.getColumnIndex("testSpecificScore"));
        this.isTestOngoing = cursor.getInt(cursor.getColumnIndex("isTestOngoing")) == 1;
        this.isTestSpecificScoringOn = cursor.getInt(cursor.getColumnIndex("isTestSpecificScoringOn")) == 1;

        this.questionsCount = cursor.getInt(cursor.getColumnIndex("maxTestCount"));
        this.questionsCompletedCount = cursor.getInt(cursor.getColumnIndex("testCount"));

        this.scoreBasedNextBubblesId = cursor.getString(cursor.getColumnIndex("scoreBasedNextBubblesId"));
    }

    public int getCorrectAnswersCount() {
        return correctAnswersCount;
    }

    public int getQuestionsCompletedCount() {
        return questionsCompletedCount;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public int getScore() {
        return score;
    }

    public String getScoreBasedNextBubblesId() {
        return scoreBasedNextBubblesId;
    }

    public int getTestSpecificScore() {
        return testSpecificScore;
    }

    public int getWrongAnswersCount() {
        return wrongAnswersCount;
    }

    /**
     * Uses equality, so it is also true when both counters are 0, as after either reset, and false
     * once the completed count passes the total.
     */
    public boolean hasCompletedTest() {
        return questionsCompletedCount == questionsCount;
    }


    public void incrementQuestionsCompletedCount() {
        questionsCompletedCount++;
    }

    public boolean isGeneralTestOn() {
        return this.isTestOngoing;
    }

    public boolean isSpecificScoreTestOn() {
        return this.isTestSpecificScoringOn;
    }

    /**
     * Example: starting from zero, registerCorrect(5) then registerIncorrect(2) gives score 3 with
     * one correct and one wrong; the score can fall below zero.
     */
    public void registerCorrect(int amt) {
        score = score + amt;
        correctAnswersCount += 1;
    }

    public void registerIncorrect(int amt) {
        score = score - amt;
        wrongAnswersCount += 1;
    }

    /**
     * Adds to the test-specific score only; the overall score and the tallies stay unchanged.
     */
    public void registerTestSpecificScore(int score) {
        this.testSpecificScore += score;
    }

    /**
     * Full reset of test state, which also clears the test-specific score, its scoring flag and
     * the score-based next-bubble id.
     */
    public void resetScoreSpecificParameters() {
        // Reset
        testSpecificScore = 0;
        questionsCount = 0;
        questionsCompletedCount = 0;
        isTestOngoing = false;
        isTestSpecificScoringOn = false;
        scoreBasedNextBubblesId = null;
    }

    /**
     * Lighter reset that keeps the test-specific score, its flag and the score-based next-bubble
     * id.
     */
    public void resetTestScores() {
        isTestOngoing = false;

        questionsCount = 0;
        questionsCompletedCount = 0;
    }


    public void setIsTestSpecificScoring(boolean isTestSpecificScoringOn) {
        this.isTestSpecificScoringOn = isTestSpecificScoringOn;
    }

    public void setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
    }

    public void setScoreBasedNextBubblesId(String scoreBasedNextBubblesId) {
        this.scoreBasedNextBubblesId = scoreBasedNextBubblesId;
    }

    public void setTestOngoing(boolean isTestOngoing) {
        this.isTestOngoing = isTestOngoing;
    }

    @Override
    public String toString() {
        return "correctAnswersCount : " + getCorrectAnswersCount() + "\n" +
                " wrongAnswersCount : " + getWrongAnswersCount() + "\n" +
                " mTestSpecificScore : " + getTestSpecificScore() + "\n" +
                " isTestOngoing : " + isGeneralTestOn() + "\n" +
                " isTestSpecificScoringOn : " + isSpecificScoreTestOn() + "\n" +
                " mMaxTestCount : " + getQuestionsCount() + "\n" +
                " mTestCount : " + getQuestionsCompletedCount() + "\n" +
                " mScoreBasedNextBubblesId : " + getScoreBasedNextBubblesId();

    }
}

/*
 * Holds thirteen int totals for one session's activity, covering graded interactions, approved and
 * disapproved messages, thumbs-up, conversations, messages by media type, seconds spoken, word
 * meaning checks, word corrections and words written. The class only stores what callers set: it
 * does not compute, sum or cross-check the totals, so approved plus disapproved need not equal
 * graded. Every total starts at 0 and each setter replaces its value, so counting up needs a get
 * followed by a set. Negative values are stored as given.
 */
package com.dordavia.sling.model;

public class SessionReport {

    /**
     * The class has no serialization annotations, so any mapping uses these field names as
     * written, including totalThumsUp.
     */
    private int totalInteractionsGraded;
    private int totalDisapprovedMessages;
    private int totalApprovedMessages;
    private int totalThumsUp;
    private int totalChatConversations;
    private int totalTextMessages;
    private int totalAudios;
    private int totalVideos;
    private int totalImages;
    /**
     * Spoken time is counted in whole seconds in an int, unlike the other totals, which count
     * items.
     */
    private int totalSecondsSpoken;
    private int totalWordMeaningChecked;
    private int totalWordCorrections;
    private int totalWordsWritten;

    public int getTotalApprovedMessages() {
        return totalApprovedMessages;
    }

    public int getTotalAudios() {
        return totalAudios;
    }

    public int getTotalChatConversations() {
        return totalChatConversations;
    }

    public int getTotalDisapprovedMessages() {
        return totalDisapprovedMessages;
    }

    public int getTotalImages() {
        return totalImages;
    }

    public int getTotalInteractionsGraded() {
        return totalInteractionsGraded;
    }

    public int getTotalSecondsSpoken() {
        return totalSecondsSpoken;
    }

    public int getTotalTextMessages() {
        return totalTextMessages;
    }

    public int getTotalThumsUp() {
        return totalThumsUp;
    }

    public int getTotalVideos() {
        return totalVideos;
    }

    public int getTotalWordCorrections() {
        return totalWordCorrections;
    }

    public int getTotalWordMeaningChecked() {
        return totalWordMeaningChecked;
    }

    public int getTotalWordsWritten() {
        return totalWordsWritten;
    }

    /**
     * Each setter overwrites its total. For example, calling setTotalApprovedMessages(3) and then
     * setTotalApprovedMessages(2) leaves 2, not 5.
     */
    public void setTotalApprovedMessages(int totalApprovedMessages) {
        this.totalApprovedMessages = totalApprovedMessages;
    }

    public void setTotalAudios(int totalAudios) {
        this.totalAudios = totalAudios;
    }

    public void setTotalChatConversations(int totalChatConversations) {
        this.totalChatConversations = totalChatConversations;
    }

    public void setTotalDisapprovedMessages(int totalDisapprovedMessages) {
        this.totalDisapprovedMessages = totalDisapprovedMessages;
    }

    public void setTotalImages(int totalImages) {
        this.totalImages = totalImages;
    }

    public void setTotalInteractionsGraded(int totalInteractionsGraded) {
        this.totalInteractionsGraded = totalInteractionsGraded;
    }

    public void setTotalSecondsSpoken(int totalSecondsSpoken) {
        this.totalSecondsSpoken = totalSecondsSpoken;
    }

    public void setTotalTextMessages(int totalTextMessages) {
        this.totalTextMessages = totalTextMessages;
    }

    public void setTotalThumsUp(int totalThumsUp) {
        this.totalThumsUp = totalThumsUp;
    }

    public void setTotalVideos(int totalVideos) {
        this.totalVideos = totalVideos;
    }

    public void setTotalWordCorrections(int totalWordCorrections) {
        this.totalWordCorrections = totalWordCorrections;
    }

    public void setTotalWordMeaningChecked(int totalWordMeaningChecked) {
        this.totalWordMeaningChecked = totalWordMeaningChecked;
    }

    public void setTotalWordsWritten(int totalWordsWritten) {
        this.totalWordsWritten = totalWordsWritten;
    }
}

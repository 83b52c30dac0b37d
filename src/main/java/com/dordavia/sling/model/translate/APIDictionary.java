/*
 * A mutable holder for five text values about one looked-up word: the word searched for, its
 * translation, its meaning, a description URL and an audio pronunciation file name. Every getter
 * returns exactly what its setter last stored, and every field starts as null; nothing is
 * validated or derived from another field.
 */
package com.dordavia.sling.model.translate;

public class APIDictionary {
    private String audioPronunciationFile;
    private String translateWord;
    private String wordDescriptionUrl;
    private String wordMeaning;
    private String wordToFind;

    public String getAudioPronunciationFile() {
        return this.audioPronunciationFile;
    }

    public String getTranslateWord() {
        return this.translateWord;
    }

    public String getWordDescriptionUrl() {
        return this.wordDescriptionUrl;
    }

    public String getWordMeaning() {
        return this.wordMeaning;
    }

    public String getWordToFind() {
        return this.wordToFind;
    }

    public void setAudioPronunciationFile(String value) {
        this.audioPronunciationFile = value;
    }

    public void setTranslateWord(String translateWord) {
        this.translateWord = translateWord;
    }

    public void setWordDescriptionUrl(String value) {
        this.wordDescriptionUrl = value;
    }

    public void setWordMeaning(String value) {
        this.wordMeaning = value;
    }

    public void setWordToFind(String wordToFind) {
        this.wordToFind = wordToFind;
    }
}

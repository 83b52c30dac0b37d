/*
 * Gson model for an annotated sentence: a Conversation holds one Sentence, which carries a list of
 * Translation entries and a list of Word entries. Each Translation marks a span of text by
 * SelectedTextIndices. Each Word may hold a Correction that pairs the indices of the correct text
 * with those of the incorrect text. All nesting uses static inner classes, so Gson can build them
 * without an outer instance.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Conversation {

    @SerializedName("sentence")
    private Sentence mSentence;

    public Sentence getSentence() {
        return mSentence;
    }

    public void setSentence(Sentence sentence) {
        mSentence = sentence;
    }

    public static class Translation {
        private SelectedTextIndices mSelectedTextIndices;

        public SelectedTextIndices getSelectedTextIndices() {
            return mSelectedTextIndices;
        }

        public void setSelectedTextIndices(SelectedTextIndices indices) {
            mSelectedTextIndices = indices;
        }
    }

    public static class Word {
        @SerializedName("correction")
        private Correction mCorrection;

        public Correction getCorrection() {
            return mCorrection;
        }

        public void setCorrection(Correction correction) {
            mCorrection = correction;
        }

        public static class Correction {
            @SerializedName("correct")
            private SelectedTextIndices mCorrectTextIndices;

            @SerializedName("incorrect")
            private SelectedTextIndices mInCorrectTextIndices;

            public SelectedTextIndices getCorrect() {
                return mCorrectTextIndices;
            }

            public SelectedTextIndices getInCorrect() {
                return mInCorrectTextIndices;
            }

            public void setCorrect(SelectedTextIndices correct) {
                mCorrectTextIndices = correct;
            }

            public void setInCorrect(SelectedTextIndices inCorrect) {
                mInCorrectTextIndices = inCorrect;
            }
        }
    }

    public static class Sentence {
        @SerializedName("translation")
        private ArrayList<Translation> mTranslation;

        @SerializedName("words")
        private ArrayList<Word> mWords;

        /**
         * Both lists stay null, not empty, when their keys are absent from the JSON.
         */
        public ArrayList<Translation> getTranslation() {
            return mTranslation;
        }

        public ArrayList<Word> getWords() {
            return mWords;
        }

        public void setTranslation(ArrayList<Translation> translation) {
            mTranslation = translation;
        }

        public void setWords(ArrayList<Word> words) {
            mWords = words;
        }
    }
}

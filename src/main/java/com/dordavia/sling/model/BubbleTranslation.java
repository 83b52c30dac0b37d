/*
 * Holds one bubble's translation: the bubble id and list position it belongs to, the language
 * code, and the source text, translated text, description and font type.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class BubbleTranslation {
    private int bubblePosition;
    @SerializedName("bubbleId")
    private long bubbleId;
    private String translationCode;
    @SerializedName("text")
    private String text;
    @SerializedName("translatedText")
    private String translatedText;
    @SerializedName("translationDescription")
    private String translationDescription;
    @SerializedName("fontType")
    private String fontType;

    /**
     * Only the id, code and position are set here; translatedText, description and fontType come
     * from setters or Gson, and text has no setter.
     */
    public BubbleTranslation(long bubbleId, String translationCode, int bubblePosition) {
        this.bubbleId = bubbleId;
        this.translationCode = translationCode;
        this.bubblePosition = bubblePosition;
    }

    public long getBubbleId() {
        return bubbleId;
    }

    public int getBubblePosition() {
        return bubblePosition;
    }

    public String getFontType() {
        return fontType;
    }

    public String getText() {
        return text;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public String getTranslationCode() {
        return translationCode;
    }

    public String getTranslationDescription() {
        return translationDescription;
    }

    public void setFontType(String fontType) {
        this.fontType = fontType;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public void setTranslationDescription(String translationDescription) {
        this.translationDescription = translationDescription;
    }
}

/*
 * Carries the fields of a bot bubble translation request, serialized by Gson under the keys in the
 * SerializedName annotations. It is set only through its constructor and has no getters, so it
 * serves only as an outgoing body.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of a bot bubble translation. The reply is a BubbleTranslation for the same
 * bubbleId.
 */
public class TranslationPayload {
    @SerializedName("botName")
    private String botName;

    @SerializedName("bubbleId")
    private long bubbleId;

    @SerializedName("language")
    private String language;

    @SerializedName("text")
    private String text;

    @SerializedName("bucket")
    private String bucket;

    @SerializedName("groupId")
    private int groupId;

    /**
     * Arguments map one to one onto the fields, in field order.
     */
    public TranslationPayload(String botName, long bubbleId, String language, String text, String bucket, int groupId) {
        this.botName = botName;
        this.bubbleId = bubbleId;
        this.language = language;
        this.text = text;
        this.bucket = bucket;
        this.groupId = groupId;
    }
}

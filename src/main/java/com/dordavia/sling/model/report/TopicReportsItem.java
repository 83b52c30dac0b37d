package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

/**
 * Lowest level of the topic report: one session's result for a topic, held in TopicsItem's
 * "topicReport" list. It stores right and wrong counts, a float normalized right count, a session
 * id and type, and a long timestamp. Gson fills the private fields directly, so every field,
 * including wrongCount, is read from JSON.
 */
public class TopicReportsItem {

    @SerializedName("rightCount")
    private int rightCount;

    /**
     * Read from JSON as a float, so fractional values arrive here unchanged.
     */
    @SerializedName("rightCountNormalized")
    private float rightCountNormalized;

    @SerializedName("sessionId")
    private long sessionId;

    @SerializedName("sessionType")
    private int sessionType;

    @SerializedName("timeStamp")
    private long timeStamp;

    /**
     * Has no setter, so outside deserialization it keeps the JSON value or 0.
     */
    @SerializedName("wrongCount")
    private int wrongCount;

    public int getRightCount() {
        return rightCount;
    }

    public float getRightCountNormalized() {
        return rightCountNormalized;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    /**
     * Takes an int that widens to float, so values set here are whole, for example 3 becomes 3.0f.
     * Fractional values come only from JSON.
     */
    public void setRightCountNormalized(int rightCountNormalized) {
        this.rightCountNormalized = rightCountNormalized;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

}

package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * One recorded clip of the audio collection. The timestamp and the duration are in
 * milliseconds. Like NotesCollectionItem, the JSON keys are lowercase.
 */
public class AudioCollectionItem {
    @SerializedName("filepath")
    private String filePath;

    @SerializedName("filename")
    private String fileName;

    @SerializedName("timestamp")
    private long timeStamp;

    @SerializedName("duration")
    private long duration;

    public AudioCollectionItem(String filePath, String fileName, long timeStamp, long duration) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.timeStamp = timeStamp;
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getDuration() {
        return duration;
    }
}

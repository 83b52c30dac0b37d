/*
 * Holds one saved note: its text, the file path it belongs to and a numeric timestamp, stored
 * under lowercase JSON keys so Gson can read and write it as one element of a notes list.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class NotesCollectionItem {
    /**
     * The JSON key is 'timestamp' while the Java field is timeStamp, so only a change to the
     * annotation value changes the key on the wire.
     */
    @SerializedName("timestamp")
    private long timeStamp;

    @SerializedName("notetext")
    private String noteText;

    @SerializedName("filepath")
    private String filePath;

    public NotesCollectionItem(String filePath, String noteText, long timeStamp) {
        this.filePath = filePath;
        this.noteText = noteText;
        this.timeStamp = timeStamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getNoteText() {
        return noteText;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setFilePath(String mFilePath) {
        this.filePath = mFilePath;
    }

    public void setNoteText(String mNoteText) {
        this.noteText = mNoteText;
    }

    public void setTimeStamp(long mTimeStamp) {
        this.timeStamp = mTimeStamp;
    }
}

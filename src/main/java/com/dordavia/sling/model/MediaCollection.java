/*
 * Holds one media file's path, name, timestamp text and a duration that
 * TimeUtils.formatMinutesSeconds has already formatted for display; the constructor takes the file
 * name from the last element of the path via java.io.File.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.util.TimeUtils;

import java.io.File;

public class MediaCollection {
    private String mFilePath;
    /**
     * This default text shows only if no duration is ever formatted, and the constructor always
     * overwrites it.
     */
    private String mDuration = "00:00";
    private String mTimestamp;
    private String mFileName;

    public MediaCollection(String url, String timeStamp, long duration) {
        mFilePath = url;
        mTimestamp = timeStamp;
        mDuration = TimeUtils.formatMinutesSeconds(duration);
        mFileName = new File(url).getName();
    }

    public String getDuration() {
        return mDuration;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Takes a raw duration and reformats it, so getDuration only ever returns formatted text and
     * never the number itself.
     */
    public void setDuration(long duration) {
        this.mDuration = TimeUtils.formatMinutesSeconds(duration);
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public void setFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public void setTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }
}

/*
 * Holds a start and end index pair that Gson writes as "startIndex" and "endIndex", even though
 * the fields are named mStartIndex and mEndIndex. Nothing checks that start is at most end or that
 * either is non-negative.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class SelectedTextIndices {

    @SerializedName("startIndex")
    private int mStartIndex;
    @SerializedName("endIndex")
    private int mEndIndex;

    public SelectedTextIndices(int startIndex, int endIndex) {
        mStartIndex = startIndex;
        mEndIndex = endIndex;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setEndIndex(int endIndex) {
        mEndIndex = endIndex;
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }
}

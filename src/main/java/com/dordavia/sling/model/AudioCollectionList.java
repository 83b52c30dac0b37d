/*
 * Wraps the list of audio collection items found under the JSON key audiocollection.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AudioCollectionList {

    @SerializedName("audiocollection")
    private ArrayList<AudioCollectionItem> mAudioList;

    /**
     * Because the list starts empty, a missing key leaves getAudioList returning an empty list
     * rather than null.
     */
    public AudioCollectionList() {
        mAudioList = new ArrayList();
    }

    public ArrayList<AudioCollectionItem> getAudioList() {
        return mAudioList;
    }

    public void setAudioList(ArrayList<AudioCollectionItem> audioList) {
        this.mAudioList = audioList;
    }
}

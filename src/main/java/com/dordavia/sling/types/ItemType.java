/*
 * Item kinds that Gson reads from the JSON strings "0" to "5"; for example, "4" becomes SpeechRec.
 */
package com.dordavia.sling.types;

import com.google.gson.annotations.SerializedName;

public enum ItemType {
    @SerializedName("0") Text,
    @SerializedName("1") ScoreText,
    @SerializedName("2") Image,
    @SerializedName("3") Audio,
    @SerializedName("4") SpeechRec,
    @SerializedName("5") Recording
}

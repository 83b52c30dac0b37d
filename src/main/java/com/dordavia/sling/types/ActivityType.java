/*
 * Kinds of activity; the SerializedName values let Gson map the JSON strings "0" to "8" onto these
 * constants, so "3" becomes Audio.
 */
package com.dordavia.sling.types;

import com.google.gson.annotations.SerializedName;

public enum ActivityType {
    @SerializedName("0") None,
    @SerializedName("1") Tap,
    @SerializedName("2") Image,
    @SerializedName("3") Audio,
    @SerializedName("4") Input,
    @SerializedName("5") Command,
    @SerializedName("6") Rating,
    @SerializedName("7") Gif,
    @SerializedName("8") Video
}

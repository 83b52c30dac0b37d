/*
 * Gson-mapped settings for remote storage: access key, bucket, profile, log and media folders,
 * storage URL, region and a video stream URL. Every field carries a @SerializedName equal to its
 * own name, so renaming a Java field keeps the JSON format, while editing an annotation string
 * changes it. Values are held as given with no checks, and fields absent from the JSON stay null.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UtterStorageConfiguration {
    @SerializedName("storageAccessKey")
    private String storageAccessKey;

    @SerializedName("storageBucket")
    private String storageBucket;

    @SerializedName("storageProfileFolder")
    private String storageProfileFolder;

    @SerializedName("storageLogFolder")
    private String storageLogFolder;

    @SerializedName("storageMediaFolder")
    private String storageMediaFolder;

    /**
     * storageUrl and videoStreamUrl are plain strings; nothing here checks that they form valid
     * URLs.
     */
    @SerializedName("storageUrl")
    private String storageUrl;

    @SerializedName("region")
    private String region;

    @SerializedName("videoStreamUrl")
    private String videoStreamUrl;

    public String getStorageAccessKey() {
        return storageAccessKey;
    }

    public void setStorageAccessKey(String storageAccessKey) {
        this.storageAccessKey = storageAccessKey;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public void setStorageBucket(String storageBucket) {
        this.storageBucket = storageBucket;
    }

    public String getStorageProfileFolder() {
        return storageProfileFolder;
    }

    public void setStorageProfileFolder(String storageProfileFolder) {
        this.storageProfileFolder = storageProfileFolder;
    }

    public String getStorageLogFolder() {
        return storageLogFolder;
    }

    public void setStorageLogFolder(String storageLogFolder) {
        this.storageLogFolder = storageLogFolder;
    }

    public String getStorageMediaFolder() {
        return storageMediaFolder;
    }

    public void setStorageMediaFolder(String storageMediaFolder) {
        this.storageMediaFolder = storageMediaFolder;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getVideoStreamUrl() {
        return videoStreamUrl;
    }

    public void setVideoStreamUrl(String videoStreamUrl) {
        this.videoStreamUrl = videoStreamUrl;
    }
}

/*
 * Gson model of one remote page as the server sends it. It holds the page's id, name, URL and URL
 * input parameter names, its priority and show count, and a cross-enabled flag. It also nests a
 * RemotePageConfigurations for thresholds and a RemotePageUserData for this user's progress.
 * RespRemotePages carries a list of these, and RemotePageData wraps one with a separate id.
 */
package com.dordavia.sling.model.remotepages.nps.wire;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RemotePage {
    	/**
    	 * The server's key is "_id", not "id", so renaming this annotation breaks the mapping.
    	 */
    	@SerializedName("_id")
        private String id;
    	/**
    	 * The getter is isCrossEnabled() and the setter is setIsCrossEnabled(), so bean-style
    	 * tools that expect setCrossEnabled will not find the setter.
    	 */
    	@SerializedName("isCrossEnabled")
        private boolean isCrossEnabled;
    	@SerializedName("name")
        private String name;
    	/**
    	 * A primitive int, so a missing key reads as 0, the same as an explicit zero.
    	 */
    	@SerializedName("noOfTimesToBeShown")
        private int noOfTimesToBeShown;
    	@SerializedName("pageConfigurations")
        private RemotePageConfigurations pageConfigurations;
    	@SerializedName("priority")
        private int priority;
    	@SerializedName("url")
        private String url;
    	/**
    	 * Null when the key is absent, not an empty list.
    	 */
    	@SerializedName("urlInputParams")
        private List<String> urlInputParams;
        /**
         * Null when the server sends no per-user state. Check it before calling
         * isRemotePageFlowCompleted.
         */
        @SerializedName("userData")
        private RemotePageUserData userData;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }


        public int getNoOfTimesToBeShown() {
            return noOfTimesToBeShown;
        }

        public RemotePageConfigurations getPageConfigurations() {
            return pageConfigurations;
        }

        public int getPriority() {
            return priority;
        }

        public String getUrl() {
            return url;
        }

        public List<String> getUrlInputParams() {
            return urlInputParams;
        }

        public RemotePageUserData getUserData() {
            return userData;
        }

        public boolean isCrossEnabled() {
            return isCrossEnabled;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIsCrossEnabled(boolean isCrossEnabled) {
            this.isCrossEnabled = isCrossEnabled;
        }

        public void setName(String name) {
            this.name = name;
        }


        public void setNoOfTimesToBeShown(int noOfTimesToBeShown) {
            this.noOfTimesToBeShown = noOfTimesToBeShown;
        }

        public void setPageConfigurations(RemotePageConfigurations pageConfigurations) {
            this.pageConfigurations = pageConfigurations;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUrlInputParams(List<String> urlInputParams) {
            this.urlInputParams = urlInputParams;
        }

        public void setUserData(RemotePageUserData userData) {
            this.userData = userData;
        }
    }

/*
 * Connection settings for one live-chat backend: app id, API key, project id, database URL and an
 * extra key. There is no @SerializedName, so Gson matches JSON keys to field names such as dbUrl
 * and xApiKey under the naming policy in use.
 */
package com.dordavia.sling.model;

public class LiveChatServerConfiguration {

	String appId;
	String apiKey;
	String projectId;
	String dbUrl;
	String xApiKey;

	public String getApiKey() {
		return apiKey;
	}

	public String getAppId() {
		return appId;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getxApiKey() {
		return xApiKey;
	}

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setxApiKey(String xApiKey) {
        this.xApiKey = xApiKey;
    }
}

/*
 * Holds one session report for a user and topic: session id and type, report time, right and wrong
 * counts with a normalized right count, plus the topic name and report JSON text. As an Item, its
 * isCategory returns false.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UserReports implements Item {

	
	private String userName;
	
	@SerializedName("sessionId")
	private long sessionId;
	
	/**
	 * sessionType is public, so code can change it without calling setSessionType.
	 */
	@SerializedName("sessionType")
	public int sessionType;
	
	/**
	 * JSON key timeStamp maps to reportTS and report maps to reportsJson. Renaming these fields
	 * keeps the JSON format, but changing the annotation strings does not.
	 */
	@SerializedName("timeStamp")
	private long reportTS;
	
	@SerializedName("topicId")
	private int topicId;
	
	@SerializedName("topicName")
	private String topicName;
	
	@SerializedName("report")
	private String reportsJson;

    /**
     * The counts and userName have no annotation, so Gson uses their field names as keys.
     */
    private int rightCount;
    private int wrongCount;
	private float rightCountNormalized;

    /**
     * topicName and reportsJson are not set here and stay null until their setters or JSON fill
     * them. The timeStamp argument goes into reportTS.
     */
    public UserReports(String userName, int topicId, long sessionId, int sessionType, int rightCount, int wrongCount, float rightCountNormalized, long timeStamp) {
		this.userName = userName;
		this.sessionId = sessionId;
		this.sessionType = sessionType;
		this.reportTS = timeStamp;
		this.topicId = topicId;
        this.rightCount = rightCount;
        this.wrongCount = wrongCount;
        this.rightCountNormalized = rightCountNormalized;

	}

    public long getReportTS() {
		return reportTS;
	}
	public int getRightCount() {
		return rightCount;
	}

	public float getRightCountNormalized() {
		return rightCountNormalized;
	}
	public long getSessionId() {
		return sessionId;
	}

	public int getSessionType() {
		return sessionType;
	}
	public int getTopicId() {
		return topicId;
	}

	public String getTopicName() {
		return topicName;
	}

	public String getUserName() {
		return userName;
	}
	public int getWrongCount() {
		return wrongCount;
	}

	public void setReportTS(long reportTS) {
		this.reportTS = reportTS;
	}

	public void setReportsJson(String reportsJson) {
		this.reportsJson = reportsJson;
	}

	public void setRightCount(int rightCount) {
		this.rightCount = rightCount;
	}

	public void setRightCountNormalized(float rightCountNormalized) {
		this.rightCountNormalized = rightCountNormalized;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setWrongCount(int wrongCount) {
		this.wrongCount = wrongCount;
	}

	@Override
	public boolean isCategory() {
		return false;
	}
}

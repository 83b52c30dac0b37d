package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Topic level of the report, one entry per topic in ProductTopicReportResponse's "topics" list. It
 * holds a topic id, a status code, a topic count, a session id and that topic's per-session
 * TopicReportsItem list. Int and long fields read 0 when their key is absent, and the list reads
 * null.
 */
public class TopicsItem {

	@SerializedName("sessionId")
	private long sessionId;

	@SerializedName("status")
	private int status;

	@SerializedName("topicCount")
	private int topicCount;

	@SerializedName("topicId")
	private int topicId;

	/**
	 * The JSON key is the singular "topicReport", while the field and accessors are plural. Keep
	 * the annotation if the field is renamed.
	 */
	@SerializedName("topicReport")
	private List<TopicReportsItem> topicReports;

	public long getSessionId() {
		return sessionId;
	}

	public int getStatus() {
		return status;
	}

	public int getTopicCount() {
		return topicCount;
	}

	public int getTopicId() {
		return topicId;
	}

	public List<TopicReportsItem> getTopicReports() {
		return topicReports;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setTopicReports(List<TopicReportsItem> topicReports) {
		this.topicReports = topicReports;
	}
}

package com.dordavia.sling.model;

import android.util.Base64;

public class TutorFeedback {

	private long sessionId;

	// tutor name
	private String tutorName;

	// student name
	private String studentName;

	// session completion time stamp
	private long timeStamp;

	// Base64 encoded feedback
	private String feedBack;

	public TutorFeedback(long sessionId, String tutorName, String studentName, long timeStamp, String feedBack) {
		this.sessionId = sessionId;
		this.tutorName = tutorName;
		this.studentName = studentName;
		this.timeStamp = timeStamp;
		// Stored Base64-encoded using the platform default charset; null stays null. E.g. "ok" is
		// stored as "b2s=" plus a trailing newline, which DEFAULT adds.
		this.feedBack = feedBack != null ? Base64.encodeToString(feedBack.getBytes(), Base64.DEFAULT) : null;
	}

	/**
	 * @return the decoded feedBack
	 */
	public String getFeedBack() {
		// Invalid Base64 makes decode throw IllegalArgumentException.
		return feedBack != null ? (new String(Base64.decode(feedBack, Base64.DEFAULT))) : null;
	}

	/**
	 * @return the sessionId
	 */
	public long getSessionId() {
		return sessionId;
	}

	/**
	 * @return the studentName
	 */
	public String getStudentName() {
		return studentName;
	}

	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @return the tutorName
	 */
	public String getTutorName() {
		return tutorName;
	}

	/**
	 * @param feedBack
	 *            the feedBack to set
	 */
	public void setFeedBack(String feedBack) {
		// Stores the value as given, without encoding; getFeedBack will Base64-decode it, so pass
		// an already encoded string.
		this.feedBack = feedBack;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @param studentName
	 *            the studentName to set
	 */
	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	/**
	 * @param timeStamp
	 *            the timeStamp to set
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @param tutorName
	 *            the tutorName to set
	 */
	public void setTutorName(String tutorName) {
		this.tutorName = tutorName;
	}

}

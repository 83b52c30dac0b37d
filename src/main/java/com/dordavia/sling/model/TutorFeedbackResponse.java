package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TutorFeedbackResponse {

	// completed sessions count and tutor feedback
	@SerializedName("completedSessionCount")
	private int completedSessionCount;

	@SerializedName("groupName")
	private String groupName;

	/**
	 * Gson fills these items without calling the encoding constructor, so each feedBack holds the
	 * raw server string, which getFeedBack Base64-decodes.
	 */
	@SerializedName("feedbackResponse")
	private ArrayList<TutorFeedback> feedbackList;

	/**
	 * @return the completedSessionCount
	 */
	public int getCompletedSessionCount() {
		return completedSessionCount;
	}

	/**
	 * @return the feedbackList
	 */
	public ArrayList<TutorFeedback> getFeedbackList() {
		// Null when the JSON had no feedbackResponse key.
		return feedbackList;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param completedSessionCount
	 *            the completedSessionCount to set
	 */
	public void setCompletedSessionCount(int completedSessionCount) {
		this.completedSessionCount = completedSessionCount;
	}

	/**
	 * @param feedbackList
	 *            the feedbackList to set
	 */
	public void setFeedbackList(ArrayList<TutorFeedback> feedbackList) {
		this.feedbackList = feedbackList;
	}

	/**
	 * @param groupName
	 *            the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}

/*
 * Request holder that pairs a student name with a feedback count, both set in the constructor and
 * replaceable through setters. It has no Gson annotations, so any serialized keys follow the field
 * names.
 */
package com.dordavia.sling.model;

public class GetFeedbackRequest {

	private String studentName;
	private int feedbackCnt;

	public GetFeedbackRequest(String studentName, int feedbackCnt) {
		this.studentName = studentName;
		this.feedbackCnt = feedbackCnt;
	}

    public int getFeedbackCnt() {
        return feedbackCnt;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setFeedbackCnt(int feedbackCnt) {
        this.feedbackCnt = feedbackCnt;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }
}

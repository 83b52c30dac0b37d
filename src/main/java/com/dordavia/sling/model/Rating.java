/*
 * Holds the ratings for one session given by a student and by a tutor, each paired with the
 * rater's name. The constructor is private, so instances come only from the nested RatingBuilder.
 * The builder fixes the session id and name up front and lets either side's rating be added in any
 * order through chained calls. build then copies the current values into a new Rating. Setters
 * called on that Rating afterwards do not feed back into the builder.
 */
package com.dordavia.sling.model;

public class Rating {

    private long sessionId;

    private String sessionName;

    private float ratingFromStudent;

    private float ratingFromTutor;

    private String studentName;

    private String tutorName;

    private Rating(long mSessionId, String mSessionName, float mRatingFromStudent, float mRatingFromTutor,
                   String mStudentName, String mTutorName) {
        this.sessionId = mSessionId;
        this.sessionName = mSessionName;
        this.ratingFromStudent = mRatingFromStudent;
        this.ratingFromTutor = mRatingFromTutor;
        this.studentName = mStudentName;
        this.tutorName = mTutorName;
    }

    public float getRatingFromStudent() {
        return ratingFromStudent;
    }

    public float getRatingFromTutor() {
        return ratingFromTutor;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getTutorName() {
        return tutorName;
    }

    public void setRatingFromStudent(float ratingFromStudent) {
        this.ratingFromStudent = ratingFromStudent;
    }

    public void setRatingFromTutor(float ratingFromTutor) {
        this.ratingFromTutor = ratingFromTutor;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public static class RatingBuilder {

        private final long sessionId;

        private final String sessionName;

        private float ratingByStudent;

        private float ratingByTutor;

        private String studentName;

        private String tutorName;


        /**
         * The session id and name are final here, so they must be known when the builder is
         * created and cannot change before build.
         */
        public RatingBuilder(long sessionId, String sessionName) {
            this.sessionId = sessionId;
            this.sessionName = sessionName;
        }

        /**
         * A rating that was never set stays 0.0f with a null name, so a score of 0 cannot be told
         * apart from no rating at all.
         */
        public Rating build() {
            return new Rating(this.sessionId, this.sessionName, this.ratingByStudent, this.ratingByTutor,
                    this.studentName, this.tutorName);
        }

        /**
         * Sets the score and the name together and returns this for chaining; a second call
         * replaces both.
         */
        public RatingBuilder setRatingByStudent(float rating, String studentName) {
            this.ratingByStudent = rating;
            this.studentName = studentName;
            return this;
        }

        public RatingBuilder setRatingByTutor(float rating, String tutorName) {
            this.ratingByTutor = rating;
            this.tutorName = tutorName;
            return this;
        }
    }
}

/*
 * Holds one session's ids, participant ids and names, start and end times, ratings, trend and
 * active flag, and converts it to and from JSON text in two ways. Gson uses the annotated keys
 * "sessionId" and "tutorId". fromJson and toJson use org.json with the keys "session_id",
 * "tutor_id" and "student_id", so the two routes do not share key names for those fields. copy
 * refreshes an existing instance from another without touching its local id, simple rating or
 * conversation list.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    /**
     * mId, mRating and chatConversations are not written or read by fromJson, toJson or copy, so
     * they exist only on this object.
     */
    private long mId;
    @SerializedName("sessionId")
    private long mSessionId;
    private String mName;
    private int mRating;
    /**
     * The session rating is a float while the tutor and student ratings are ints. fromJson reads
     * it through a string, so a plain JSON number and a quoted number both parse.
     */
    private float mRatingForSession;
    private int mRatingByTutor;
    private int mRatingByStudent;
    private long mSessionStartTime;
    private long mSessionEndTime;
    @SerializedName("tutorId")
    private String mTutorId;
    private String mStudentId;
    private String mTutorName;
    private String mStudentName;
    private String mTrendName;
    private boolean mIsActive;
    private int mTrendId;

    /**
     * Starts null and is set only through setChatConversations.
     */
    private ArrayList<ChatConversation> chatConversations;

    /**
     * Leaves every field at its default of 0, null or false. fromJson starts from this state.
     */
    public Session(){}

    /**
     * id is an int widened into the long mId, and mRating is not set here, so it stays 0. tutorId,
     * studentId, trendName, tutorName and studentName are adjacent Strings in a different order
     * than the field declarations, so a swapped argument compiles silently.
     */
    public Session(int id, long sessionId, String name, float ratingSession,
                   int ratingTutor, int ratingStudent, long startTime, long endTime, String tutorId,
                   String studentId, String trendName, String tutorName, String studentName,
                   boolean isActive,int trendId) {
        mId = id;
        mSessionId = sessionId;
        mName = name;
        mRatingForSession = ratingSession;
        mRatingByTutor = ratingTutor;
        mRatingByStudent = ratingStudent;
        mSessionStartTime = startTime;
        mSessionEndTime = endTime;
        mTutorId = tutorId;
        mStudentId = studentId;
        mTutorName = tutorName;
        mStudentName = studentName;
        mTrendName = trendName;
        mIsActive = isActive;
        mTrendId = trendId;
    }

    /**
     * Returns null only when the text is not a JSON object and the JSONObject constructor throws.
     * Missing keys fall back through the opt methods to 0, "" or false. For example,
     * {"session_id":7,"ratingForSession":4.5} gives sessionId 7, rating 4.5f, name "", tutorId ""
     * and isActive false.
     */
    public static Session fromJson(String jsonSession) {
        Session session = new Session();

        try {
            JSONObject jsonObject = new JSONObject(jsonSession);
            session.mSessionId = jsonObject.optLong("session_id");
            session.mName = jsonObject.optString("name");
            // optString also turns a numeric value such as 4.5 into "4.5", which lets the float
            // that toJson writes be read back.
            String strSessionRating = jsonObject.optString("ratingForSession");
            // optString yields "" for a missing key, so treat empty like absent
            session.mRatingForSession = Float.parseFloat((strSessionRating != null && !strSessionRating.isEmpty()) ? strSessionRating : "0");
            session.mRatingByStudent = jsonObject.optInt("ratingByStudent");
            session.mRatingByTutor = jsonObject.optInt("ratingByTutor");
            session.mSessionStartTime = jsonObject.optLong("sessionStartTime");
            session.mSessionEndTime = jsonObject.optLong("sessionEndTime");
            session.mTutorId = jsonObject.optString("tutor_id");
            session.mStudentId = jsonObject.optString("student_id");
            session.mIsActive = jsonObject.optBoolean("isActive");
            session.mTutorName = jsonObject.optString("tutorName");
            session.mStudentName = jsonObject.optString("studentName");
            session.mTrendName = jsonObject.optString("trendName");
            session.mTrendId = jsonObject.optInt("trendId");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return session;
    }

    /**
     * session must be non-null. It writes the same fourteen keys that fromJson reads, so a round
     * trip keeps those fields. Putting a null String removes that key in org.json, so a null
     * tutorName comes back from fromJson as "".
     */
    public static String toJson(Session session) {
        JSONObject jsonSession = new JSONObject();
        try {
            jsonSession.put("session_id", session.getSessionId());
            jsonSession.put("name", session.getName());
            jsonSession.put("ratingForSession", session.getRatingForSession());
            jsonSession.put("ratingByStudent", session.getRatingByStudent());
            jsonSession.put("ratingByTutor", session.getRatingByTutor());
            jsonSession.put("sessionStartTime", session.getSessionStartTime());
            jsonSession.put("sessionEndTime", session.getSessionEndTime());
            jsonSession.put("tutor_id", session.getTutorId());
            jsonSession.put("student_id", session.getStudentId());
            jsonSession.put("isActive", session.isActive());
            jsonSession.put("tutorName", session.getTutorName());
            jsonSession.put("studentName", session.getStudentName());
            jsonSession.put("trendName", session.getTrendName());
            jsonSession.put("trendId", session.getTrendId());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonSession.toString();
    }

    /**
     * Copies the persisted fields from session. mId, mRating and chatConversations keep
     * this object's values. A null argument throws NullPointerException.
     */
    public void copy(Session session) {
        this.mSessionId = session.mSessionId;
        this.mName = session.mName;
        this.mRatingForSession = session.mRatingForSession;
        this.mRatingByTutor = session.mRatingByTutor;
        this.mRatingByStudent = session.mRatingByStudent;
        this.mSessionStartTime = session.mSessionStartTime;
        this.mSessionEndTime = session.mSessionEndTime;
        this.mTutorId = session.mTutorId;
        this.mStudentId = session.mStudentId;
        this.mTutorName = session.mTutorName;
        this.mStudentName = session.mStudentName;
        this.mTrendName = session.mTrendName;
        this.mIsActive = session.mIsActive;
        this.mTrendId = session.mTrendId;
    }

    /**
     * Returns the stored list itself, not a copy, so callers who change it change this session's
     * list.
     */
    public ArrayList<ChatConversation> getChatConversations() {
        return chatConversations;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getRating() {
        return mRating;
    }

    public int getRatingByStudent() {
        return mRatingByStudent;
    }

    public int getRatingByTutor() {
        return mRatingByTutor;
    }

    public float getRatingForSession() {
        return mRatingForSession;
    }

    public long getSessionEndTime() {
        return mSessionEndTime;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public long getSessionStartTime() {
        return mSessionStartTime;
    }

    public String getStudentId() {
        return mStudentId;
    }

    public String getStudentName() {
        return mStudentName;
    }

    public int getTrendId() {
        return mTrendId;
    }

    public String getTrendName() {
        return mTrendName;
    }

    public String getTutorId() {
        return mTutorId;
    }

    public String getTutorName() {
        return mTutorName;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    public void setChatConversations(ArrayList<ChatConversation> chatConversations) {
        this.chatConversations = chatConversations;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRating(int rating) {
        mRating = rating;
    }

    public void setRatingByStudent(int ratingByStudent) {
        mRatingByStudent = ratingByStudent;
    }

    public void setRatingByTutor(int ratingByTutor) {
        mRatingByTutor = ratingByTutor;
    }

    public void setRatingForSession(float ratingForSession) {
        mRatingForSession = ratingForSession;
    }

    public void setSessionEndTime(long sessionEndTime) {
        mSessionEndTime = sessionEndTime;
    }

    public void setSessionId(long sessionId) {
        mSessionId = sessionId;
    }

    public void setSessionStartTime(long sessionStartTime) {
        mSessionStartTime = sessionStartTime;
    }

    public void setStudentId(String studentId) {
        mStudentId = studentId;
    }

    public void setStudentName(String studentName) {
        mStudentName = studentName;
    }

    public void setTrendId(int trendId) {
        mTrendId = trendId;
    }

    public void setTrendName(String trendName) {
        mTrendName = trendName;
    }

    public void setTutorId(String tutorId) {
        mTutorId = tutorId;
    }

    public void setTutorName(String tutorName) {
        mTutorName = tutorName;
    }
}

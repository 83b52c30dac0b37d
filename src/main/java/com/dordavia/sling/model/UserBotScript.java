/*
 * Records one user's run through a bot script: session, topic, timing, progress, and the
 * comma-separated strings of resumable bubbles and downloaded files. An object is built either
 * from explicit values or from a database Cursor row. The two helpers that turn in-memory
 * collections into those comma-separated strings only return the string; neither sets a field.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class UserBotScript{
	/**
	 * Starts at -1, but both constructors overwrite it.
	 */
	private long sessionId = -1;
	private String userName;
	private String scriptName;
	private int topicId;
	/**
	 * Defaults to 1 when built from explicit values; the Cursor constructor replaces it with the
	 * stored value.
	 */
	private int progressStatus = 1;
	private long botStartedTimeStamp;
	private long botCompletionTimeStamp;
	private String resumableBubbles; //comma-separated list of "conversationId-fileId" entries
	private String filesDownloaded;
	private BotScriptScores botScriptScores;


	public UserBotScript(String userName, String scriptName, int topicId,
			long sessionId, long botStartedTimeStamp) {
		super();
		this.userName = userName;
		this.scriptName = scriptName;
		this.topicId = topicId;
		this.sessionId = sessionId;
		this.botStartedTimeStamp = botStartedTimeStamp;
	}

	public long getBotCompletionTimeStamp() {
		return botCompletionTimeStamp;
	}

	public BotScriptScores getBotScriptScores() {
		return botScriptScores;
	}

	public long getBotStartedTimeStamp() {
		return botStartedTimeStamp;
	}

	public String getFilesDownloaded() {
		return filesDownloaded;
	}

	/**
	 * Joins the set's elements with commas and no spaces, in the set's iteration order, which a
	 * HashSet does not fix: {"a","b"} may give "a,b" or "b,a". An empty set gives an empty string.
	 * The parameter shadows the field of the same name, and the field is left unchanged.
	 */
	public String getFilesDownloadedFromArray(HashSet<String> filesDownloaded){
		ArrayList<Object> filesDownloadedArray = new ArrayList<Object> (Arrays.asList (filesDownloaded.toArray()));
		String filesDownloadedString = "";
		if(filesDownloadedArray.isEmpty() == false) {
			for (int i = 0; i < filesDownloadedArray.size(); i++) {
				filesDownloadedString += filesDownloadedArray.get(i);
				if (i < filesDownloadedArray.size() - 1) {
					filesDownloadedString += ",";
				}
			}
		}
		return filesDownloadedString;
	}

	public int getProgressStatus() {
		return progressStatus;
	}

	public String getResumableBubbles() {
		return resumableBubbles;
	}

	/**
	 * Writes each entry as the conversation id, a hyphen, then the file id, with commas between
	 * entries. Conversations (12, "f3") and (15, "f9") give "12-f3,15-f9". An empty list gives "",
	 * and a null file id is written as the text null.
	 */
	public String getResumableBubblesFromArray(ArrayList<BotChatConversation> resumableBubbles){
		String resumableBubblesString = "";
		for (int i = 0; i < resumableBubbles.size(); i++){
			BotChatConversation conversation = resumableBubbles.get(i);
			long conversationID = conversation.getId();
			String fileID = conversation.getFileId();

			resumableBubblesString += String.valueOf(conversationID) + "-" + fileID;
			if (i < resumableBubbles.size() - 1) {
				resumableBubblesString += ",";
			}
		}
		return resumableBubblesString;
	}

	public String getScriptName() {
		return scriptName;
	}

	public long getSessionId() {
		return sessionId;
	}

	public int getTopicId() {
		return topicId;
	}

	public String getUsername() {
		return userName;
	}

	public void setBotCompletionTimeStamp(long botCompletionTimeStamp) {
		this.botCompletionTimeStamp = botCompletionTimeStamp;
	}

	public void setBotScriptScores(BotScriptScores botScriptScores) {
		this.botScriptScores = botScriptScores;
	}

	public void setBotStartedTimeStamp(long botStartedTimeStamp) {
		this.botStartedTimeStamp = botStartedTimeStamp;
	}

	public void setProgressStatus(int progressStatus) {
		this.progressStatus = progressStatus;
	}

	public void setResumableBubbles(String resumableBubbles) {
		this.resumableBubbles = resumableBubbles;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Reads each field by column name, so the query must return columns named exactly sessionId,
	 * userName, scriptName, topicId, progressStatus, botStartedTimeStamp, botCompletionTimeStamp,
	 * resumableBubbles and filesDownloaded. botScriptScores is not read here and stays null.
	 */
	public UserBotScript(Cursor cursor) {
		super();
		this.sessionId = cursor.getLong(cursor.getColumnIndex("sessionId"));
		this.userName = cursor.getString(cursor.getColumnIndex("userName"));
		this.scriptName = cursor.getString(cursor.getColumnIndex("scriptName"));
		this.topicId = cursor.getInt(cursor.getColumnIndex("topicId"));
		this.progressStatus = cursor.getInt(cursor.getColumnIndex("progressStatus"));
		this.botStartedTimeStamp = cursor.getLong(cursor.getColumnIndex("botStartedTimeStamp"));
		this.botCompletionTimeStamp = cursor.getLong(cursor.getColumnIndex("botCompletionTimeStamp"));
		this.resumableBubbles = cursor.getString(cursor.getColumnIndex("resumableBubbles"));
		this.filesDownloaded = cursor.getString(cursor.getColumnIndex("filesDownloaded"));
	}

}

/*
 * Writes bot started and bot completed events, plus scores, to a Firebase Realtime Database. Each
 * send first calls getDatabase, which returns null, and so skips the write, when the Trend is null
 * or a walkthrough bot, when no sanitized last-logged user name is cached, when the
 * firebase_database_enabled resource is false, or when the URL is empty. The cached user name only
 * gates writes; the record itself holds the session user name from buildEventData.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.FirebaseAuthUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import core.framework.common.logging.Logger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

public class GooruEventsController {
	private static     String  logTag           = "GooruEventsController";
	//EVENT TYPES : START
	public static      String  botStartedEvent  = "botStarted";
	public static      String  botCompletedEvent= "botCompleted";
	public static      String  scoreEvent       = "score";
	//EVENT TYPES : END

	private static final GooruEventsController instance         = new GooruEventsController();
	private static      String  databaseUrl      = "https://your-project-id.firebaseio.com";
	/**
	 * Filled lazily from LAST_LOGGED_USER_NAME and reloaded on every check while it stays empty.
	 */
	private             String  cachedUserName   = null;
	private             DatabaseReference database;

	private GooruEventsController() {

	}

	public static GooruEventsController getInstance() {
		return instance;
	}

	private DatabaseReference getDatabase(Trend trend) {

		if(!isTrackable(trend)){
			return null;
		}
		if (isEventsDisabled() || StringUtils.isEmpty(databaseUrl)) {
			return null;
		}

		return FirebaseDatabase.getInstance(databaseUrl).getReference();
	}

	private String getCachedUserName() {
		if (StringUtils.isEmpty(cachedUserName)) {
			loadCachedUserName();
		}
		return cachedUserName;
	}

	/**
	 * Triggers Firebase authentication as a side effect and always returns false, so it never
	 * disables events by itself.
	 */
	private boolean isBlocked() {
		FirebaseAuthUtils.authenticateIfNeeded();
		return false;
	}

	private boolean isEventsDisabled() {
		return isBlocked() || StringUtils.isEmpty(getCachedUserName()) || (!UtterApp.appContext.getResources().getBoolean(R.bool.firebase_database_enabled));
	}

	private boolean isTrackable(Trend trend){
		if(trend == null || trend.isWalkthroughBot()){
			return false;
		}
	return true;
	}

	private void loadCachedUserName() {
		String username = SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", "");
		if (StringUtils.isNotBlank(username)) {
			cachedUserName = StringUtils.sanitize(username);
		}
	}

	/**
	 * The fKey combines the session user name and the trend id and is passed through sanitize:
	 * user "alice" and trend 42 give the input "alice_42". isTest is true only when getIsTestBot()
	 * returns 1.
	 */
	public HashMap buildEventData(Trend trend) {
		String userName = UserSessionManager.getInstance().getUserName();
		String fkey = StringUtils.sanitize(userName + "_" + trend.getTrendId());
		HashMap params = new HashMap();
		params.put("userName", userName);
		params.put("timeStamp", System.currentTimeMillis());
		params.put("fKey", fkey);
		params.put("topicId", trend.getTrendId());
		params.put("isTest", trend.getIsTestBot()==1?true:false);
		params.put("appId", AppConstants.getVersionCode());
		return params;
	}


	/**
	 * Does nothing when getDatabase returns null. The shared database field is overwritten on each
	 * send.
	 */
	public void sendBotCompletedEvent(HashMap<String,Object> scoreMap,Trend trend) {
		database = getDatabase(trend);
		if(database==null){
			return;
		}
		HashMap params = buildEventData(trend);
		// A push key, generated once and on the client side, is reused under both the completed
		// and score nodes, so a completion and its score share an id.
		String eventId =  database.child(botCompletedEvent).push().getKey();
		database.child(botCompletedEvent).child(eventId).setValue(params)
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						exception.printStackTrace();
						Logger.log(Log.DEBUG, logTag, "sendBotCompleteEvent onFailure : " + exception.getMessage());
					}
				});
		database.child(scoreEvent).child(eventId).setValue(scoreMap)
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						exception.printStackTrace();
						Logger.log(Log.DEBUG, logTag, "sendBotCompleteEvent score onFailure : " + exception.getMessage());
					}
				});
	}

	public void sendBotStartedEvent(Trend trend) {
		database = getDatabase(trend);
		if(database==null){
			return;
		}
		HashMap params = buildEventData(trend);
		// Started events get their own push key and have no paired score record.
		database.child(botStartedEvent).push().setValue(params)
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						Logger.log(Log.DEBUG, logTag, "sendBotStartEvent onFailure : " + exception.getMessage());
					}
				});
	}
}

/*
 * Runs one learner-to-tutor chat session at a time, as a single instance that listens on five
 * event channels. It turns incoming messages, commands, delivery receipts, validity checks and
 * feedback results into database writes, messages to the peer, timers and screen launches. Every
 * command passes through dispatchAction, where silent means the command came from this device and
 * non-silent means it came from the peer. The learner sends a start command and arms request and
 * acknowledgement timeouts in handleSessionStarted; the tutor holds the request in pendingAction
 * until the user accepts, rejects or ignores it. Once a session is accepted, a validation task and
 * a resend task repeat until closeSession cancels them.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.BackgroundHandlerThread;
import com.dordavia.sling.NotificationHelper;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.api.TypingStatusEvent;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.ChatActionManager;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.ChatConversationQuery;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.GetFeedbackRequest;
import com.dordavia.sling.model.Rating;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.SessionAcknowledgement;
import com.dordavia.sling.model.SessionReport;
import com.dordavia.sling.model.SessionRequest;
import com.dordavia.sling.model.SessionResponse;
import com.dordavia.sling.model.SessionValidityResponse;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.TutorFeedback;
import com.dordavia.sling.model.TutorFeedbackResponse;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.CustomPopUpController;
import com.dordavia.sling.ui.ScrChatConversation;
import com.dordavia.sling.ui.ScrRating;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ExtensibleCountDownTimer;
import com.dordavia.sling.util.ItemInfo;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.SessionStatus;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatController implements EventListener {

	/**
	 * Created eagerly when the class loads; the constructor registers this instance on the event
	 * channels, so the first getInstance call also subscribes it.
	 */
	private static final ChatController INSTANCE = new ChatController();
	/**
	 * Role codes compared against currentRole in ackTimeoutTask: 0 for learner, 1 for tutor, and
	 * -1 while the role is unknown.
	 */
	private static int LEARNER_ROLE = 0;
	private MediaDownloadListener downloadListener;
	private MediaUploadListener uploadListener;

	/**
	 * True from the moment a tutor is shown an incoming request; while it is true, further
	 * requests are declined as BUSY_IN_SESSION. It is cleared when the request is rejected or
	 * ignored, and on the tutor side by rateSession.
	 */
	private boolean requestPending;
	private SoundPool soundPool;
	/**
	 * Multiplies the resource value, counted in minutes, into milliseconds; for example 20 gives
	 * 20 * 60 * 1000 = 1,200,000 ms. The application context must already exist when this class
	 * loads.
	 */
	private long sessionLengthMs = UtterApp.appContext.getResources().getInteger(R.integer.session_length) * 60 * 1000;
	private boolean keyboardEnabled = true;
	private boolean micEnabled = true;

	/**
	 * Set by handleSessionStarted and by updateDeliveryStatus when a receipt arrives for
	 * startMsgId; ackTimeoutTask acts only when it holds one of the two role values.
	 */
	private int currentRole = -1;
	private int TUTOR_ROLE = 1;
	/**
	 * chatRequestTimeoutMs bounds the wait for a tutor's answer. requestExpiryMs makes a tutor
	 * decline requests whose session start time is more than 60 s old. The other three fields are
	 * the validation period, the acknowledgement wait and the resend period.
	 */
	private int chatRequestTimeoutMs = 30000;
	private int requestExpiryMs = 60000;
	private int validationIntervalMs = 1 * 60 * 1000;
	private int ackTimeoutMs = 10 * 1000;
	private int unsentRetryIntervalMs = 30 * 1000;

	private Session session;
	private Trend trend;
	private BackgroundHandler unsentRetryHandler = new BackgroundHandler();
    /**
     * Resends stored messages with status 0, then status 1, and then schedules itself again.
     * Removing the callback before posting keeps at most one copy queued. It is started on accept
     * and removed in closeSession.
     */
    private Runnable unsentRetryTask = new Runnable() {

        @Override
        public void run() {
        	Logger.log(Log.DEBUG, "ChatController", "Attempting to send Unsent messages");
        	retryPendingMessages(0);
        	
        	Logger.log(Log.DEBUG, "ChatController", "Attempting to send Undelivered messages");
        	retryPendingMessages(1);

        	unsentRetryHandler.removeCallbacks(this);
        	unsentRetryHandler.postDelayed(this, unsentRetryIntervalMs);
        }
    }; 
	
	private BackgroundHandler validationHandler = new BackgroundHandler();
    /**
     * Asks the server every minute whether the current session is still valid; the answer comes
     * back as event 80 in handleSessionValidity. It reads getSession(), so it must not run after
     * session has been cleared.
     */
    private Runnable validationTask = new Runnable() {

        @Override
        public void run() {
        	CommunicationController.getInstance().validateSession(getSession().getSessionId());
        	Logger.log(Log.DEBUG, "ChatController", "Chat Session validation fired !!");
        	validationHandler.removeCallbacks(this);
        	validationHandler.postDelayed(this, validationIntervalMs);
        }
    };
	
	private BackgroundHandler requestHandler = new BackgroundHandler();
    /**
     * Fires 30 s after handleSessionStarted unless an accept (2) or reject (22) command cancels it
     * first. It reports CHAT_REQ_TIMEOUT and passes null to endRejectedSession, which always drops
     * the session and asks for another tutor.
     */
    private Runnable requestTimeoutTask = new Runnable() {

        @Override
        public void run() {
        	Logger.log(Log.DEBUG, "ChatController", "CHAT_REQ_TIMEOUT : Chat Request Timeout, Get the next damn tutor !");
                               
        	endSessionRequest(SessionStatus.CHAT_REQ_TIMEOUT, getSession().getSessionId());
			endRejectedSession(null);
        }
    }; 
    
    private BackgroundHandler ackHandler = new BackgroundHandler();
    /**
     * Fires 10 s after the start request. It first removes the request timeout so only one path
     * ends the session, then reports a status that matches the role inferred from receipts. When
     * the role is still -1 it does nothing, and the 30 s request timeout handles the session
     * instead.
     */
    private Runnable ackTimeoutTask = new Runnable() {

        @Override
        public void run() {
        	// LEARNER_ROLE is reached when the start command's receipt came back with status 0; in
        	// that case LEARNER_CHAT_REQ_ACK_TIMEOUT is reported.
        	if (currentRole == LEARNER_ROLE) {
	        	Logger.log(Log.DEBUG, "ChatController", "LEARNER_CHAT_REQ_ACK_TIMEOUT : Session Request not sent yet , Get the next tutor for the damn student !");
	                               
	        	requestHandler.removeCallbacks(requestTimeoutTask);
	        	endSessionRequest(SessionStatus.LEARNER_CHAT_REQ_ACK_TIMEOUT, getSession().getSessionId());
				endRejectedSession(null);
        	} else if (currentRole == TUTOR_ROLE) {
        		Logger.log(Log.DEBUG, "ChatController", "TUTOR_CHAT_REQ_ACK_TIMEOUT : Session Request didn't reach to the damn tutor in time , Get the next tutor !");
	            
	        	requestHandler.removeCallbacks(requestTimeoutTask); 
	        	endSessionRequest(SessionStatus.TUTOR_CHAT_REQ_ACK_TIMEOUT, getSession().getSessionId());
				endRejectedSession(null);
        	}
        }
    };
    
    /**
     * rejectorIds holds the tutors that refused or timed out; buildSessionRequest sends the list
     * with the next request. It is cleared on accept or when the server returns no session.
     * rejectedSessionIds holds sessions already given up: a late accept for one of them is
     * answered with a cancel, and a late reject is ignored.
     */
    private ArrayList<String> rejectorIds = new ArrayList<String>();
    private ArrayList<Long> rejectedSessionIds = new ArrayList<Long>();
    /**
     * Created, extended and cancelled only inside runnables posted to the BackgroundHandlerThread
     * handler, which keeps those steps in one order.
     */
    private ExtensibleCountDownTimer sessionTimer;
	/**
	 * The incoming start request that waits for the tutor's answer (events 38, 39 and 40).
	 * rejectChatRequest reads it, so it must be set before that method runs.
	 */
	private ChatConversationAction pendingAction;
	private ChatConversationManager conversationStore;
	private CommunicationController sessionService;
	private ChatActionManager actionStore;
	/**
	 * Message id of the learner's start command; updateDeliveryStatus compares receipt ids against
	 * it to infer the role.
	 */
	private long startMsgId;
	/**
	 * The last parsed reply to requestTutorFeedback. Only the first entry of its feedback list is
	 * used, as the previous feedback inserted when a session starts.
	 */
	private TutorFeedbackResponse tutorFeedbackResponse;
	/**
	 * Ensures the previous feedback is inserted at most once per session; closeSession resets it.
	 */
	private boolean previousFeedbackAdded;
	
	/**
	 * Registration happens before the transfer listeners are created, so an event delivered during
	 * construction would find them still null.
	 */
	private ChatController() {
		conversationStore = ChatConversationManager.getInstance();
		sessionService = CommunicationController.getInstance();
		actionStore = ChatActionManager.getInstance();
		
		registerEvents();
		
		downloadListener = new MediaDownloadListener();
		uploadListener = new MediaUploadListener();
	}
	
	/**
	 * Builds a command addressed from this user to the peer, with the sender and recipient
	 * resolved by ChatMessageSender from the session. The message id is left unset here;
	 * dispatchAction assigns it.
	 */
	private ChatConversationAction createAction(Session session, int action) {
		ChatConversationAction command = new ChatConversationAction();
		command.setSessionId(session.getSessionId());
		command.setFromId(ChatMessageSender.getFromId(session));
		command.setToId(ChatMessageSender.getToId(session));
		command.setAction(action);
		command.setTimestamp(System.currentTimeMillis());
		
		return command;
	}
	
	/**
	 * Renders a command as a type 5 conversation line, using either a formatted string or, for the
	 * camera commands, a resource id. Only the action codes listed in the switch set any text.
	 */
	private ChatConversation toConversation(ChatConversationAction action) {
		ChatConversation conversation = new ChatConversation();
		conversation.setType(5);
		String text = null;
		boolean displayText = false;
		int textResId = -1;
		switch (action.getAction()) {
			case 1: // session start request
				// For a start request the feedback group and the completed session count are only
				// logged; the text shown is the same as for an accept.
				String tutorFeedbackStr = "";
				int completedSessionCnt = 0;
				if (tutorFeedbackResponse != null) {
					tutorFeedbackStr = tutorFeedbackResponse.getGroupName();
					completedSessionCnt = tutorFeedbackResponse.getCompletedSessionCount();
					Logger.log(Log.DEBUG, "ChatController", "getConversationForCommand(): tutorFeedback NOT NULL");
				}
				
				Logger.log(Log.DEBUG, "ChatController", "getConversationForCommand(): group = " + tutorFeedbackStr + " completedSessionsCnt = " + completedSessionCnt);
				text = formatTimestampedText(R.string.str_cmd_session_started);
				break;
				
			case 2: // session accepted
				text = formatTimestampedText(R.string.str_cmd_session_started);
				break;
				
			case 3: // session ended
				text = formatTimestampedText(R.string.str_cmd_session_ended);
				break;
				
			case 6: // keyboard enabled
				// Learners get fixed wording. Tutors get wording that names the student, read from
				// the stored session, so that session must be in ChatConversationManager.
				if (UtterApp.isStandardUser) {
					text = UtterApp.appContext.getString(R.string.str_cmd_keyboard_enabled_learner);
				} else {
					text = String.format(UtterApp.appContext.getString(R.string.str_cmd_keyboard_enabled_tutor), ChatConversationManager.getInstance().getSession(action.getSessionId()).getStudentName());
				}
				displayText = true;
				break;
				
			case 7: // keyboard disabled
				if (UtterApp.isStandardUser) {
					// dispatchAction clears keyboardEnabled before this line is built, so the flag
					// already shows the new state. For example, if the mic was already off,
					// disabling the keyboard picks the combined "keyboard and mic disabled" text.
					boolean isMicDisabledAlso = !isMicEnabled() && !keyboardEnabled;
					String tutorName = ChatConversationManager.getInstance().getSession(action.getSessionId()).getTutorName();
					text = String.format(UtterApp.appContext.getString(R.string.str_cmd_keyboard_mic_disabled_learner), tutorName);
					
					String keyboardDisabledText = String.format(UtterApp.appContext.getString(R.string.str_cmd_keyboard_disabled_learner), tutorName);
					if (!isMicDisabledAlso) {
						text = keyboardDisabledText;
					}
				} else {
					text = String.format(UtterApp.appContext.getString(R.string.str_cmd_keyboard_disabled_tutor), ChatConversationManager.getInstance().getSession(action.getSessionId()).getStudentName());
				}
				displayText = true;
				break;
				
			case 8: // mic enabled
				if (UtterApp.isStandardUser) {
					text = UtterApp.appContext.getString(R.string.str_cmd_mic_enabled_learner);
				} else {
					text = String.format(UtterApp.appContext.getString(R.string.str_cmd_mic_enabled_tutor), ChatConversationManager.getInstance().getSession(action.getSessionId()).getStudentName());
				}
				displayText = true;
				break;
				
			case 9: // mic disabled
				if (UtterApp.isStandardUser) {
					// The mic flag is cleared in dispatchAction before this runs. If the keyboard
					// is still on, the mic-only text replaces the combined text.
					boolean isKeyboardDisabledAlso = !isMicEnabled() && !isKeyboardEnabled();
					String tutorName = ChatConversationManager.getInstance().getSession(action.getSessionId()).getTutorName();
					text = String.format(UtterApp.appContext.getString(R.string.str_cmd_keyboard_mic_disabled_learner), tutorName);
					
					String micDisabledText = String.format(UtterApp.appContext.getString(R.string.str_cmd_mic_disabled_learner), tutorName);
					if (!isKeyboardDisabledAlso) {
						text = micDisabledText;
					}
				} else {
					text = String.format(UtterApp.appContext.getString(R.string.str_cmd_mic_disabled_tutor), ChatConversationManager.getInstance().getSession(action.getSessionId()).getStudentName());
				}
				displayText = true;
				break;
				
			case 10: // camera enabled
				textResId = R.string.str_cmd_camera_enabled;
				displayText = true;
				break;
				
			case 11: // camera disabled
				textResId = R.string.str_cmd_camera_disabled;
				displayText = true;
				break;
				
			case 25: // session cancelled
				text = formatTimestampedText(R.string.str_cmd_session_cancelled);
				break;
				
			case 26: // session extended
				text = UtterApp.appContext.getString(R.string.str_cmd_session_extended);
				break;
			
			case 27: // feedback
				if (UtterApp.isStandardUser) {
					text = String.format(UtterApp.appContext.getString(R.string.cmd_feedback_student), getSession().getTutorName());
				} else {
					text = String.format(UtterApp.appContext.getString(R.string.cmd_feedback_tutor), getSession().getStudentName());
				}
				break;
			
			case 28: // previous feedback
				text = UtterApp.appContext.getString(R.string.cmd_prev_feedback);
				break;
			
			case 29: // feedback alert
				text = UtterApp.appContext.getString(R.string.cmd_feedback_alert);
				break;
			}
		
		// A null text means a resource id was chosen, which happens only for the camera commands.
		if (text != null) {
			conversation.setText(text);
		} else {
			conversation.setText(UtterApp.appContext.getString(textResId));
		}
		
		// Lines for the keyboard, mic and camera toggles get chatFrom 1 on a tutor's device and 2
		// on a learner's device; other command lines keep the default value.
		if (displayText) {
			conversation.setChatFrom(!UtterApp.isStandardUser ? 1 : 2);
		}
		conversation.setSessionId(action.getSessionId());
		conversation.setFromId(action.getFromId());
		conversation.setToId(action.getToId());
		
		return conversation;
	}
	
	public static ChatController getInstance() {
		return INSTANCE;
	}
	
	public void setKeyboardEnabled(boolean enabled) {
		keyboardEnabled = enabled;
	}
	
	public void setMicEnabled(boolean enabled) {
		micEnabled = enabled;
	}
	
	public void setTrend(Trend trend) {
		this.trend = trend;
	}
	
	/**
	 * Each call starts recording into a new file path in the collection folder.
	 */
	public void refreshAudioCollection() {
		MediaUtils audioRecorder = MediaUtils.getInstance();
		String audioFile = StoragePaths.newMediaFilePath(StoragePaths.FolderType.COLLECTION, StoragePaths.MediaType.AUDIO);
		
		audioRecorder.startAudioRecording(audioFile);
	}
	
	/**
	 * Stops the request tone and the vibration. It expects soundPool to have been set by
	 * handleChatRequest, and it runs for each of the three local answers to a request.
	 */
	private void stopAlerts() {
		soundPool.release();
		soundPool = null;
		Vibrator vibrator = (Vibrator)UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel(); 
	}
	
	
	/**
	 * Sends both sides' ratings, with their names, as they are stored on the session at the time
	 * of the call.
	 */
	private void submitRating(Session session) {

		// Prepare rating object
		Rating rating = new Rating.RatingBuilder( session.getSessionId(), session.getTrendName()).
		setRatingByStudent(session.getRatingByStudent(), session.getStudentName()).        
		setRatingByTutor(session.getRatingByTutor(), session.getTutorName()).
		build();

		CommunicationController.getInstance().postRating(rating);
	}
	
	/**
	 * The resource string receives two arguments: the current date formatted as "MMM dd" and the
	 * current time formatted as "h:mm aa".
	 */
	private String formatTimestampedText(int formatStringResId) {
		long now = System.currentTimeMillis();
		String date = TimeUtils.formatMillis("MMM dd", now);
		String time = TimeUtils.formatMillis("h:mm aa", now);
		
		return String.format(UtterApp.appContext.getString(formatStringResId), date, time);
	}
	
	public void requestTranslation(String word) {
		TranslationController.getInstance().requestTranslation(word);
	}
	
	/**
	 * Runs on the tutor side under the class lock. It returns false only when the request has
	 * expired; for example, a request whose session started 70 s ago is acknowledged as EXPIRED
	 * and dropped. pendingAction is replaced before the checks because rejectChatRequest builds
	 * its reply from it.
	 */
	private boolean handleChatRequest(ChatConversationAction action) {
		Session session = Session.fromJson(action.getStringExtra());
		long elapsedTime = System.currentTimeMillis() - session.getSessionStartTime();
		if (elapsedTime > requestExpiryMs) {
			// ignore if request is expired
			endSessionRequest(SessionStatus.EXPIRED, session.getSessionId());
			return false;
		}
		
		ChatConversationAction heldAction = pendingAction;
		boolean heldRequestPending = requestPending;
		pendingAction = action;
		
		// Both busy states come from the presence status reported by CommunicationController.
		boolean busy = (CommunicationController.getInstance().getPresenceStatus() == PresenceStatus.IN_SESSION);
        boolean isUnavailable = (CommunicationController.getInstance().getPresenceStatus() == PresenceStatus.UNAVAILABLE);
		if (requestPending || busy) {
			Logger.log(Log.DEBUG, "ChatController", "chat request received : Tutor is busy with another session. Need to deny this chat request!");
			rejectChatRequest(SessionStatus.BUSY_IN_SESSION);
			// rejectChatRequest has cleared both fields, so the saved values are put back; this
			// keeps a request that is already on screen pending while the new one is declined.
			pendingAction = heldAction;
			requestPending = heldRequestPending;
		} else if (isUnavailable) {
			Logger.log(Log.DEBUG, "ChatController", "chat request received : Tutor opted as unavailable. Need to deny this chat request!");
			// In this branch nothing is held, so the values that rejectChatRequest cleared stay
			// cleared.
			rejectChatRequest(SessionStatus.BUSY_SWITCH);
		} else { // Notify tutor of new session start				
			// Fetches this student's earlier feedback; the reply arrives later as event 120. Any
			// sound pool left from an earlier request is released before a new tone is loaded.
			getInstance().requestTutorFeedback(session.getStudentName(), 1);
			requestPending = true;
			if (null != soundPool) {
				soundPool.release();
				soundPool = null;
			}
			soundPool = UiUtils.loadAndPlaySound(UtterApp.appContext, R.raw.chat_request_tone);
			UtterUser learner = UserSessionManager.getInstance().getUser(session.getStudentId());
			CustomPopUpController.getInstance().showChatRequest(UserSessionManager.getInstance().getDisplayName(learner.getId()), learner.getProfilePhotoPath(), 
					session.getTrendName());
		}
		return true;
	}
	
	/**
	 * Learner side. A null action, which comes from the timeouts, always proceeds. A reject
	 * command proceeds only if its session was not already given up, so a reject that arrives
	 * after a timeout is ignored. The current session is removed, its tutor is added to the
	 * rejectors, and fetchChatSession asks for a new match, which arrives as event 30.
	 */
	private void endRejectedSession(ChatConversationAction action) {
		if (action == null || !rejectedSessionIds.contains(action.getSessionId())) {
			ChatConversationManager.getInstance().removeSession(session.getSessionId());
			rejectorIds.add(session.getTutorId());
			rejectedSessionIds.add(Long.valueOf(session.getSessionId()));
			session = null;
			CommunicationController.getInstance().fetchChatSession();
		} else {
			Logger.log(Log.DEBUG, "ChatController", "handleChatSessionRejectedCommand : ignoring delayed command");
		}
	}

	/**
	 * Stops the timer and closes the session. With rateSession set, this side ended the session:
	 * it sends an end command (3) carrying the session JSON and shows the rating screen as a local
	 * end. Otherwise the end came from the peer or the server, and the rating screen is told that.
	 */
	public void endSession(Session session, boolean rateSession, boolean markAsCancelled) {
		stopTimer();
		onSessionEnded(session.getSessionId());
		
		// Notify peer of session end				
		if (rateSession) {
			ChatConversationAction action = createAction(session, 3);
			// this.session is still set here, because closeSession marks the session inactive but
			// does not clear the field.
			action.setStringExtra(Session.toJson(this.session));
			sendCommand(action);
			EventLogger.notifyEvent(6, 72, null);
			showRating(session.getSessionId(), false, false);
		} else {
			EventLogger.notifyEvent(6, 73, null);
			showRating(session.getSessionId(), true, markAsCancelled);
		}
	}

	/**
	 * Starts the rating screen from the application context, which is not an activity, so
	 * FLAG_ACTIVITY_NEW_TASK is needed. The report is kept only when at least 1,080,000 ms have
	 * passed since start; a 20-minute session (1,200,000 ms) is saved and a 10-minute one is not.
	 */
	private void showRating(long sessionId, boolean destroyActNSaveRating, boolean sessionCancelled) {
		Intent intent = new Intent(UtterApp.appContext, ScrRating.class);
		Bundle extras = new Bundle();
		extras.putLong("session_id", sessionId);
		extras.putBoolean("EXTRA_IS_SESSION_ENDED_REMOTELY", destroyActNSaveRating);
		extras.putBoolean("EXTRA_IS_SESSION_CANCELLED", sessionCancelled);
		intent.putExtras(extras);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		UtterApp.appContext.startActivity(intent);
		
		// STORE REPORT once the session ran for at least 18 minutes
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        long timeLength = System.currentTimeMillis() - session.getSessionStartTime();
        if(timeLength >= 1080000L) {
	        SessionReport report = buildSessionReport(sessionId);
	        int correctMsgs = report.getTotalApprovedMessages();
	        int wrongMsgs = report.getTotalDisapprovedMessages();
	        // A percentage of -1 marks a session with no graded messages, as opposed to 0%. For
	        // example, 6 correct and 2 wrong calls calculatePercentage(6, 8).
	        boolean isEmpty = (correctMsgs == 0 && wrongMsgs == 0);
	        float percentage = (isEmpty) ? -1.0F : ProductTopicReportController.getInstance()
		             .calculatePercentage(correctMsgs, (correctMsgs + wrongMsgs));
	        // Reads the trend field, which handleSessionStarted (learner) and startSession (tutor)
	        // both rely on.
	        UserReports userRep = new UserReports(UserSessionManager.getInstance().getUserId(), 
	        		trend.getTrendId(), sessionId, 2, correctMsgs, wrongMsgs, percentage, System.currentTimeMillis());
	        ProductTopicReportController.getInstance().saveReport(userRep);
        }
	}
	
	/**
	 * Saves the end time and the inactive flag, turns the mic, keyboard and camera back on, and
	 * cancels the timer and both repeating tasks. The session field is left set, so later calls to
	 * getSession() still return it.
	 */
	public void closeSession() {
		NotificationHelper.getInstance(UtterApp.appContext).cancel(100);
		
		session.setSessionEndTime(System.currentTimeMillis());
		session.setActive(false);
		conversationStore.insertSession(session);
		stopTimer();
		setMicEnabled(true);
		setKeyboardEnabled(true);
		setCameraEnabled(true);
		validationHandler.removeCallbacks(validationTask);
		unsentRetryHandler.removeCallbacks(unsentRetryTask);
		previousFeedbackAdded = false;
	}

	/**
	 * Adds the given milliseconds to the running timer. It is posted to the same handler as
	 * startTimer and stopTimer, so it runs in order with them.
	 */
	public void updateTimerDisplay(final long extraSessionLength) {
		BackgroundHandlerThread.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				sessionTimer.addMillis(extraSessionLength);
			}
		});
	}
	
	/**
	 * Replaces any running timer with a fresh one for sessionLengthMs, ticking every 1000 ms. The
	 * work is posted, so it takes effect after this method returns.
	 */
	public void startTimer() {
		
		BackgroundHandlerThread.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				if(sessionTimer != null){
					sessionTimer.cancel();
					sessionTimer = null;
				}
				
				sessionTimer = new SessionCountDownTimer(sessionLengthMs, 1000L) ;
				sessionTimer.start();
			}
		});
	}
	
	/**
	 * Posted like startTimer, so the timer is cancelled only when the handler runs this task, not
	 * when the method returns.
	 */
	public void stopTimer() {
		BackgroundHandlerThread.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				if(sessionTimer != null){
					sessionTimer.cancel();
					sessionTimer = null;
				}
			}
		});
	}
	
	/**
	 * Learner side, called once the server has matched a tutor (event 30). It first closes
	 * sessions still marked active, then builds the session with the acceptor as tutor, using user
	 * ids as names. setTrend must have been called before this.
	 */
	public void handleSessionStarted(SessionResponse response) {
		closeInactiveSessions();
		currentRole = LEARNER_ROLE;
		
		long sessionId = response.getSessionId();				
		EventLogger.notifyEvent(6, 32, null);
		
		String peerName = response.getSessionAcceptorId();
		
		session = new Session();
		session.setSessionId(sessionId);
		session.setSessionStartTime(response.getStartTimeStamp());
		session.setActive(true);
		session.setStudentId(UserSessionManager.getInstance().getUserId());
		session.setTutorId(peerName);
		session.setStudentName(UserSessionManager.getInstance().getUserId());
		session.setTutorName(peerName);
		session.setTrendName(trend.getTrendTopic());
		// The store returns the row id, which is kept on the session object.
		long id = conversationStore.insertSession(session);
		session.setId(id);
		session.setTrendId(trend.getTrendId());
		
		ChatConversationAction action = createAction(session, 1);
		action.setStringExtra(Session.toJson(session));
		// Sent silently, so dispatchAction gives it a generated unique id and adds no conversation
		// line. That id is what startMsgId records for matching delivery receipts.
		sendCommand(action);
		startMsgId = action.getMsgId();
		
		Logger.log(Log.INFO, "ChatController", "Sent command: ACTION_SESSION_START");
				
		/*
		 * TIMES OUT IF TUTOR IS NOT FOUND IN THE 
		 * REQUEST TIMEOUT PERIOD.
		 * THE HANDLER IS REMOVED IF TUTOR RESPONDS WITHIN REQUEST TIMEOUT PERIOD
		 * */
		requestHandler.removeCallbacks(requestTimeoutTask);
        // Both timeouts are cancelled by the accept (2) and reject (22) cases in dispatchAction.
        requestHandler.postDelayed(requestTimeoutTask, chatRequestTimeoutMs);
		
        ackHandler.removeCallbacks(ackTimeoutTask);
        ackHandler.postDelayed(ackTimeoutTask, ackTimeoutMs);
	}
	
	/**
	 * closeSession runs first so the timer and repeating tasks stop before the validation request
	 * goes out. Only the tutor posts the session's corrections as feedback.
	 */
	private void onSessionEnded(long id) {
		closeSession();
		
		if (!UtterApp.isStandardUser) {
			sendSessionFeedback(id);
		}
		CommunicationController.getInstance().validateSession(id);
	}

	private void sendSessionFeedback(long id) {
		ArrayList<String> correctedTexts = ChatConversationQuery.getInstance().getCorrectedTexts(id);
		// Required as well as convenient: with no corrected texts, lastIndexOf returns -1 and
		// delete(-1, ...) would throw.
		if (correctedTexts.isEmpty()) {
			return;
		}
		
		// Corrected texts are joined with "<fb>". For example, ["a", "b"] becomes "a<fb>b" once
		// the trailing separator is cut; applyPreviousFeedback turns each "<fb>" back into a
		// newline.
		StringBuilder builder = new StringBuilder();
		for (String correctedText : correctedTexts) {
			builder.append(correctedText);
			builder.append("<fb>");
		}
		
		int index = builder.lastIndexOf("<fb>");
		builder.delete(index, builder.length());
		
		Session session = ChatConversationManager.getInstance().getSession(id);
		// The result of the post returns as event 9138, where it is only logged.
		postFeedback(new TutorFeedback(id, session.getTutorName(), session.getStudentName(), System.currentTimeMillis(), builder.toString()));
	}

	/**
	 * Learner side, when the tutor's accept arrives in time. It copies the tutor's session data
	 * into the local session, saves it, starts the timer, resets the extension prompt flag, opens
	 * the chat screen and starts the validation and resend loops.
	 */
	private void handleSessionAccepted(Session acceptedSession) {
		setSearching(false);
		EventLogger.notifyEvent(6, 79, null);
		rejectorIds.clear();
		session.copy(acceptedSession);
		conversationStore.insertSession(session);
		startTimer();
		SettingsManager.getInstance().putBoolean("SESSION_EXTENDED_PROMPT_SHOWN", false);
		launchChatScreen();
		
		validationHandler.removeCallbacks(validationTask);
		validationHandler.postDelayed(validationTask, validationIntervalMs);
		
		unsentRetryHandler.removeCallbacks(unsentRetryTask);
		unsentRetryHandler.postDelayed(unsentRetryTask, unsentRetryIntervalMs);
	}

	/**
	 * Tutor side, when the local user accepts a request. It closes stale sessions, builds the
	 * session from the request JSON with this user as tutor, and sets a trend from the session's
	 * trend id and name so that showRating can read it. It then sends the accept command (2) with
	 * the session JSON.
	 */
	private void startSession(ChatConversationAction action) {
        closeInactiveSessions();
		
		Session incomingSession = Session.fromJson(action.getStringExtra());
		session = new Session();
		session.copy(incomingSession);
		session.setTutorId(UserSessionManager.getInstance().getUserId());
		session.setTutorName(UserSessionManager.getInstance().getUserId());
		session.setActive(true);
		setTrend(new Trend(session.getTrendId(), -1, -1, -1, -1L, session.getTrendName(), 0, 0, "", 0, 0));
		long rowId = conversationStore.insertSession(session);
		session.setId(rowId);
		
		ChatConversationAction command = createAction(session, 2);
		command.setStringExtra(Session.toJson(session));
		sendCommand(command);
		startTimer();
		// Sets presence to IN_SESSION, which makes handleChatRequest decline later requests as
		// BUSY_IN_SESSION.
		CommunicationController.getInstance().updatePresence(PresenceStatus.IN_SESSION);
		endSessionRequest(SessionStatus.ACCEPTED, session.getSessionId());
		launchChatScreen();
		
		validationHandler.removeCallbacks(validationTask);
        validationHandler.postDelayed(validationTask, validationIntervalMs);
		
		unsentRetryHandler.removeCallbacks(unsentRetryTask);
    	unsentRetryHandler.postDelayed(unsentRetryTask, unsentRetryIntervalMs);
	}

	/**
	 * Only the learner's device plays the alert tone and vibrates. The data URI tells
	 * ScrChatConversation which path launched it.
	 */
	private void launchChatScreen() {
		
		if (UtterApp.isStandardUser) {
			UiUtils.playSoundAndVibrate(UtterApp.appContext, R.raw.timer_alert_tone);
		}
		// Launch Chat Screen
		Intent intent = new Intent(UtterApp.appContext, ScrChatConversation.class);
		intent.setData(Uri.parse("LAUNCHED_FROM_CHAT_REQ_POPUP"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		UtterApp.appContext.startActivity(intent);
	}

	/**
	 * Needs pendingAction to be set. It acknowledges the given status to the server, sends the
	 * reject command (22) so the learner's dispatchAction ends its request, and clears
	 * requestPending.
	 */
	private void rejectChatRequest(SessionStatus status) {		
		Session rejectedSession = Session.fromJson(pendingAction.getStringExtra());
		pendingAction = null;
		endSessionRequest(status, rejectedSession.getSessionId());
		ChatConversationAction command = createAction(rejectedSession, 22);
		sendCommand(command);
		requestPending = false;
	}
	
	/**
	 * Treated as a remote end: no end command is sent back, and the rating screen is opened as
	 * ended remotely.
	 */
	private void endSessionById(long sessionId) {
		endSession(ChatConversationManager.getInstance().getSession(sessionId), false, false);
	}
	
	/**
	 * Registers on channels 3, 4, 6, 9 and 15, each with the same value 1000.
	 */
	private void registerEvents() {
		EventCenter.getInstance().getChannel(3).register(this, 1000);
		EventCenter.getInstance().getChannel(4).register(this, 1000);
		EventCenter.getInstance().getChannel(6).register(this, 1000);
		EventCenter.getInstance().getChannel(9).register(this, 1000);
		EventCenter.getInstance().getChannel(15).register(this, 1000);
	}

	/**
	 * Maps conversation types 2, 3 and 4 to audio, image and video, and every other type to NOTE.
	 * The result picks the folder used for new download paths.
	 */
	StoragePaths.MediaType mediaTypeOf(int conversationType) {
		StoragePaths.MediaType type = StoragePaths.MediaType.NOTE;
		switch (conversationType) {
			case 2:
				type = StoragePaths.MediaType.AUDIO;
				break;
			case 3:
				type = StoragePaths.MediaType.IMAGE;
				break;
			case 4:
				type = StoragePaths.MediaType.VIDEO;
				break;
		}
		return type;
	}
	
	
	/**
	 * Returns null when no reply has been parsed or its list is empty; otherwise it returns only
	 * the first entry.
	 */
	public TutorFeedback getPendingFeedback() {
		if (tutorFeedbackResponse == null) {
			return null;
		}
		
		ArrayList<TutorFeedback> feedbackList = tutorFeedbackResponse.getFeedbackList();
		if(feedbackList == null || feedbackList.isEmpty()) {
			return null;
		} 	
		return feedbackList.get(0);
	}
	
	/**
	 * Returns 2 for event 9 and 3 for every other event.
	 */
	@Override
	public int eventNotify(int event, Object data) {
		int result = 3;
		switch (event) {
		case 9:
			result = 2;
			handleIncomingMessage(data);
			break;

		case 29:
			if (!UtterApp.isStandardUser && NetworkUtils.isConnected()) {
				// On the tutor side, when connected, it publishes the saved presence again. The
				// stored ordinal indexes PresenceStatus.values() and defaults to AVAILABLE.
				CommunicationController.getInstance().updatePresence(PresenceStatus.values()[SettingsManager.getInstance().getInt("USER_PRESENCE_STATUS", PresenceStatus.AVAILABLE.ordinal())]);
			}
			break;
					
		case 30:
			SessionResponse sessionResponse = JsonUtils.fromJson((String)data, SessionResponse.class);
			// A session id of 0 or an empty acceptor means no tutor was matched. The rejectors are
			// cleared so the next search starts fresh.
			if(sessionResponse.getSessionId() == 0L || StringUtils.isEmpty(sessionResponse.getSessionAcceptorId())){
				
				Logger.log(Log.ERROR, "No SessionData received from server");
				EventLogger.notifyEvent(6, 33, null);
				rejectorIds.clear();
				setSearching(false);
								
			} else {
				handleSessionStarted(sessionResponse);
			}
			break;
		case 38: // chat request accepted locally
			stopAlerts();
		
			// Non-silent dispatch of the held start request reaches startSession. requestPending
			// stays true during the session until rateSession clears it on the tutor side.
			dispatchAction(pendingAction, false);
			// Notify observer of new command message
			EventLogger.notifyEvent(5, 21, pendingAction);
			EventLogger.notifyEvent(7, 24, pendingAction);
			break;

			
		case 39: // chat request rejected locally
			stopAlerts();
			rejectChatRequest(SessionStatus.REJECTED);
			break;

			
		case 40: // chat request ignored locally
			stopAlerts();
			rejectChatRequest(SessionStatus.UNANSWERED);
			break;

			
		case 10:
			// Events 10 and 71 carry delivery receipts. They update the stored message by the
			// payload's sender, with status 0 for event 10 and 1 for event 71.
			TypingStatusEvent event1 = (TypingStatusEvent)data;
			ChatConversation conversation = ChatConversation.fromJsonString(event1.getPayload());
			updateDeliveryStatus(conversation.getFromId(),
								 event1.getMsgId(), 
								 0);
			break;
			
		case 71:
			TypingStatusEvent event2 = (TypingStatusEvent)data;
			ChatConversation conversation2 = ChatConversation.fromJsonString(event2.getPayload());
			updateDeliveryStatus(conversation2.getFromId(),
								 event2.getMsgId(), 
								 1);
			break;
						
		case 80:
			handleSessionValidity(data);
			break;
		
		case 120: // tutor feedback received
			handleTutorFeedbackResult((String) data);
			// Covers a feedback reply that arrives after the session has already started. For
			// example, when the tutor accepts first, the attempt made at start finds nothing, and
			// the feedback is inserted here instead.
			if (isSessionActive() && !previousFeedbackAdded) {
				if (applyPreviousFeedback(getSession().getSessionId())) {
					previousFeedbackAdded = true;
					EventLogger.notifyEvent(8, 25, null);
					Logger.log(Log.INFO, "ChatController", "Previous feedback added at GET_TUTOR_FEEDBACK_SUCCESS.");
				} else {
					Logger.log(Log.INFO, "ChatController", "No previous feedback available at GET_TUTOR_FEEDBACK_SUCCESS.");
				}
			}
			break;
		
		case 121:
			EventLogger.notifyEvent(8, 121, null);
			break;
		
		case 9138: // save tutor feedback result
			// The result is only logged: type 1 and non-200 replies are logged as failures.
			WebServiceResult mResult = (WebServiceResult) data;
			String response = (String) mResult.getBody();
			int requestType = mResult.getType();
			switch (requestType) {
				case 1:
					Logger.log(Log.DEBUG, "ChatController", "Failed to save feedback :" + response);
					break;
					
				case 0:
							
					if (mResult.getStatusCode() == 200) {
						Logger.log(Log.DEBUG, "ChatController", "Saving Feedback successful");
					} else {
						Logger.log(Log.DEBUG, "ChatController", "Failed to save feedback :" + response);
					}
					break;
			}
			break;
		}
		return result;
	}
	
	/**
	 * Ignores unreadable responses and responses for other sessions. An invalid session is ended
	 * without sending an end command, and the rating screen treats it as ended remotely.
	 * getSession() must be non-null here.
	 */
	private void handleSessionValidity(Object data) {
		SessionValidityResponse response = JsonUtils.fromJson((String)data, SessionValidityResponse.class);
		if (response != null && response.getSessionId() == getSession().getSessionId()) {
			if (!response.isValid()){
				
				Logger.log(Log.DEBUG, "ChatController", "Session Validity says session not valid :(, we have to let it go ! end it, mark it, rate it.");
				
				// End the session and rate it
				endSession(getSession(), false, false);
			}
		}
	}

	/**
	 * The old reply is cleared first, so an unreadable reply leaves the field null and no stale
	 * feedback is used.
	 */
	private void handleTutorFeedbackResult(String response) {
		clearFeedbackResponse();
		tutorFeedbackResponse = JsonUtils.fromJson(response, TutorFeedbackResponse.class);
		if (tutorFeedbackResponse == null) {
			Logger.log(Log.DEBUG, "ChatController", "handleTutorFeedbackResult: tutorFeedback is NULL");
		} else {
			Logger.log(Log.DEBUG, "ChatController", "handleTutorFeedbackResult: tutorFeedback: group = " + tutorFeedbackResponse.getGroupName() +
					" sessions count = " + tutorFeedbackResponse.getCompletedSessionCount());
		}
	}
	
	/**
	 * Routes a peer event by its type: 1 message, 3 command, 2 media path, 4 uploaded media. Each
	 * stored change is followed by notifications so observers refresh.
	 */
	private void handleIncomingMessage(Object data) {
        TypingStatusEvent event = (TypingStatusEvent)data;
        switch (event.getType()) {
            case 1: // message
                ChatConversation conversation = ChatConversation.fromJsonString(event.getPayload());
                // Status 3 with no update action string marks a new message. Anything else is a
                // correction to a message already stored, applied by session and message id.
                if (conversation.getCorrectIncorrectStatus() == 3
                	&& StringUtils.isEmpty(conversation.getUpdateActionString())) 
                {
                    int convoType = conversation.getType();
                    switch (convoType){
                    	case 2:
                    	case 3:
                    	case 4:
                    		// A copy of the media message is stored without a media path and
                    		// without starting a download.
                    		ChatConversation newConversation = new ChatConversation(conversation);
                    		newConversation.setMediaPath(null);
                    		conversationStore.insertConversation(newConversation, false);
                    		
                    		EventLogger.notifyEvent(8, 25, null);
                    		return;
                    		
                    	case 1:
                    	case 6:
		                    // The sender's resend loop can deliver the same message again, so a
		                    // message id that is already stored is dropped.
		                    if (ChatConversationQuery.getInstance().hasMsgId(conversation.getMsgId())) {
		                    	Logger.log(Log.DEBUG, "ChatController", "Text conversation already exists");
		                    	return;
		                    }
                        
	                    	conversationStore.insertConversation(conversation, false);
	                        
	                        // Notify observer of new message
	                        EventLogger.notifyEvent(7, 24, conversation);
	                        EventLogger.notifyEvent(8, 25, null);
	                    	break;
	                    	
	                    default:
	                    	return;
                    }
                } else {
                	conversation.setMsgId(event.getMsgId());
                	conversationStore.updateCorrection(conversation.getText(), 
    						   conversation.getUpdateActionString(),
    						   conversation.getCorrectIncorrectStatus(), 
    						   conversation.getSessionId(), 
    						   event.getMsgId());
            		// Notify observers of conversations update
    				EventLogger.notifyEvent(8, 26, null);
                }
                break;

            case 3: // command
                ChatConversationAction action = ChatConversationAction.fromJsonString(event.getPayload());
                
                // Start requests are handled under the class lock, so two requests cannot both
                // pass the requestPending check.
                synchronized (ChatController.class) {
                	if (action.getAction() == 1) {
                		handleChatRequest(action);
                		return;
                	}
                }
                
                // Every other command is applied as coming from the peer.
                dispatchAction(action, false);
                
                // Notify observer of new command message
                EventLogger.notifyEvent(5, 21, action);
                EventLogger.notifyEvent(7, 24, action);
                break;
                
            case 2: // media path
            	ChatConversation mediaConversation = ChatConversation.fromJsonString(event.getPayload());
            	// The message must already be stored under this session and message id; only its
            	// media path is updated.
            	ChatConversation persistedConversation = conversationStore.getConversationByIds(mediaConversation.getSessionId(), event.getMsgId());
            	persistedConversation.setMediaPath(mediaConversation.getMediaPath());
            	conversationStore.insertConversation(persistedConversation, false);
            	
            	EventLogger.notifyEvent(7, 24, persistedConversation);
            	EventLogger.notifyEvent(8, 25, null);
            	break;
            	
            case 4: // uploaded media
            	// Duplicates are dropped. The message is stored without a path, then downloaded
            	// into a new file in the received folder, and onMediaDownloaded fills the path
            	// when the transfer completes.
            	ChatConversation receivedMedia = ChatConversation.fromJsonString(event.getPayload());
            	if (ChatConversationQuery.getInstance().hasMsgId(receivedMedia.getMsgId())) {
            		Logger.log(Log.DEBUG, "ChatController", "Media conversation already exist");
            		return;
            	}
            	ChatConversation newMediaConversation = new ChatConversation(receivedMedia);
            	newMediaConversation.setSessionId(receivedMedia.getSessionId());
            	newMediaConversation.setMediaPath(null);
            	conversationStore.insertConversation(newMediaConversation, false);
            	EventLogger.notifyEvent(8, 25, null);
            	
            	String mediaPath = StoragePaths.newMediaFilePath(StoragePaths.FolderType.RECEIVED, mediaTypeOf(newMediaConversation.getType()));
            	sessionService.startDownload(receivedMedia.getSessionId(), event.getMsgId(), S3FileTransferHelper.getInstance().getMediaFolder() + receivedMedia.getMediaResourcePath(), mediaPath, downloadListener);
            	break;
        }
    }
	
	/**
	 * Runs the command locally first, silently, so it is recorded and gets its message id. It is
	 * then sent as a type 3 event, which the peer dispatches non-silently. The id must be set
	 * before the event is built.
	 */
	public void sendCommand(ChatConversationAction action) {
		dispatchAction(action, true);
		TypingStatusEvent event = new TypingStatusEvent(action.getMsgId(),
                3, action.toJsonString());
		sessionService.notifyListener(event, action.getToId());
	}

	/**
	 * Text types 1 and 6 are always sent as messages. For media, wasSilent selects an upload
	 * first, and onMediaUploaded then sends the message as a type 4 event; otherwise the message
	 * JSON is sent directly. Other types are not sent.
	 */
	private void sendConversation(ChatConversation conversation, boolean wasSilent) {
		switch (conversation.getType()) {
			case 1:
			case 6:
				TypingStatusEvent event = new TypingStatusEvent(conversation.getMsgId(), 
						1, conversation.toJsonString());
				
				sessionService.notifyListener(event, conversation.getToId());
				break;
	
			case 2:
			case 3:
			case 4:
				if (!wasSilent) {
					TypingStatusEvent msgEvent = new TypingStatusEvent(conversation.getMsgId(), 
							1, conversation.toJsonString());
					
					sessionService.notifyListener(msgEvent, conversation.getToId());
				} else {
					String resourcePath = S3FileTransferHelper.getInstance().getMediaFolder() + StoragePaths.getFileName(conversation.getMediaPath());
					sessionService.startUpload(conversation.getSessionId(), conversation.getMsgId(), conversation.getMediaPath(), resourcePath, uploadListener);
				}
				break;
		}
	}
	
	/**
	 * Resends a stored command line (type 5) as a type 3 event using the conversation's JSON.
	 */
	private void sendToPeer(ChatConversation conversation) {
		TypingStatusEvent event = new TypingStatusEvent(conversation.getMsgId(), 
                3, conversation.toJsonString());
        sessionService.notifyListener(event, conversation.getToId());
	}

	/**
	 * silent means this device issued the command and non-silent means the peer did. msgId stays
	 * -1 for commands that add no conversation line, such as an end (3). The return value comes
	 * from actionStore.insertAction.
	 */
	private long dispatchAction(ChatConversationAction command, boolean silent) {
		long msgId = -1L;
		switch (command.getAction()) {
		case 1: // session start request
			if (!silent) {
				startSession(command);
				// This runs after startSession because applyPreviousFeedback reads getSession().
				if (applyPreviousFeedback(command.getSessionId())) {
					previousFeedbackAdded = true;
					Logger.log(Log.INFO, "ChatController", "Previous feedback added on ACTION_SESSION_START.");
				} else {
					Logger.log(Log.INFO, "ChatController", "No previous feedback available ACTION_SESSION_START");
				}
				msgId = saveCommandConversation(command, silent);
			} else {
				// A start request that this device sent gets no line; the generated id is used as
				// the message id that receipts refer to.
				msgId = StringUtils.generateUniqueId();
			}
			break;

		case 2: // session accepted
			if (!silent) {	
				String payload = command.getStringExtra();
				Session session = Session.fromJson(payload);
				// The learner already gave up on this session, so it answers the accept with a
				// cancel (25) carrying the same session and drops the id from the list.
				if (rejectedSessionIds.contains(session.getSessionId())) {
					Logger.log(Log.DEBUG, "ChatController", "command received : Tutor accepted the chat request, but is too late, gotta cancel it ! ");
					ChatConversationAction conversationAction = ChatMessageSender.getInstance().createAction(command.getSessionId(), 25, 
							ChatMessageSender.getFromId(session), 
							ChatMessageSender.getToId(session));
						
					conversationAction.setStringExtra(payload);
					sendCommand(conversationAction);
					this.endSessionRequest(SessionStatus.CANCELLED_USER, session.getSessionId());
					rejectedSessionIds.remove(Long.valueOf(session.getSessionId()));
				} else {
					Logger.log(Log.DEBUG, "ChatController", "command received : Tutor accepted the chat request. yay !");
					// A timely accept cancels both timeouts before handleSessionAccepted starts
					// the session.
					requestHandler.removeCallbacks(requestTimeoutTask);
		        	ackHandler.removeCallbacks(ackTimeoutTask);
		        	
					handleSessionAccepted(session);
					msgId = saveCommandConversation(command, silent);
				}
			}
			break;

		case 22: // session rejected
			if (!silent) {
				Logger.log(Log.DEBUG, "ChatController", "command received : Tutor rejected the chat request :( Next Please !");
				requestHandler.removeCallbacks(requestTimeoutTask);
	        	ackHandler.removeCallbacks(ackTimeoutTask);
	        	
				endRejectedSession(command);
			}
			// Returns before the action is recorded, so rejects are never stored.
			return -1L;

		case 3: // session ended
			if (!silent) {
				endSessionById(command.getSessionId());
			}
			break;

		case 25: // session cancelled
			if (!silent) {
				msgId = saveCommandConversation(command, silent);
				// silent is false here, so endSession sends no end command and marks the session
				// as cancelled.
				endSession(Session.fromJson(command.getStringExtra()), silent, true);
			}
			break;

		case 6:
			// The toggles update the flags on both devices, whether the command was sent or
			// received, before the line is built, so its text shows the new state.
			setKeyboardEnabled(true);
			msgId = saveCommandConversation(command, silent);
			break;

		case 7:
			setKeyboardEnabled(false);
			msgId = saveCommandConversation(command, silent);
			break;

		case 8:
			setMicEnabled(true);
			msgId = saveCommandConversation(command, silent);
			break;

		case 9:
			setMicEnabled(false);
			msgId = saveCommandConversation(command, silent);
			break;
			
		case 10:
			setCameraEnabled(true);
			msgId = saveCommandConversation(command, silent);
			break;

		case 11:
			setCameraEnabled(false);
			msgId = saveCommandConversation(command, silent);
			break;
			
		case 26: // session extended
			msgId = saveCommandConversation(command, silent);
			if (!silent) {
				// Only the receiving side extends its timer, by the command's long extra in
				// milliseconds.
				updateTimerDisplay(command.getLongExtra());
			}
			Logger.log(Log.DEBUG, "ChatController", "command received : Student extended the session..More knowledge eh !!");
			break;
			
		case 27:
		case 28:
		case 29:
			msgId = saveCommandConversation(command, silent);
			break;
		
		}
		command.setMsgId(msgId);
		return actionStore.insertAction(command, silent);
	}

	/**
	 * The id of the stored line becomes the message id of the action.
	 */
	private long saveCommandConversation(ChatConversationAction action, boolean silent) {
		ChatConversation conversation = toConversation(action);
		long msgId = conversationStore.insertConversation(conversation, silent);
		EventLogger.notifyEvent(8, 25, null);
		return msgId;
	}

	/**
	 * Sends a previous-feedback command (28) and the feedback text with sender and recipient both
	 * set to the local user. "<fb>" becomes a newline, so "a<fb>b" shows as two lines. The list is
	 * cleared in both branches so the same entry is never inserted twice.
	 */
	private boolean applyPreviousFeedback(long sessionId) {
		TutorFeedback previousFeedback = getPendingFeedback();
		if (previousFeedback != null) {
			String userId = ChatMessageSender.getFromId(getSession());
			ChatMessageSender.getInstance().sendAction(sessionId, 28, userId, userId);
			String feedbackText = previousFeedback.getFeedBack().replace("<fb>", "\n");
			ChatMessageSender.getInstance().sendFeedbackMessage(sessionId, feedbackText, true, true, userId, userId);
			clearFeedbackList();
			return true;
		}
		
		clearFeedbackList();
		return false;
	}
	
	/**
	 * Media status values used here: 0 after a failure, 1 while a transfer runs, 2 when it is
	 * done. A message that is not found is skipped.
	 */
	private void onMediaDownloaded(long sessionId, long localId, String mediaPath) {
		ChatConversation conversation = conversationStore.getConversationByIds(sessionId, localId);
		if (conversation != null) {
			conversation.setMediaResourceId(-1L);
			conversation.setMediaStatus(2);
			conversation.setMediaPath(mediaPath);
			conversationStore.updateConversation(conversation, sessionId, localId);
			EventLogger.notifyEvent(7, 24, conversation);
			EventLogger.notifyEvent(8, 26, null);
		}
	}
	
	/**
	 * Stores the uploaded resource name, then sends the message as a type 4 event, so the peer's
	 * handleIncomingMessage starts a download of that resource.
	 */
	private void onMediaUploaded(long sessionId, long localId, String resourcePath) {
		ChatConversation conversation = conversationStore.getConversationByIds(sessionId, localId);
        if (conversation != null) {
        	// Update the conversation -- Set resource Id
        	conversation.setMediaResourceId(-1L);
        	conversation.setMediaResourcePath(resourcePath);
        	conversation.setMediaStatus(2);
        	conversationStore.updateConversation(conversation, sessionId, localId);
        	
        	// Attempt to send the message
        	TypingStatusEvent event = new TypingStatusEvent(conversation.getMsgId(),
												            4, conversation.toJsonString());
        	sessionService.notifyListener(event, conversation.getToId());
        	EventLogger.notifyEvent(8, 26, null);
        }
	}
	
	/**
	 * After a failed transfer the status goes back to 0; retryMediaTransfer can restart the
	 * transfer.
	 */
	private void resetMediaStatus(long sessionId, long msgId) {
		ChatConversation conversation = conversationStore.getConversationByIds(sessionId, msgId);
		if (conversation != null) {
			conversation.setMediaStatus(0);
			conversationStore.updateConversation(conversation, sessionId, msgId);
			EventLogger.notifyEvent(8, 26, null);
		}
	}
	
	private void markMediaInProgress(long sessionId, long msgId) {
		ChatConversation conversation = conversationStore.getConversationByIds(sessionId, msgId);
		if (conversation != null) {
			conversation.setMediaStatus(1);
			conversationStore.updateConversation(conversation, sessionId, msgId);
			EventLogger.notifyEvent(8, 26, null);
		}
	}
	
	/**
	 * Finds each transfer by id in S3FileTransferHelper's states, where the item's start holds the
	 * session id and its length holds the message id. Unknown ids are ignored, and an entry is
	 * removed only on completion.
	 */
	class MediaUploadListener implements TransferListener {

		@Override
		public void onError(int id, Exception ex) {
			ItemInfo item = S3FileTransferHelper.getInstance().getTransferStates().get(id);
			if (item == null) return;
			long localId = item.getLength();
    		
        	Logger.log(Log.DEBUG, "S3MediaUploadListener:onError media id " + localId);
        	
			resetMediaStatus(item.getStart(), localId);
		}

		@Override
		public void onStateChanged(int id, TransferState state) {
			S3FileTransferHelper s3TransferHelper = S3FileTransferHelper.getInstance();
			
			ItemInfo item;
			long localId;
			switch (state){
				case IN_PROGRESS:
					item = s3TransferHelper.getTransferStates().get(id);
					if (item == null) return;
					localId = item.getLength();
		        	Logger.log(Log.DEBUG, "S3MediaUploadListener:onStateChanged : " + state.toString() + " media id " + localId);
		        	markMediaInProgress(item.getStart(), localId);
		        	break;
	
				case COMPLETED :
					item = s3TransferHelper.getTransferStates().get(id);
					if (item == null) return;
					localId = item.getLength();
					// The resource name is the file name part of the observer's absolute path.
					String newName = new File(S3Utils.getTransferObserver(id).getAbsoluteFilePath()).getName();
					Logger.log(Log.DEBUG, "S3MediaUploadListener:onStateChanged : " + state.toString() + " media id " + localId + "resource " + newName);
					
					onMediaUploaded(item.getStart(), localId, newName);
					s3TransferHelper.getTransferStates().remove(Integer.valueOf(id));
					break;
	        	
				case CANCELED :
	            case FAILED:
	            	item = s3TransferHelper.getTransferStates().get(id);
	            	if (item == null) return;
	            	localId = item.getLength();
					Logger.log(Log.DEBUG, "S3MediaUploadListener:onStateChanged : " + state.toString() + " media id " + localId);
					resetMediaStatus(item.getStart(), localId);
					break;
					
				default:
					break;
			}
		}

		@Override
		public void onProgressChanged(int id, long current, long total) {
			
		}
	}
	
	/**
	 * Same lookup as the upload listener; on completion the item's label supplies the local path
	 * that was downloaded.
	 */
	class MediaDownloadListener implements TransferListener {

		@Override
		public void onError(int id, Exception ex) {
			ItemInfo item = S3FileTransferHelper.getInstance().getTransferStates().get(id);
			if (item == null) return;
			
			long localId = item.getLength();
        	Logger.log(Log.DEBUG, "S3MediaDownloadListener:onError media id " + localId + 
        			"resource " + S3Utils.getTransferObserver(id).getAbsoluteFilePath());
			resetMediaStatus(item.getStart(), localId);
		}

		@Override
		public void onStateChanged(int id, TransferState state) {
			S3FileTransferHelper s3TransferHelper = S3FileTransferHelper.getInstance();
			ItemInfo itemInfo = null;
			long mediaId;
			switch (state){
				case IN_PROGRESS:
					itemInfo = s3TransferHelper.getTransferStates().get(id);
					if (itemInfo == null) return;
					mediaId = itemInfo.getLength();
					
					Logger.log(Log.DEBUG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " media id " + mediaId);
					markMediaInProgress(itemInfo.getStart(), mediaId);
					break;
	
				case COMPLETED :	
					itemInfo = s3TransferHelper.getTransferStates().get(id);
					if (itemInfo == null) return;
					mediaId = itemInfo.getLength();
					
					Logger.log(Log.DEBUG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " media id " + mediaId);
					onMediaDownloaded(itemInfo.getStart(), mediaId, s3TransferHelper.getTransferStates().get(id).getLabel());
					s3TransferHelper.getTransferStates().remove(Integer.valueOf(id));
					break;
					
				case CANCELED :
				case FAILED:	
					itemInfo = s3TransferHelper.getTransferStates().get(id);
					if (itemInfo == null) return;
					mediaId = itemInfo.getLength();
					
					Logger.log(Log.DEBUG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " media id " + mediaId);
					resetMediaStatus(itemInfo.getStart(), mediaId);
					break;
					
				default:
					break;
			}
		}

		@Override
		public void onProgressChanged(int id, long current, long total) {
			
		}
	}
	
	/**
	 * Posts a queued JSON request with request code 9139; the count passed by handleChatRequest is
	 * 1.
	 */
	public void requestTutorFeedback(String userName, int count) {
		String payload = JsonUtils.toJson(new GetFeedbackRequest(userName, count));
		Logger.log(Log.DEBUG, "ChatController", "Get Feedback payload" + payload);
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json");

		WebServiceHelper.postQueued(DeviceApi.GET_TUTOR_FEEDBACK.getUrl(), payload, header, 9139, false);
	}
	
	public long getSessionLengthMs() {
		return sessionLengthMs;
	}
	
	public Session getSession() {
		return session;
	}
	
	public String getUserId() {
		return UserSessionManager.getInstance().getUserId();
	}
	
	public ExtensibleCountDownTimer getTimer() {
		return sessionTimer;
	}

	/**
	 * Returns false when no session exists, and otherwise the session's own active flag, which
	 * closeSession clears.
	 */
	public boolean isSessionActive() {
		if (session == null) {
			return false;
		}
		return session.isActive();
	}
	
	public boolean isKeyboardOn() {
		return isKeyboardEnabled();
	}
	
	public boolean isKeyboardEnabled() {
		return keyboardEnabled;
	}
	
	public boolean isMicEnabled() {
		return micEnabled;
	}
	
	public void setCameraEnabled(boolean enabled) {
		
	}
	
	public void setSearching(boolean searching) {
		
	}
	
	/**
	 * A learner stores the student rating. A tutor stores the tutor rating, acknowledges the given
	 * status if one is passed, and clears requestPending so new requests can be accepted. The
	 * rating is then posted; an unknown session id is only logged.
	 */
	public void rateSession(long id, int rating, SessionStatus status){
		Session session = ChatConversationManager.getInstance().getSession(id);
        if(session != null){
        	if(UtterApp.isStandardUser){
                session.setRatingByStudent(rating);
                conversationStore.insertSession(session);
            }else{
                session.setRatingByTutor(rating);
                conversationStore.insertSession(session);

            	if(status != null) {
            		endSessionRequest(status, id);
            	}
            	requestPending = false;
            }
        	submitRating(session);
        }else{
        	Logger.log(Log.ERROR, "ChatController", "Failed to upload rating since invalid session");
        }
	}
	
	/**
	 * Fills each report counter from ChatConversationQuery for the session id. The session must
	 * exist in ChatConversationManager.
	 */
	public SessionReport buildSessionReport(long sessionId){
		Session session = ChatConversationManager.getInstance().getSession(sessionId);
		
		SessionReport sessionReport = new SessionReport();
		
		int totalChatConversations = ChatConversationQuery.getInstance().countMessagesExcludingType5(session.getSessionId());
		int totalSentMessages = ChatConversationQuery.getInstance().countType1Conversations(session.getSessionId());
		int totalOnlyAudios = ChatConversationQuery.getInstance().countType2Conversations(session.getSessionId());
		int totalOnlyImages = ChatConversationQuery.getInstance().countType3Conversations(session.getSessionId());
		int totalOnlyVideos = ChatConversationQuery.getInstance().countType4Conversations(session.getSessionId());
		
		sessionReport.setTotalChatConversations(totalChatConversations);
		sessionReport.setTotalTextMessages(totalSentMessages);
		sessionReport.setTotalAudios(totalOnlyAudios);
		sessionReport.setTotalImages(totalOnlyImages);
		sessionReport.setTotalVideos(totalOnlyVideos);
		
		int totalApprovedMessages = ChatConversationQuery.getInstance().countCorrectAnswers(session.getSessionId());
		int totalDisapprovedMessages = ChatConversationQuery.getInstance().countStatus2Conversations(session.getSessionId());
		int totalInteractionsGraded = ChatConversationQuery.getInstance().countCorrectedConversations(session.getSessionId());
		int totalWordsCorrected = ChatConversationQuery.getInstance().countCorrectedWords(session.getSessionId());
		int totalThumbsUp = ChatConversationQuery.getInstance().countStatus4Conversations(session.getSessionId());
		int totalWordMeaningsChecked = ChatConversationQuery.getInstance().countTranslatedWords(session.getSessionId());
		
		sessionReport.setTotalApprovedMessages(totalApprovedMessages);
		sessionReport.setTotalDisapprovedMessages(totalDisapprovedMessages);
		sessionReport.setTotalInteractionsGraded(totalInteractionsGraded);
		sessionReport.setTotalWordCorrections(totalWordsCorrected);
		sessionReport.setTotalThumsUp(totalThumbsUp);
		sessionReport.setTotalWordMeaningChecked(totalWordMeaningsChecked);
		
		int totalWordsWritten = ChatConversationQuery.getInstance().countWordsExcludingCorrections(session.getSessionId());
		int totalSecondsSpoken = ChatConversationQuery.getInstance().sumMediaDuration(session.getSessionId());
		
		sessionReport.setTotalWordsWritten(totalWordsWritten);
		sessionReport.setTotalSecondsSpoken(totalSecondsSpoken);
		
		return sessionReport;
	}
	
	/**
	 * The status goes out as its ordinal, so reordering SessionStatus changes the value the server
	 * receives.
	 */
	public void endSessionRequest(SessionStatus status, long sessionId) {		
		SessionAcknowledgement sessionAck = new SessionAcknowledgement();
		sessionAck.setSessionId(sessionId);
		sessionAck.setSessionAckStatus(status.ordinal());
		Logger.log(Log.DEBUG, "ChatController", "Reporting session ack status : " + status.toString() + "(" + status.ordinal() + ") for session : " + sessionId);
		CommunicationController.getInstance().acknowledgeSession(JsonUtils.toJson(sessionAck));
	}
	
	/**
	 * Duration is sent in whole minutes; for example 1,200,000 / 60,000 = 20. The rejectors from
	 * earlier attempts are included.
	 */
	public String buildSessionRequest() {

		SessionRequest request = new SessionRequest();
		request.setSessionRequestId(StringUtils.generateUniqueId());
		request.setRequestTimeStamp(System.currentTimeMillis());
		request.setSessionRejectorList(rejectorIds);
		request.setSessionRequestor(UserSessionManager.getInstance().getUserId());
		request.setSessionName(trend.getTrendTopic());
		request.setSessionDuration((int) (sessionLengthMs / (60 * 1000)));
		request.setTopicId(trend.getTrendId());

		return JsonUtils.toJson(request);
	}
	
	/**
	 * Status 3 looks the message up by recipient, any other status by sender. A stored status 1 is
	 * never lowered to 0, for example when a late status 0 receipt arrives. A receipt for
	 * startMsgId also sets the role: 0 gives learner, 1 gives tutor, anything else gives -1.
	 */
	public void updateDeliveryStatus(String participantId, long messageId, int status) {
		String role = (status == 3) ? "toId" : "fromId";
		ChatConversation conversation = conversationStore.getConversation(role, participantId, messageId);
        if (conversation != null) {
        	if (conversation.getStatus() == 1 && status == 0) {
        		return;
        	}
        	
        	conversation.setStatus(status);
            conversationStore.insertConversation(conversation, false);
		}
        
        EventLogger.notifyEvent(8, 26, null);
        
    	if (messageId == startMsgId){
    		if (status == 0) {
    			currentRole = LEARNER_ROLE;
    		} else if (status == 1) {
    			currentRole = TUTOR_ROLE;
    		} else {
    			currentRole = -1;
    			
    		}
    	}

	}
	
	/*
	 * ATTEMPT TO SEND SAVED MESSAGES
	 */
	private void retryPendingMessages(int messageStatus) {
		sendUnsentMessages(messageStatus);
		sendUndeliveredMessages(messageStatus);
	}
	
	/**
	 * Resends only this user's own messages (sender 2 for a learner, 1 for a tutor). Media is
	 * resent with wasSilent true, so it is uploaded again.
	 */
	private void sendUnsentMessages(int messageStatus) {
		if (!isSessionActive()) {
			return;
		}
		
		ArrayList<ChatConversation> unsentConversations = ChatConversationQuery
				.getInstance().getConversationsByStatusAndSender(getSession().getSessionId(), messageStatus,
						UtterApp.isStandardUser ? 2 : 1);
		
		if (unsentConversations == null || unsentConversations.isEmpty()) {
			return;
		}
		
		// Attempt to RESEND
		for (ChatConversation unsent : unsentConversations) {
			if (unsent == null) continue;
			
			if (unsent.getType() == 5) {
				sendToPeer(unsent);
			} else {
				sendConversation(unsent, true);	
			}
		}
	}
	
	/**
	 * Resends every pending message with the given status in the current session. Media goes out
	 * as a plain message, without a new upload.
	 */
	private void sendUndeliveredMessages (int messageStatus) {
		if (!isSessionActive()) {
			return;
		}
		
		ArrayList<ChatConversation> unsentConversations = ChatConversationQuery
				.getInstance().getPendingConversations(getSession().getSessionId(), messageStatus);

		if (unsentConversations == null || unsentConversations.isEmpty()) {
			return;
		}

		// Attempt to RESEND
		for (ChatConversation unsent : unsentConversations) {
			if (unsent == null) continue;
			
			if (unsent.getType() == 5) {
				sendToPeer(unsent);
			} else {
				sendConversation(unsent, false);	
			}
		}
	}
	
	/**
	 * Does nothing but emit a notification when disconnected. A message with no local path was
	 * received and never downloaded, so it is downloaded; one with a path is local and is uploaded
	 * again.
	 */
	public void retryMediaTransfer(ChatConversation conversation) {
		long msgId = conversation.getMsgId();
		if (!sessionService.isConnected()) {
			EventLogger.notifyEvent(8, 68, null);
			return;
		}
		
		if (conversation.getMediaPath() == null) {
			String newMediaPath = StoragePaths.newMediaFilePath(StoragePaths.FolderType.RECEIVED, mediaTypeOf(conversation.getType()));
			sessionService.startDownload(conversation.getSessionId(), msgId, S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaResourcePath(), newMediaPath, downloadListener);
		} else {
			String resourcePath = S3FileTransferHelper.getInstance().getMediaFolder() + StoragePaths.getFileName(conversation.getMediaPath());
    		sessionService.startUpload(conversation.getSessionId(), msgId, conversation.getMediaPath(), resourcePath, uploadListener);
		}
	}
	
	/**
	 * Each tick posts the remaining milliseconds. On finish it closes the session, posts feedback
	 * on the tutor side and opens the rating screen as a local end; it sends no command to the
	 * peer.
	 */
	public class SessionCountDownTimer extends ExtensibleCountDownTimer {

		public SessionCountDownTimer(long totalTimeInMilli, long timeStepMilli) {
			super(totalTimeInMilli, timeStepMilli);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			EventLogger.notifyEvent(6, 22, millisUntilFinished);
		}

		@Override
		public void onFinish() {
			onSessionEnded(getSession().getSessionId());
			showRating(getSession().getSessionId(), false, false);
			EventLogger.notifyEvent(6, 72, null);
		}
	}
	
	/**
	 * The stored id is set on the conversation before sending, so that later receipts can find the
	 * message by it.
	 */
	public void saveAndSend(ChatConversation conversation, boolean wasSilent) {
		long msgId = conversationStore.insertConversation(conversation, wasSilent); 
		conversation.setMsgId(msgId);
		sendConversation(conversation, wasSilent);
	}
	
	/**
	 * Stores the message silently with status 3, which updateDeliveryStatus then looks up by
	 * recipient.
	 */
	public void markAsFailed(ChatConversation conversation) {
		conversation.setStatus(3);
		long msgId = conversationStore.insertConversation(conversation, true);
		conversation.setMsgId(msgId);
	}
	
	/**
	 * Empties the feedback list but keeps the parsed reply, unlike clearFeedbackResponse, which
	 * also drops the reply.
	 */
	public void clearFeedbackList() {
		Logger.log(Log.DEBUG, "ChatController", "clearFeedbackList");
		if (tutorFeedbackResponse == null)  return;
		ArrayList<TutorFeedback> list = tutorFeedbackResponse.getFeedbackList();
		if (list == null) return;
		list.clear();
	}
	
	public void clearFeedbackResponse() {
		Logger.log(Log.DEBUG, "ChatController", "clearFeedbackResponse");
		if (tutorFeedbackResponse == null)  return;
		ArrayList<TutorFeedback> list = tutorFeedbackResponse.getFeedbackList();
		if (list != null)
			list.clear();
		tutorFeedbackResponse = null;
	}

	/**
	 * Queued JSON post under request code 9138, whose result eventNotify logs.
	 */
	public void postFeedback(TutorFeedback feedback) {
		String payload = JsonUtils.toJson(feedback);
		Logger.log(Log.DEBUG, "ChatController", "Send Feedback payload" + payload);
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json");

		WebServiceHelper.postQueued(DeviceApi.POST_SAVE_TUTOR_FEEDBACK.getUrl(), payload, header, 9138, false);
	}
	
	/**
	 * deactivateSessions returns the ids it turned inactive. Each one is reported as
	 * CLIENT_TERMINATED before the list is returned.
	 */
	public ArrayList<Long> closeInactiveSessions() {
		ArrayList<Long> incompleteSessionIds = conversationStore.deactivateSessions();
		for (long id : incompleteSessionIds) {
			getInstance().endSessionRequest(SessionStatus.CLIENT_TERMINATED, id);
			Logger.log(Log.DEBUG, "ChatController", "Closed inactive session with sessionId : " + id);
		}
		return incompleteSessionIds;
	}
	
	/**
	 * Records a command locally as sent by this device, without sending anything to the peer.
	 */
	public void dispatchCommand(ChatConversationAction command) {
		dispatchAction(command, true);
	}
}

/*
 * Receives Firebase Cloud Messaging traffic for the app, routes typed payloads to the feature
 * controllers, registers the device token with the backend, and manages topic subscriptions. A
 * remote message goes through handleRemoteMessage to dispatchNotification, which posts it to a
 * background Handler; handleMessage then turns the message id back into the notification type and
 * acts on it. The token path runs sendTokenToServer, then a WebServiceHelper post, then
 * eventNotify, which records the outcome in SettingsManager or schedules a retry after two
 * minutes. State is shared through SettingsManager keys such as SENT_GCM_TOKEN_TO_SERVER and
 * GCM_TOKEN_SENT_TO_SERVER, and through the single shared instance.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.DownloadFileManager;
import com.dordavia.sling.database.DownloadedBotScriptManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.CatalogueContentNotificationData;
import com.dordavia.sling.model.DeviceNotification;
import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.model.SlingGCMNotification;
import com.dordavia.sling.model.SlingGCMNotifications;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.CatalogueDeepLinks;
import com.dordavia.sling.util.ItemInfo;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.FileUtils;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class GcmController implements EventListener, Handler.Callback {
	/**
	 * The one shared instance is built eagerly, and its constructor registers it on the event
	 * channel before getInstance can return it.
	 */
	private static final       GcmController instance   = new GcmController();
	/**
	 * Only closedTopics has entries, so the subscribe and unsubscribe loops over globalTopics and
	 * openTopics make no Firebase calls.
	 */
	private static final       String[] globalTopics    = new String[]{};
	/**
	 * Topics subscribed only while a user is logged in. Their names come from the notification
	 * enum, so a topic message carries the same name that handleMessage switches on.
	 */
	private static final       String[] closedTopics    = new String[]{
			SlingGCMNotifications.SlingGCMNotificationType.TOPIC_UPDATE_PAYMENT_CONFIG.toString(),
			SlingGCMNotifications.SlingGCMNotificationType.TOPIC_UPDATE_CATALOGUE.toString(),
			SlingGCMNotifications.SlingGCMNotificationType.TOPIC_REFRESH_PUBLIC_CHATS.toString(),
			SlingGCMNotifications.SlingGCMNotificationType.TOPIC_REFRESH_REMOTE_PAGES.toString(),
	};
	private static final       String[] openTopics      = new String[]{};
	private                    Handler   handler;
	/**
	 * Every topic name is prefixed with this before it is passed to FirebaseMessaging, so
	 * TOPIC_UPDATE_CATALOGUE becomes "/topics/TOPIC_UPDATE_CATALOGUE".
	 */
	private                    String    topicPrefix    = "/topics/";
	/**
	 * Holds the pending token retry; scheduleTokenRetry and the success branch of eventNotify both
	 * clear it first, so at most one retry is queued at a time.
	 */
	private                    BackgroundHandler retryHandler      = new BackgroundHandler();
	/**
	 * Retries only while a user is logged in and the server has not yet confirmed the token. It
	 * calls sendTokenToServer without force, so the resend is skipped when the stored sent token
	 * already equals the device token.
	 */
	private Runnable    tokenRetryRunnable                          = new Runnable() {
		@Override
		public void run() {
			if (SettingsManager.getInstance().getBoolean(
					"USER_LOGGED_IN",
					false)) {
				if (!SettingsManager.getInstance().getBoolean("SENT_GCM_TOKEN_TO_SERVER", false)) {
					Logger.log(Log.DEBUG, "GcmController",
							"Retrying sending GCM token to server ");

					sendTokenToServer(false);
				}
			}
		}
	};

	/**
	 * Registering here means token-post results reach eventNotify without any further setup call.
	 */
	private GcmController() {
		registerEventNotifier();
	}

	public static GcmController getInstance() {
		return instance;
	}

	private void registerEventNotifier() {
		EventCenter.getInstance().getChannel(3).register(this, 1000);
	}

	public String getDeviceToken() {
		return SettingsManager.getInstance().getString("DEVICE_FCM_TOKEN", null);
	}

	/**
	 * Returns null when the JSON cannot be parsed into a notification, not only when the payload
	 * itself is missing.
	 */
	public SlingGCMNotification.Payload parsePayload(String jsonPayload) {
		SlingGCMNotification notification = JsonUtils.fromJson(jsonPayload, SlingGCMNotification.class);
		if (notification != null) {
			return notification.getPayload();
		}
		return null;
	}

	/**
	 * Always builds the failure form of the message and appends the error text, e.g. ("Open", "X",
	 * "timeout", false) gives "Unsubscription: failure: Open-X: error: timeout".
	 */
	public String buildErrorMessage(String eventName, String topicName, String error, boolean isSubscription) {
		StringBuilder sb = new StringBuilder();
		sb.append(buildSubscriptionMessage(eventName, topicName, isSubscription, false));
		sb.append(": error: ");
		sb.append(error);
		return sb.toString();
	}

	/**
	 * Builds a log line from its flags: ("Closed", "X", true, true) gives "Subscription: success:
	 * Closed-X", and an empty or null eventName drops the group and dash, giving "Subscription:
	 * success: X".
	 */
	public String buildSubscriptionMessage(String eventName, String topicName, boolean isSubscription, boolean isSuccess) {
		StringBuilder sb = new StringBuilder();
		String action = "";
		if (isSubscription) {
			action = "Subscription: ";
		} else {
			action = "Unsubscription: ";
		}
		sb.append(action);
		if (isSuccess) {
			sb.append("success:");
		} else {
			sb.append("failure:");
		}
		if (!StringUtils.isEmpty(eventName)) {
			sb.append(" ");
			sb.append(eventName);
			sb.append("-");
		} else {
			sb.append(" ");
		}
		sb.append(topicName);

		return sb.toString();
	}

	/**
	 * Reacts only to the result code 9116 that sendTokenToServer passes to WebServiceHelper.post;
	 * every other event falls through. Whatever the event, it returns 2.
	 */
	@Override
	public int eventNotify(int event, Object data) {
		switch (event) {
			// result of posting the GCM token to the server
			case 9116: {
				WebServiceResult result = (WebServiceResult)data;
				Object resultData = result.getBody();
				switch (result.getType()) {
					// success
					case 0: {
						// Only HTTP 201 counts as success; any other status of a completed call is
						// treated like an error and retried.
						if (result.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
							// The token stored as sent is the one echoed in the response body,
							// defaulting to an empty string, not the one read before posting.
							// sendTokenToServer compares against this stored value.
							String gcmToken = JsonUtils.getField((String)resultData, "gcmToken", "");
							Logger.log(Log.DEBUG, "GcmController", "GCM Token sent to Utter server successfully ! " + gcmToken);
							SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", true);
							SettingsManager.getInstance().putString("GCM_TOKEN_SENT_TO_SERVER", gcmToken);
							// Cancels any queued retry now that the server holds the token.
							retryHandler.removeCallbacks(tokenRetryRunnable);
						} else {
							Logger.log(Log.DEBUG, "GcmController", "GCM Token not sent to Utter server ! ");
							SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", false);
							scheduleTokenRetry();
						}
						break;
					}
					// error
					case 1: {
						Logger.log(Log.DEBUG, "GcmController", "GCM Token not sent to Utter server ! ");
						SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", false);
						scheduleTokenRetry();
						break;
					}
				}
				break;

			}
		}

		return 2;
	}

	//region Firebase message receiving
	public void handleRemoteMessage(Context context,RemoteMessage remoteMessage, String from, String jsonPayload) {
		// A payload that does not parse, or parses without a type, goes to the else branch and is
		// shown as a plain system notification instead of being dispatched.
		SlingGCMNotification notification = JsonUtils.fromJson(jsonPayload, SlingGCMNotification.class);
		// isKnownNotificationType passes any non-null type, so this check amounts to a null test
		// on the parsed type.
		if (notification!=null && isKnownNotificationType(notification.getNotificationType())) {
			if (from !=null && from.startsWith("/topics/")) {
				Logger.log(Log.DEBUG, "GcmController", "GCM Topic message received : " + jsonPayload + " , received from topic : " + from);
			} else {
				Logger.log(Log.DEBUG, "GcmController", "GCM message received: " + jsonPayload + " , received from  : " + from);
			}
			GcmController.getInstance().dispatchNotification(notification);
		}
		else {

			//Handle remote notification here
			if(remoteMessage.getNotification()!=null){
				NotificationHelper.getInstance().showRemoteNotification(context,remoteMessage);
			}
		}

	}
	//endregion

	//region Firebase Topic subscriptions
	public void updateTopicSubscriptions() {
		// Subscribes globals first, then swaps between closed and open topics by login state, so
		// calling this again after login or logout brings subscriptions in line with the new
		// state.
		GcmController.getInstance().subscribeGlobalTopics();
		if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
			subscribeClosedTopics();
			unsubscribeOpenTopics();
		} else {
			unsubscribeClosedTopics();
			subscribeOpenTopics();
		}
	}
	//endregion

	//region Handler
	public void createHandler() {
		// Each call replaces the handler, and messages still queued on the old one stay there.
		handler = new BackgroundHandler(this);
	}

	/**
	 * Runs on the background handler. The message id must be an ordinal of
	 * SlingGCMNotificationType, which dispatchNotification guarantees, and the object must be the
	 * SlingGCMNotification. Every path returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		//process incoming messages here
		if (msg.what >= SlingGCMNotifications.SlingGCMNotificationType.values().length) {
			Logger.log(Log.DEBUG, "GcmController", "Unimplemented GCM notification received with id " + msg.what);
			return false;
		}

		// Reverses dispatchNotification's use of ordinal(), so reordering the enum constants
		// changes which case a queued message reaches.
		SlingGCMNotifications.SlingGCMNotificationType notificationType = SlingGCMNotifications.SlingGCMNotificationType.values()[msg.what];
		SlingGCMNotification notification = (SlingGCMNotification)msg.obj;
		Logger.log(Log.DEBUG, "GcmController", "Utter GCM notification received of type : " + notification.getNotificationType().toString() + " | payload : " + notification.toString());
		switch (notificationType) {
			case LOG_PULL: {
				LoggerController.getInstance().uploadLogs(notification.getPayload().getValue());
				break;
			}
			case UPDATE_PROFILE_PIC: {
				// The payload value is a username. Pictures are refreshed only for users already
				// in the session store and never for the logged-in user.
				final String UpdateProfilePicUsername = notification.getPayload().getValue();

				if (UserSessionManager.getInstance().hasUser(UpdateProfilePicUsername)) {
					if (!UpdateProfilePicUsername.equals(UserSessionManager.getInstance().getUserName())) {
						// The download is started from a separate thread rather than on the
						// handler thread.
						Thread triggerProfilePictureDownloadThread = new Thread(new Runnable() {
							public void run() {
								Logger.log(Log.INFO, "GcmController", "setProfileData: Download started for " + S3FileTransferHelper.getInstance().getProfileFolder() + UpdateProfilePicUsername);
								String username = UpdateProfilePicUsername;
								if (!StringUtils.isNotBlank(username)) {
									return;
								}
								UtterUser user = UserSessionManager.getInstance().getUser(username);
								// Marks the profile as not fetched until the listener's COMPLETED
								// branch sets it back to true.
								user.setIsProfileFetched(false);
								String path = user.getProfilePhotoPath();
								// Downloads into a per-user temp location; the listener copies the
								// file into the profile directory once the transfer completes.
								int transferId = S3FileTransferHelper.getInstance().downloadFile(S3FileTransferHelper.getInstance().getProfileFolder() + UpdateProfilePicUsername, StoragePaths.getNamedProfileTempDir(UpdateProfilePicUsername), new ProfilePictureDownloadListener(user));

								//store the file path and userName for which this download was started,
								//so that the TransferListener has them available when the transfer completes
								if (transferId != -1) {
									ItemInfo itemInfo = new ItemInfo(username, path);
									S3FileTransferHelper.getInstance().getTransferStates().put(transferId, itemInfo);
								}
							}
						});
						triggerProfilePictureDownloadThread.start();
					}
				}
				break;
			}
			case UPDATE_PROFILE: {
				String userNameFromGCM = notification.getPayload().getValue();
				if (UserSessionManager.getInstance().hasUser(userNameFromGCM)) {
					// Profiles are refetched only for known users other than the logged-in one.
					if (!userNameFromGCM.equals(UserSessionManager.getInstance().getUserName())) {
						CommunicationController.getInstance().fetchUserProfile(userNameFromGCM);
					}
				}
				break;

			}
			case REMOVE_PROFILE_PIC: {
				final String removeProfilePic = notification.getPayload().getValue();

				if (StringUtils.isNotBlank(removeProfilePic)) {
					UtterUser user = UserSessionManager.getInstance().getUser(removeProfilePic);
					if (UserSessionManager.getInstance().hasUser(removeProfilePic)) {
						if (!removeProfilePic.equals(UserSessionManager.getInstance().getUserName())) {
							// The profile event is sent only when the file was actually deleted,
							// so a missing file produces no event.
							if (FileUtils.deleteFile(user.getProfilePhotoPath())) {
								EventLogger.notifyEvent(8, 103, removeProfilePic);
							}
						}
					}

				}
				break;


			}

			case SUBSCRIPTION_PLAN_ACTIVATED:
			case SUBSCRIPTION_PLAN_DEACTIVATED:
			case SUBSCRIPTION_PLAN_EXPIRED:
			case SYNC_USER_SUBSCRIPTION:
				// All four subscription types do the same refresh, and only when a user name is
				// set.
				if (StringUtils.isNotBlank(UserSessionManager.getInstance().getUserName())) {
					SubscriptionController.getInstance().refreshPlans();
					PaymentController.getInstance().fetchPaymentHistory();
					Logger.log(Log.INFO, "GcmController", "Synced the user subscription data");
				}
				break;
			case TOPIC_UPDATE_PAYMENT_CONFIG:
				String userName = UserSessionManager.getInstance().getUserName();
				if (!StringUtils.isEmpty(userName)) {
					PaymentController.getInstance().fetchPaymentConfig(userName);
				}
				break;
			case TOPIC_UPDATE_CATALOGUE:
				CatalogueController.getInstance().refreshCatalogues();
				break;
			case RE_DOWNLOAD_BOT_FILE:
				// Keeps the text before the first dot: "intro.json" becomes "intro", "a.b.c"
				// becomes "a", and a value with no dot is used unchanged.
				String fileName = notification.getPayload().getValue().split("\\.")[0];
				Logger.log(Log.INFO, "GcmController", "File re-download GCM received for file : " + fileName);
				DownloadedBotScriptManager.getInstance().setReDownloadRequired(fileName, true);
				break;
			case BOT_SESSION: {
				String payload = notification.getPayload().getValue();

				CatalogueContentNotificationData data = JsonUtils.fromJson(payload, CatalogueContentNotificationData.class);

				// Copies scheme, authority and path from the fixed base link, then lets
				// CatalogueDeepLinks add the catalogue parameters from the payload.
				Uri.Builder builder = new Uri.Builder();
				Uri data1 = Uri.parse("https://link.deeplinks.example/topic");
				builder.scheme(data1.getScheme());
				builder.authority(data1.getAuthority());
				builder.path(data1.getPath());
				CatalogueDeepLinks.appendCatalogueParams(builder, data);

				// Both an empty title and an empty message fall back to the app name.
				String title = data.getTitle();
				if (StringUtils.isEmpty(title)) {
					title = UtterApp.appContext.getString(R.string.app_name);
				}

				String message = data.getMessage();

				if (StringUtils.isEmpty(message)) {
					message = UtterApp.appContext.getString(R.string.app_name);
				}
				String notificationColor = data.getColor();
				int color;
				// An empty color uses the primary resource color, and a string Color.parseColor
				// rejects, such as "red-ish", also falls back to it. A value like "#FF0000" is
				// used as given.
				if (StringUtils.isEmpty(notificationColor)) {
					color = UtterApp.appContext.getResources().getColor(R.color.primary);
				} else {
					try {
						color = Color.parseColor(notificationColor);
					} catch (IllegalArgumentException e) {
						Logger.log(Log.ERROR, "GcmController", "Unrecognized notification color : " + notificationColor);
						color = UtterApp.appContext.getResources().getColor(R.color.primary);
					}
				}
				NotificationHelper.getInstance().showScheduledNotification(
						UtterApp.appContext, title, message, color, builder.build()
				);
				break;
			}
			case RE_DOWNLOAD_BOT_ZIP: {
				String id = notification.getPayload().getValue();
				Logger.log(Log.INFO, "GcmController", "Zip re-download GCM received for file : " + id);
				// Flags the zip with the payload value as its id, so the re-download happens later
				// wherever the flag is read.
				DownloadFileManager.getInstance().setReDownloadRequired(new DownloadFile(-1, id, 0), true);
				break;
			}
			case LOGOUT_USER: {
				Logger.log(Log.INFO, "GcmController", "User Block GCM Received");
				// Only records the blocked flag; nothing else happens here, and the flag is never
				// set when no user is logged in.
				if(LoginController.getInstance().isUserLoggedIn()){
					SettingsManager.getInstance().putBoolean("IS_USER_BLOCKED", true);
				}
				break;
			}
			case LIVE_CHAT_MESSAGE: {
				// A missing or blank payload ends handling with the same false result as every
				// other path.
				if (notification.getPayload() == null) {
					return false;
				}
				String message = notification.getPayload().getValue();
				if (!StringUtils.isNotBlank(message)) {
					return false;
				}
				DeviceNotification deviceNotification = JsonUtils.fromJson(message, DeviceNotification.class);
				EventLogger.notifyEvent(7,
						24, deviceNotification);
				break;
			}
			case TOPIC_REFRESH_PUBLIC_CHATS: {
				Logger.log(Log.INFO, "GcmController", "TOPIC_REFRESH_PUBLIC_CHATS");
				if (notification.getPayload() == null) {
					return false;
				}
				String payloadValue = notification.getPayload().getValue();
				if (!StringUtils.isNotBlank(payloadValue)) {
					return false;
				}
				PublicVideoChatController.getInstance().refreshIfGroupListed(payloadValue);
				break;
			}
			case TOPIC_REFRESH_REMOTE_PAGES: {
				Logger.log(Log.INFO, "GcmController", "TOPIC_REFRESH_REMOTE_PAGES");
				if (notification.getPayload() == null) {
					return false;
				}
				String payloadValue = notification.getPayload().getValue();
				if (!StringUtils.isNotBlank(payloadValue)) {
					return false;
				}
				RemotePagesController.getInstance().handleRefreshPayload(payloadValue);
				break;
			}
		}
		return false;
	}

	public boolean isKnownNotificationType(SlingGCMNotifications.SlingGCMNotificationType notificationType) {
		// An enum ordinal always lies between 0 and values().length - 1, so any non-null type
		// passes this check.
		if (notificationType!=null && notificationType.ordinal() >=0 && notificationType.ordinal() <= SlingGCMNotifications.SlingGCMNotificationType.values().length - 1) {
			return true;
		} else {
			return false;
		}
	}

	public void dispatchNotification(SlingGCMNotification notification) {
		if (notification == null) {
			return;
		}
		if (notification.getNotificationType()==null) {
			Logger.log(Log.DEBUG, "GcmController", "Notification enum type = null. Unknown/Unimplemented GCM notification received");
			return;
		}
		// A message arriving before createHandler was called still gets delivered, because a
		// handler is created on demand.
		if (handler == null) {
			createHandler();
			Logger.log(Log.ERROR, "GcmController", "GCM notification Event Handler found null, resetting !");
		}
		Message msg = handler.obtainMessage(notification.getNotificationType().ordinal(), notification);
		handler.sendMessage(msg);
	}

	/**
	 * Posts the stored device token together with the current user name. Unless forceSend is true,
	 * it skips the post when the token recorded as sent equals the device token: stored "abc" and
	 * device "abc" gives no post, stored "abc" and device "xyz" posts, and an empty stored value
	 * always posts.
	 */
	public void sendTokenToServer(boolean forceSend) {
		String DeviceToken = getDeviceToken();
		if (StringUtils.isNotBlank(DeviceToken)) {
			String currentSentToken = SettingsManager.getInstance().getString("GCM_TOKEN_SENT_TO_SERVER", "");
			if (!forceSend) {
				if (!StringUtils.isEmpty(currentSentToken)) {
					// Past the isEmpty check, a whitespace-only stored value is blank but not
					// empty, so it also ends the call here.
					if (!StringUtils.isNotBlank(currentSentToken) || currentSentToken.equals(DeviceToken)) {
						return;
					}
				}
			}
			HashMap<String, String> headerMap = new HashMap<>();
			headerMap.put("Content-Type", "application/json");
			String[] keys = new String[]{"gcmToken", "userName"};
			String[] values = new String[]{DeviceToken, UserSessionManager.getInstance().getUserName()};
			String postbody = JsonUtils.toJson(JsonUtils.toMap(keys, values));
			Logger.log(Log.DEBUG, "GcmController", "sendRegistrationToServer : adding/updating token to server : " + postbody);
			// The result comes back through eventNotify under code 9116, which sets the sent flags
			// or schedules a retry.
			WebServiceHelper.post(LambdaApi.POST_GCM_REGISTRATION.getUrl(), postbody, headerMap, 9116, false);
		} else {
			Logger.log(Log.INFO, "GcmController", "sendRegistrationToServer : current token empty");
		}
	}

	/**
	 * sendTokenToServer reads only this stored value, so a new token must be saved here before a
	 * send can post it.
	 */
	public void saveDeviceToken(String token) {
		SettingsManager.getInstance().putString("DEVICE_FCM_TOKEN", token);
	}

	/**
	 * A token is re-sent only when an earlier one was confirmed and a user is logged in;
	 * first-time registration depends on something else calling sendTokenToServer. An empty token
	 * only clears GCM_REGISTERED and skips the topic update.
	 */
	public void onFcmTokenReceived(String token) {
		if (StringUtils.isEmpty(token)) {
			SettingsManager.getInstance().putBoolean("GCM_REGISTERED", false);
		} else {
			SettingsManager.getInstance().putBoolean("GCM_REGISTERED", true);
			Logger.log(Log.DEBUG, "GcmController", "FCM Registration Token: " + token);
			if (SettingsManager.getInstance().getBoolean("SENT_GCM_TOKEN_TO_SERVER", false)) {
				if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
					sendTokenToServer(false);
				}
			}
			GcmController.getInstance().updateTopicSubscriptions();
		}
	}

	/**
	 * Cancels any pending retry before queuing another, so repeated failures keep a single retry
	 * 120000 ms (two minutes) after the latest failure.
	 */
	public void scheduleTokenRetry() {
		retryHandler.removeCallbacks(tokenRetryRunnable);
		retryHandler.postDelayed(tokenRetryRunnable, 120000);
	}

	public void subscribeClosedTopics() {
		// Each topic is requested independently. A failure is logged by both listeners, through
		// the complete listener with a failure status and through the failure listener with the
		// error text.
		for (final String topic : closedTopics) {
			FirebaseMessaging.getInstance()
					.subscribeToTopic(topicPrefix + topic)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							Logger.log(Log.DEBUG, "GcmController", buildSubscriptionMessage("Closed", topic, true, task.isSuccessful()));
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Logger.log(Log.ERROR, "GcmController", buildErrorMessage("Closed", topic, e.getMessage(), true));
						}
					});
		}
	}

	public void subscribeGlobalTopics() {
		for (final String topic : globalTopics) {
			FirebaseMessaging.getInstance()
					.subscribeToTopic(topicPrefix + topic)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							Logger.log(Log.DEBUG, "GcmController", buildSubscriptionMessage("Global", topic, true, task.isSuccessful()));
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Logger.log(Log.ERROR, "GcmController", buildErrorMessage("Global", topic, e.getMessage(), true));
						}
					});
		}
	}

	public void subscribeOpenTopics() {
		for (final String topic : openTopics) {
			FirebaseMessaging.getInstance()
					.subscribeToTopic(topicPrefix + topic)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							Logger.log(Log.DEBUG, "GcmController", buildSubscriptionMessage("Open", topic, true, task.isSuccessful()));
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Logger.log(Log.ERROR, "GcmController", buildErrorMessage("Open", topic, e.getMessage(), true));
						}
					});
		}
	}

	/**
	 * Subscribes a single topic outside the three fixed groups, so the log line has no group name.
	 */
	public void subscribeTopic(final String topic) {
		FirebaseMessaging.getInstance()
				.subscribeToTopic(topicPrefix + topic)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						Logger.log(Log.DEBUG, "GcmController", buildSubscriptionMessage(null, topic, true, task.isSuccessful()));
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Logger.log(Log.ERROR, "GcmController", buildErrorMessage(null, topic, e.getMessage(), true));
					}
				});
	}

	public void unsubscribeClosedTopics() {
		for (final String topic : closedTopics) {
			FirebaseMessaging.getInstance()
					.unsubscribeFromTopic(topicPrefix + topic)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							Logger.log(Log.DEBUG, "GcmController", buildSubscriptionMessage("Closed", topic, false, task.isSuccessful()));
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Logger.log(Log.ERROR, "GcmController", buildErrorMessage("Closed", topic, e.getMessage(), false));
						}
					});
		}
	}

	public void unsubscribeOpenTopics() {
		for (final String topic : openTopics) {
			FirebaseMessaging.getInstance()
					.unsubscribeFromTopic(topicPrefix + topic)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							Logger.log(Log.DEBUG, "GcmController", buildSubscriptionMessage("Open", topic, false, task.isSuccessful()));
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Logger.log(Log.ERROR, "GcmController", buildErrorMessage("Open", topic, e.getMessage(), false));
						}
					});
		}
	}

	/**
	 * Tracks one profile picture transfer for the user given at construction. On a terminal state
	 * it clears the user and detaches itself from the transfer.
	 */
	class ProfilePictureDownloadListener implements TransferListener {
		private UtterUser user;

		public ProfilePictureDownloadListener(UtterUser user) {
			this.user = user;
		}

		/**
		 * Looks the transfer up through TransferUtility and removes its listener, so no further
		 * callbacks arrive for that id.
		 */
		private void cleanupTransfer(int id) {
			TransferUtility utility = S3Utils.getTransferUtility(UtterApp.appContext, false);
			TransferObserver observer = utility.getTransferById(id);
			if (observer != null) {
				observer.cleanTransferListener();
			}
		}

		@Override
		public void onError(int id, Exception ex) {
			// onError clears the user and detaches the listener without changing the fetched flag,
			// which stays false from the download start.
			user = null;
			cleanupTransfer(id);
			Logger.log(Log.DEBUG, "GcmController", "S3ProfilePictureDownloadListener:onError");
		}

		@Override
		public void onStateChanged(int id, TransferState state) {
			switch (state) {
				case COMPLETED:
					Logger.log(Log.INFO, "S3ProfilePictureDownloadListener: Profile Picture Downloaded. username = " + user.getId());

					try {
						// Copies the temp file into the user's profile directory under the user id
						// and deletes the temp copy. An IOException is only logged, and the
						// profile is still marked fetched.
						byte[] tempdata = FileUtils.readBytes(StoragePaths.getNamedProfileTempDir(user.getId()));
						String profileDir = StoragePaths.getUserProfileDir(user.getId());
						FileUtils.writeBytes(profileDir + File.separator + user.getId(), tempdata, false);
						FileUtils.deleteFile(StoragePaths.getNamedProfileTempDir(user.getId()));
					} catch (IOException e) {
						Logger.log(Log.ERROR, "GcmController", "Error in renaming the temp profile pic file : " + e.getMessage());
					}
					user.setIsProfileFetched(true);
					S3FileTransferHelper helper = S3FileTransferHelper.getInstance();
					ItemInfo itemInfo = helper.getTransferStates().get(id);
					// If no ItemInfo was recorded for this id, the method returns before detaching
					// the listener and before sending the update event.
					if (itemInfo == null) {
						return;
					}
					String userNameFromApp = itemInfo.getCode();
					// Removes the id mapping before sending the event, so a later callback for the
					// same id finds nothing and returns early.
					helper.getTransferStates().remove(id);
					user = null;
					cleanupTransfer(id);
					EventLogger.notifyEvent(8, 103, userNameFromApp);
					break;
				case CANCELED:
					user = null;
					cleanupTransfer(id);
					Logger.log(Log.INFO, "GcmController", "S3ProfilePictureDownloadListener: Profile Picture Download Cancelled.");
					break;
				case FAILED:
					user = null;
					cleanupTransfer(id);
					Logger.log(Log.INFO, "GcmController", "S3ProfilePictureDownloadListener: Profile Picture Download Failed.");
					break;
			}
		}

		@Override
		public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

		}
	}
}

/*
 * Shows one chat session's messages, read from a database cursor, in a ListView through an inner
 * CursorAdapter that picks a layout and a bubble model from each row's type. Events arrive from
 * EventCenter channels through eventNotify and from view callbacks through onEvent. They drive
 * cursor reloads, scrolling, the typing-dots animation, audio playback, media previews and the
 * session timer alerts. Playback state is split between playingBubble and the static members of
 * AudioBubble2, and a main-looper Handler loop redraws progress every second. onCreate reads
 * sessionId and sessionActive from the arguments, and setupViews later uses both to load the
 * cursor and to choose between the tutor menu and the student extension drawer.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.ChatConversationQuery;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatGestureListener;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * eventNotify handles channel events, onEvent handles view callbacks, onClick serves the menu
 * icons and the extension buttons, and onTouch feeds list touches to the gesture detector.
 */
public class ChatConversationFragment extends BaseFragment implements EventListener, EventCallback, View.OnClickListener, View.OnTouchListener {
	private ListView chatList = null;
	private TextView sessionTimerView = null;
	private LinearLayout animationDrawer = null;
	private ChatConversationAdapter chatAdapter = null;
	/**
	 * Holds the audio bubble currently playing or paused, or null when none is. stopPlayback and
	 * onMediaStopped clear it.
	 */
	private AudioBubble2 playingBubble = null;
	private long sessionId;
	/**
	 * Owned by this fragment. setupViews closes it before loading a new one, and onDestroy closes
	 * it. reloadCursorAndRefresh hands the replacement to changeCursor, which closes the previous
	 * cursor.
	 */
	private Cursor chatCursor = null;
	/**
	 * Flipped only by toggleMenuAnimation after setupViews sets its starting value. onMenuAction
	 * and onEvent case 3 read it to decide whether to toggle.
	 */
	public boolean drawerOpen = false;
	private Activity activity = null;
	/**
	 * The last formatted remaining time. onTimerTick, the extension countdown's onTick and the
	 * delayed runnable in setupViews all share it.
	 */
	private String timerText;
	/**
	 * The marks are compared as strings with the formatted tick text, so an alert fires only on a
	 * tick whose text equals the mark exactly.
	 */
	private String threeMinuteMark = "03:00";
	private String twoMinuteMark = "02:00";
	private String oneMinuteMark = "01:00";
	/**
	 * Set on the first two-minute tick and never reset, so that alert fires at most once per
	 * fragment instance.
	 */
	private boolean twoMinAlertShown;
	/**
	 * Records the last of event ids 3 or 4 that onEvent handled, so a repeat of the same id skips
	 * the auto-scroll.
	 */
	private int lastNotifyType = -1;
	private boolean sessionActive;
	private Timer typingTimer = null;
	private TypingDotsTask typingDotsTask = null;
	/**
	 * Written by onEvent case 8 and read by case 3.
	 */
	private int savedScrollPosition = -1;
	/**
	 * Written by onEvent cases 3 and 9 and read by case 4.
	 */
	private int lastVisibleItem = -1;
	/**
	 * While true, applyBubbleMargins adds extra bottom space to the last row so the typing dots
	 * don't cover it.
	 */
	private boolean typingIndicatorShown = false;

	private Animation slideOutAnimation;
	private Animation slideInAnimation;

	private LinearLayout tutorMenuBar;
	private LinearLayout studentExtensionDrawer;
	/**
	 * Instance initializers run in source order, so this value is already set when the
	 * CountDownTimer below is built. That timer runs 60000 ms in 1000 ms steps, about 60 ticks.
	 */
	private int sessionExtensionMillis = 60000; //1 minute in millis
	private TextView extensionTimerView;
	private GestureDetector gestureDetector;
	private ChatGestureListener gestureListener;
	private Handler audioProgressHandler;

	/**
	 * Started by onTimerTick at the three-minute mark. The Yes and No buttons cancel it, and if no
	 * one answers, onFinish hides the drawer.
	 */
	private CountDownTimer sessionExtensionTimer = new CountDownTimer(sessionExtensionMillis, 1000) {
		@Override
		public void onTick(final long millisUntilFinished) {

			// getActivity() is null once the fragment is detached, and the tick then skips the UI
			// update.
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Writes the same timerText field that the session timer uses.
						timerText = TimeUtils.formatMinutesSeconds(millisUntilFinished);
						extensionTimerView.setText(timerText);
					}
				});
			}
		}

		@Override
		public void onFinish() {
			Logger.log(Log.DEBUG, "FrgChatConversation", "mSessionExtendedCountDownTimer : Timeout for extending the session. THE END");
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Hides the student drawer before sliding the container out.
						// startDrawerAnimation does nothing when the session is inactive.
						studentExtensionDrawer.setVisibility(View.GONE);
						startDrawerAnimation(false);
					}
				});
			}
		}
	};

    /**
     * Runs on the java.util.Timer thread, so it posts to the UI thread and looks the dots up from
     * getView() on each run. The view may already be gone by then.
     */
    private class TypingDotsTask extends TimerTask {
        @Override
        public void run() {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						View root = getView();
						if (root != null) {
							ImageView typingDot1 = (ImageView) root.findViewById(R.id.ivDot1);
							ImageView typingDot2 = (ImageView) root.findViewById(R.id.ivDot2);
							ImageView typingDot3 = (ImageView) root.findViewById(R.id.ivDot3);

							// Moves the single enabled dot along: dot 1 to dot 2, dot 2 to dot 3,
							// and otherwise back to dot 1. After hideTypingNotification disables
							// all three, the first tick lights dot 1.
							if (typingDot1.isEnabled()) {
								typingDot1.setEnabled(false);
								typingDot2.setEnabled(true);
								typingDot3.setEnabled(false);
							} else if (typingDot2.isEnabled()) {
								typingDot1.setEnabled(false);
								typingDot2.setEnabled(false);
								typingDot3.setEnabled(true);
							} else {
								typingDot1.setEnabled(true);
								typingDot2.setEnabled(false);
								typingDot3.setEnabled(false);
							}
						}
					}
				});
			}
       }
    }

	/**
	 * Both fields are null-checked and then nulled, so a second call, or a call when nothing runs,
	 * does nothing.
	 */
	private void stopTypingAnimation() {

		if (typingDotsTask != null) {
			typingDotsTask.cancel();
			typingDotsTask = null;
		}

		if (typingTimer != null) {
			typingTimer.cancel();
			typingTimer = null;
		}
	}

	private void registerEvents() {
		// Channels 1, 6 and 8 stay registered until onDestroyView. Channel 2 is registered only while audio
		// plays.
		EventCenter.getInstance().getChannel(1).register(this, 1000);
		EventCenter.getInstance().getChannel(6).register(this, 1000);
		EventCenter.getInstance().getChannel(8).register(this, 1000);
	}

	private void registerAudioEvent() {
		// Paired with unregisterAudioEvent. onAudioPlaybackPaused registers the channel when
		// playback starts, and pausing, stopping or media completion removes it.
		EventCenter.getInstance().getChannel(2).register(this, 1000);
	}

	private void unregisterEvents() {
		EventCenter.getInstance().getChannel(1).unregister(this);
		EventCenter.getInstance().getChannel(6).unregister(this);
		EventCenter.getInstance().getChannel(8).unregister(this);
	}

	private void setupMenuIcon(ImageView image) {
		// The initial selection is overwritten right after by the caller in setupViews with the
		// controller's state.
		image.setOnClickListener(this);
		image.setSelected(true);
	}

	private void unregisterAudioEvent() {
		EventCenter.getInstance().getChannel(2).unregister(this);
	}

	private void refreshChatsWithScroll() {

		// Reloads the cursor, then scrolls to the last row after the 300 ms delay that
		// scrollToBottom(true) applies.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadCursorAndRefresh();
				scrollToBottom(true);
			}
		});
	}

	private void refreshChatList() {
		// Re-binds the rows from the current cursor without querying again.
		chatAdapter.notifyDataSetChanged();
	}

	private void refreshChatsAfterSend() {
		// Same as refreshChats, but it reads the field directly with no null check.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadCursorAndRefresh();
			}
		});
	}

	private void refreshChats() {
		// The field is read into a local because onDetach sets it to null; after that, refreshes are
		// dropped.
		Activity activity = this.activity;
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadCursorAndRefresh();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for runOnUiThread calls and as the adapter context. onDetach clears it.
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires an arguments Bundle. Missing keys fall back to 0 and false.
		sessionId = getArguments().getLong("session_id");
		sessionActive = getArguments().getBoolean("isActive");
		((ScrChatConversation) activity).setChatController(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_chat_conversation, null);
		// Registered per view here and unregistered in onDestroyView, so events stop once the view
		// is torn down.
		this.registerEvents();
		chatList = (ListView) view.findViewById(R.id.lvChatConversation);

		sessionTimerView = (TextView) view.findViewById(R.id.tvSessionTimer);
		tutorMenuBar = (LinearLayout) view.findViewById(R.id.llMenuBarDrawerTutor);
		studentExtensionDrawer = (LinearLayout) view.findViewById(R.id.llMenuBarDrawerStudent);
		animationDrawer = (LinearLayout) view.findViewById(R.id.llAnimationDrawer);

		if(sessionActive) {
			// chatAdapter is created later, in setupViews, but the scroll runnable runs 300 ms
			// later on the list's queue, after the adapter exists.
			scrollToBottom(true);
		}

		// The gesture detector and touch listener are set only here. onTouch therefore fires only
		// for non-standard users, whose gestureDetector is non-null.
		if (!UtterApp.isStandardUser) {
			gestureListener = new ChatGestureListener(this);
			gestureDetector = new GestureDetector(activity, gestureListener);

			chatList.setOnTouchListener(this);
		}

		setupViews();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor outlives the view and is released only when the fragment itself is destroyed.
		if (chatCursor != null) {
			chatCursor.close();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterEvents();
		stopTypingAnimation();
	}

	private void scrollToBottom(boolean animated) {
		// The delay lets the list lay out its new rows before the selection jumps to the end.
		final int delayTime = animated ? 300 : 0;

		//Must delay the update
		chatList.postDelayed(new Runnable() {
			@Override
			public void run() {
				chatList.setSelection(chatAdapter.getCount() - 1);
			}
		}, delayTime);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void onClick(View v) {

		ChatMessageSender messageSender;
		Session session;
		int action;

		switch(v.getId()) {
			case R.id.btnYes:
				// Cancelling stops onFinish from also running and hiding the drawer on its own
				// schedule.
				sessionExtensionTimer.cancel();
				this.studentExtensionDrawer.findViewById(R.id.lvButtons).setVisibility(View.GONE);
				this.studentExtensionDrawer.findViewById(R.id.tvSessionExtensionTimer).setVisibility(View.GONE);
				((TextView) this.studentExtensionDrawer.findViewById(R.id.tvExtendMessage)).setText(R.string.msg_session_extend_accepted);
				((TextView) this.studentExtensionDrawer.findViewById(R.id.tvNewSessionWarning)).setVisibility(View.GONE);
				// The extension length comes from the controller. The log converts it to minutes,
				// so 600000 ms becomes 600000 / 60000 = 10.
				CommunicationController.getInstance().extendSession(this.sessionId, ChatController.getInstance().getSessionLengthMs());
				Logger.log(Log.INFO, "FrgChatConversation", "Student extended the session by : " + (int) (ChatController.getInstance().getSessionLengthMs() / (60 * 1000)) + " minutes");

				// Keeps the result message visible for 3500 ms before the drawer is hidden and
				// slid out.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						studentExtensionDrawer.setVisibility(View.GONE);
						startDrawerAnimation(false);
					}
				}, 3500);

				break;
			case R.id.btnNO:
				sessionExtensionTimer.cancel();
				this.studentExtensionDrawer.findViewById(R.id.lvButtons).setVisibility(View.GONE);
				this.studentExtensionDrawer.findViewById(R.id.tvSessionExtensionTimer).setVisibility(View.GONE);
				((TextView) this.studentExtensionDrawer.findViewById(R.id.tvExtendMessage)).setText(R.string.msg_session_extend_rejected);
				((TextView) this.studentExtensionDrawer.findViewById(R.id.tvNewSessionWarning)).setVisibility(View.GONE);
				Logger.log(Log.INFO, "FrgChatConversation", "Student denied to extend the session");

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						studentExtensionDrawer.setVisibility(View.GONE);
						startDrawerAnimation(false);
					}
				}, 3500);

				break;
			case R.id.ivMenuKeyboard:
				// The action depends on the selection before the tap: selected sends 7 and
				// unselected sends 6. The selection is toggled only afterwards.
				action = (v.isSelected()) ? 7 : 6;
				session = ChatConversationManager.getInstance().getSession(this.sessionId);

				messageSender = ChatMessageSender.getInstance();
				messageSender.sendAction(this.sessionId, action, ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));
				Logger.log(Log.INFO, "FrgChatConversation", "onClick(): Sent command: ACTION_KEYBOARD_ENABLED/DISABLED");

				v.setSelected(!v.isSelected());
				refreshChatsWithScroll();
				break;
			case R.id.ivMenuMic:
				// Same pattern as the keyboard icon, with 9 when selected and 8 when not.
				action = (v.isSelected()) ? 9 : 8;
				session = ChatConversationManager.getInstance().getSession(this.sessionId);

				messageSender = ChatMessageSender.getInstance();
				messageSender.sendAction(this.sessionId, action, ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));
				Logger.log(Log.INFO, "FrgChatConversation", "onClick(): Sent command: ACTION_MIC_ENABLED/DISABLED");

				v.setSelected(!v.isSelected());
				refreshChatsWithScroll();
				break;
		}
	}

    /**
     * Any type outside 1 to 6 gets a text item, as newView() falls back to the text layout for those.
     */
    public ChatBubble createBubbleModel(ChatConversation conversation) {
        ChatBubble bubble = null;
        // The case numbers mirror newView's layout switch, and a new model is built for every
        // bind.
        switch(conversation.getType()) {
            case 1:
                bubble = new ChatConversationItem(conversation);
                break;
            case 2:
                bubble = new AudioBubble2(conversation);
                break;
            case 3:
                bubble = new ImageBubble2(conversation);
                break;
            case 4:
                bubble = new VideoBubbleBinder(conversation);
                break;
            case 5:
                bubble = new ChatTextItem(conversation);
                break;
            case 6:
                bubble = new FeedbackBubbleItem(conversation);
                break;
            default:
                bubble = new ChatConversationItem(conversation);
                break;
        }
        return  bubble;
    }
	
	public void createAdapter(){
		// A new adapter is created on each setupViews call, so it always wraps the cursor loaded
		// just before.
		chatAdapter = new ChatConversationAdapter(activity, chatCursor, 0);
		chatList.setAdapter(chatAdapter);
	}
	
	public void loadCursor(){
	    // Only queries. The caller must close any earlier cursor or pass the new one to
	    // changeCursor.
	    chatCursor = ChatConversationManager.getInstance().getConversationCursor(sessionId);
	}

	private void onAudioPlayPause(Object data) {
		// The event payload must be an AudioBubble2, or this cast throws.
		AudioBubble2 bubble = (AudioBubble2) data;

		// Tapping a different row first stops the current playback before switching bubbles.
		if (playingBubble != null && bubble.position != playingBubble.position) stopPlayback();

		playingBubble = bubble;

		//playingPosition is static thus accessed via class name
		AudioBubble2.setPlayingPosition(bubble.position);

		// When AudioBubble2 reports playing, the tap goes to onAudioPlaybackResumed, which pauses.
		// Otherwise it goes to onAudioPlaybackPaused, which starts playback.
		if (AudioBubble2.isPlaying()) onAudioPlaybackResumed();
		else onAudioPlaybackPaused();

		chatAdapter.notifyDataSetChanged();
	}

	private void startAudioProgress() {
		// The null check keeps repeated start events from running two progress loops at once.
		if (audioProgressHandler == null) {
			audioProgressHandler = new Handler(Looper.getMainLooper());
			audioProgressHandler.post(audioProgressRunner);
			Logger.log(Log.DEBUG, "ChatConversationFragment: startAudioProgress(): Audio Progress handler started");
		}
	}

	/**
	 * Runs on both media completion and media error. It clears playback state and the progress
	 * loop without calling the player's stop.
	 */
	private void onMediaStopped() {
		unregisterAudioEvent();
		stopAudioProgress();
		AudioBubble2.reset();
		playingBubble = null;
		chatAdapter.notifyDataSetChanged();
	}

	private void onTimerTick(Object payload) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The payload must be a Long holding the remaining milliseconds.
				long remainingTimeInMillis = (Long) payload;
				timerText = TimeUtils.formatMinutesSeconds(remainingTimeInMillis);


				// The prompt flag lives in SettingsManager rather than in this fragment, so the
				// three-minute prompt shows only while that setting is false.
				if(UtterApp.isStandardUser && !SettingsManager.getInstance().getBoolean("SESSION_EXTENDED_PROMPT_SHOWN", false)
						&& timerText.equals(threeMinuteMark)) {
					UiUtils.playSoundAndVibrate(getActivity(), R.raw.timer_alert_tone);
					SettingsManager.getInstance().putBoolean("SESSION_EXTENDED_PROMPT_SHOWN", true);

					// Starts the 60-second reply window. The Yes and No buttons cancel it early.
					sessionExtensionTimer.start();

					studentExtensionDrawer.setVisibility(View.VISIBLE);
					startDrawerAnimation(true);

				} else if (twoMinAlertShown == false && timerText.equals(twoMinuteMark)) {
					twoMinAlertShown = true;
					UiUtils.playSoundAndVibrate(getActivity(), R.raw.timer_alert_tone);
					UiUtils.showToastWithGravity(getString(R.string.chat_two_min_alert), Toast.LENGTH_SHORT, Gravity.CENTER);

					if (UtterApp.isStandardUser == false) { //only notify Student about the time-off
						Session session = ChatConversationManager.getInstance().getSession(sessionId);
						String name = ChatMessageSender.getFromId(session);
						// Sends action 29 from the session's sender id to its receiver id.
						ChatMessageSender.getInstance().sendAction(sessionId, 29, name, ChatMessageSender.getToId(session));
					}

				} else if(timerText.equals(oneMinuteMark)) {
					UiUtils.playSoundAndVibrate(getActivity(), R.raw.timer_alert_tone);
					UiUtils.showToastWithGravity(getString(R.string.chat_one_min_alert), Toast.LENGTH_SHORT, Gravity.CENTER);
				}
				// Runs on every tick, whichever alert branch matched.
				sessionTimerView.setText(timerText);
			}
		});
	}

	private void showAlertDialog(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built on the UI thread because eventNotify may be called from elsewhere.
				new ConfirmationDialog(activity, 0, message, getString(R.string.dlg_btn_ok), true, null).show();
			}
		});
	}
	
	private void startTypingAnimation() {

		// Stopping first ensures only one Timer and task exist. The new task first runs after 500
		// ms and then every 500 ms.
		stopTypingAnimation();
		typingTimer = new Timer();
		typingDotsTask = new TypingDotsTask();
		typingTimer.schedule(typingDotsTask, 500, 500);
	}
	
	private void showTypingNotification() {
		View root = getView();
		if (root == null) {
			return;
		}
		
		// The dots animation starts even when this layout is missing, since only the visibility
		// change is guarded.
		LinearLayout typingNotification = (LinearLayout)root.findViewById(R.id.llTypingNotification);

		startTypingAnimation();
		
		if (typingNotification != null) {
			typingNotification.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public int eventNotify(int eventType, Object data) {
		
		// Stays 3 for event types 26, 25, 68, 69, 83 and any unlisted type. Every other handled
		// type returns 2.
		int returnCode = 3;
		switch (eventType) {
		case 2:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): AUDIO_BUBBLE_PLAY_PAUSE");
			onAudioPlayPause(data);
			returnCode = 2;
			break;
		case 7:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): IMAGE_BUBBLE_VIEW");
			openMediaPreview(data, false);
			returnCode = 2;
			break;
		case 6:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): VIDEO_BUBBLE_PLAY");
			openMediaPreview(data, true);
			returnCode = 2;
			break;
		case 5:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_PLAY_STARTED");
			startAudioProgress();
			returnCode = 2;
			break;
		case 3:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_COMPLETE");
			onMediaStopped();

			returnCode = 2;
			break;			
		case 4:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_ERROR");
			onMediaStopped();

			returnCode = 2;
			break;
		case 1:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): REFRESH_LIST");
			refreshChats();

			returnCode = 2;
			break;
		case 26:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): REFRESH_CHATS");
			refreshChats();
			break;

		case 25:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): REFRESH_SCROLL_CHATS");
			refreshChatsWithScroll();
			break;
		case 22: // session timer tick
			onTimerTick(data);
			returnCode = 2;
			break;

		case 68:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_UPLOAD_CONNECTIVITY_FAILURE");
			showAlertDialog(getString(R.string.msg_not_connected_to_internet));
			break;
		case 69:
			Logger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_DOWNLOAD_CONNECTIVITY_FAILURE");
			showAlertDialog(getString(R.string.msg_not_connected_to_internet));
			break;

		case 83: // session extension failed
			// The toast is shown on the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UiUtils.showToastResourceWithGravity(R.string.err_session_extend, Toast.LENGTH_SHORT, Gravity.CENTER);
				}
			});
			break;
		}
		return returnCode;
	}
	
	protected void reloadCursorAndRefresh() {
		// Queries again, swaps the cursor in (changeCursor closes the old one) and redraws.
		loadCursor();
		chatAdapter.changeCursor(chatCursor);
		chatAdapter.notifyDataSetChanged();		
	}

	private void openMediaPreview(Object data, boolean isVideo) {
		// The payload must be a ChatConversation. The time extra is its timestamp formatted as
		// "h:mm aa".
		ChatConversation conversation = (ChatConversation) data;
		Intent intent = new Intent(activity, ScrMediaPreview.class);
		intent.putExtra("EXTRA_IMAGE_PATH", conversation.getMediaPath());
		if (isVideo) {
			// The video flag is added only for videos, so image previews carry no such extra.
			intent.putExtra("EXTRA_IS_VIDEO", true);
		}
		intent.putExtra("EXTRA_CAPTION", conversation.getText());
		intent.putExtra("EXTRA_TIME_TEXT", TimeUtils.formatMillis("h:mm aa", conversation.getTimestamp()));
		activity.startActivity(intent);
	}

	class ChatConversationAdapter extends CursorAdapter {
		
		private LayoutInflater inflater = null;

		public ChatConversationAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			// ListView needs each view type to lie in 0..getViewTypeCount()-1, so getType must
			// give 1..6 for each row; 1 maps to type 0 and 6 to type 5.
			return ChatConversationQuery.getInstance().getType((Cursor)this.getItem(position))-1;
		}

		@Override
		public int getViewTypeCount() {
			// Six view types, matching the row types 1 to 6 mapped in getItemViewType.
			return 6;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is enabled, so the ListView treats no row as selectable or clickable.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

        /**
         * The bottom margin is the standard gap between bubbles. Only row 0 gets a top margin,
         * chosen by session state and user kind. The last row gets extra room while the typing
         * dots show.
         */
        private void applyBubbleMargins(int position, View view, ChatConversation conversation) {
            ConversationViewHolder holder = (ConversationViewHolder)view.getTag();

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)holder.conversationLayout.getLayoutParams();
            int bottomMargin = (int)ChatConversationFragment.this.getResources().getDimension(R.dimen.chat_bubble_component_distance);
            int topMargin = 0;

            // An active session's first row is offset by user kind. A finished session uses the
            // chat-list offset instead.
            if(position == 0 && sessionActive) {
                float topMarginDimension;
                if(UtterApp.isStandardUser) {
                    topMarginDimension = ChatConversationFragment.this.getResources().getDimension(R.dimen.chat_list_student_first_item_margin_top);
                }
                else {
                    topMarginDimension = ChatConversationFragment.this.getResources().getDimension(R.dimen.chat_list_tutor_first_item_margin_top);
                }
                topMargin = (int)topMarginDimension;
            }
            else if(position == 0 && !sessionActive) {
            	topMargin = (int)ChatConversationFragment.this.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top);
            }

            if(position == (getCount() - 1) && sessionActive && typingIndicatorShown) {
                int dotDrawableHeight
                    = ChatConversationFragment.this.getResources().getDrawable(R.drawable.chats_typingdot_dark).getIntrinsicHeight();

                // 24 * DP
                float floatingPadding = 24;
                float density = ChatConversationFragment.this.getActivity().getResources().getDisplayMetrics().density;
                // Converts 24 dp to pixels. At density 2.0, (int)(2.0 * 24) = 48 px, which is
                // added to the dot drawable's height.
                int heightOffset = (int)(density * floatingPadding);

                bottomMargin += dotDrawableHeight + heightOffset;
            }

            // Left and right margins are always reset to 0, so recycled views don't keep older
            // values.
            layoutParams.setMargins(0, topMargin, 0, bottomMargin);
            holder.conversationLayout.setLayoutParams(layoutParams);
        }


		@Override
		public void bindView(View view, Context context, Cursor cursor) {

            // Each bind reads the row and builds a new bubble model that fills the recycled view.
            ChatConversation conversation = ChatConversationManager.getInstance().readConversation(cursor);
            ChatBubble bubble = createBubbleModel(conversation);

            // The cursor sits on the row being bound, so its position is the list position.
            int position = cursor.getPosition();

            bubble.bindView(view, context, position, sessionActive);
            applyBubbleMargins(position, view, conversation);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// applyBubbleMargins casts every tag to ConversationViewHolder, so each holder set
			// here must be one.
			View view = null;
			ChatConversation conversation = ChatConversationManager.getInstance().readConversation(cursor);

			switch (conversation.getType()) {
			case 1:
				view = inflater.inflate(R.layout.chat_bubble_text, parent, false);
				view.setTag(new ChatTextViewHolder(view));
				break;
			case 2:
				view = inflater.inflate(R.layout.chat_bubble_audio, parent, false);
				view.setTag(new ConversationAudioViewHolder(view));
				break;
			case 3:
				view = inflater.inflate(R.layout.chat_bubble_image, parent, false);
				view.setTag(new ImageBubbleViewHolder2(view));
				break;
			case 4:
				view = inflater.inflate(R.layout.chat_bubble_video, parent, false);
				view.setTag(new VideoViewHolder(view));
				break;
			case 5:
				view = inflater.inflate(R.layout.chat_bubble_cmd, parent, false);
				view.setTag(new CommandViewHolder2(view));
				break;
			case 6:
				view = inflater.inflate(R.layout.chat_bubble_feedback, parent, false);
				view.setTag(new FeedbackViewHolder(view));
				break;
			default:
				// Unknown types get the text layout, matching createBubbleModel's fallback.
				view = inflater.inflate(R.layout.chat_bubble_text, parent, false);
				view.setTag(new ChatTextViewHolder(view));
			}
			
			return view;
		}
	}

	public void stopPlayback() {

		// Does nothing when no bubble is active. Otherwise it resets the static bubble state,
		// stops the player and ends the progress loop.
		if (playingBubble != null) {
            AudioBubble2.reset();
            unregisterAudioEvent();
            MediaPlayerComponent.getInstance().stop();
            stopAudioProgress();
            playingBubble = null;
		}
	}

	private void hideTypingNotification() {
		View root = getView();
		if (root == null) {
			return;
		}

		LinearLayout typingNotification = (LinearLayout)root.findViewById(R.id.llTypingNotification);

		// The dots are stopped and then all disabled, so the next animation starts again at dot 1.
		stopTypingAnimation();
		
		if (typingNotification != null) {
			typingNotification.setVisibility(View.GONE);
			ImageView typingDot1 = (ImageView)typingNotification.findViewById(R.id.ivDot1);
			ImageView typingDot2 = (ImageView)typingNotification.findViewById(R.id.ivDot2);
			ImageView typingDot3 = (ImageView)typingNotification.findViewById(R.id.ivDot3);
			typingDot1.setEnabled(false);
			typingDot2.setEnabled(false);
			typingDot3.setEnabled(false);
		}
	}	
	
	private void scrollToLastItem() {
		int count = chatList.getAdapter().getCount();
		// Scrolls smoothly, unlike scrollToBottom, which jumps with setSelection.
		chatList.smoothScrollToPosition(count - 1);
	}

    public void onAudioPlaybackPaused() {
        // Marks the bubble as playing and registers the audio channel so media events arrive, then
        // plays the bubble's file. The progress loop starts later, on event type 5.
        if(playingBubble != null) {
            AudioBubble2.setPlaying(true);
            registerAudioEvent();
            MediaPlayerComponent.getInstance().play(playingBubble.conversation.getMediaPath());
        }
    }

    public void onAudioPlaybackResumed() {
        // Marks the bubble paused, drops the audio channel, pauses the player and ends the
        // progress loop.
        if(playingBubble != null) {
            AudioBubble2.setPlaying(false);
            unregisterAudioEvent();
            MediaPlayerComponent.getInstance().pause();
            stopAudioProgress();
        }
    }
	
    private void stopAudioProgress() {
        if(audioProgressHandler != null) {
            Logger.log(Log.DEBUG, "ChatConversationFragment: stopAudioProgress(): Audio Progress handler stopped");
            // Removing queued callbacks and nulling the handler together end the loop.
            // startAudioProgress can then create a new one.
            audioProgressHandler.removeCallbacks(audioProgressRunner);
            audioProgressHandler = null;
        }
    }

    Runnable audioProgressRunner = new Runnable() {
        private void updateProgressText() {
            MediaPlayerComponent player = MediaPlayerComponent.getInstance();
            String text = TimeUtils.formatMinutesSeconds(player.getCurrentPosition());
            AudioBubble2.setProgressStartText(text);
        }

        private void updateProgressValue() {
            int length = MediaPlayerComponent.getInstance().getDuration();
            int position = MediaPlayerComponent.getInstance().getCurrentPosition();
            int progress = 0;

            if(length > 0) {
                // Gives a whole-number percentage: 30000 ms into 120000 ms gives 30000 * 100 /
                // 120000 = 25. A zero or negative length keeps 0.
                progress = (position * 100) / length;
            }

            AudioBubble2.setProgressValue(progress);
        }

        @Override
        public void run() {
            // Progress values change only while the player reports playing, but the list is
            // redrawn on every run.
            if(MediaPlayerComponent.getInstance().isPlaying()) {
                updateProgressText();
                updateProgressValue();
            }

            chatAdapter.notifyDataSetChanged();
            // The loop reposts itself every second only while the handler is set.
            // stopAudioProgress nulls it, so a run already in progress stops the loop too.
            if(audioProgressHandler != null) {
                audioProgressHandler.postDelayed(audioProgressRunner, 1000);
            }
        }
    };
	
	public void onMenuAction(int action){
		// Action 1 closes the menu only if it is open, and action 2 opens it only if it is closed.
		// Any other value does nothing.
		switch(action){
		case 1:
			if(drawerOpen){
				toggleMenuAnimation();				
			}
			break;
		case 2:
			if(!drawerOpen){
				toggleMenuAnimation();
			}
			break;
		}
	}
	
	private void toggleMenuAnimation(){
		// Only tutors in an active session have this menu. Closing moves the container up by the
		// menu's height, and opening returns it to y = 0, each over 50 ms.
		if(sessionActive && !UtterApp.isStandardUser) {
			int menuHeight;
			if(drawerOpen) {
				menuHeight = tutorMenuBar.getHeight();
				animationDrawer.animate().y(-menuHeight).setDuration(50);
			}
			else {
				animationDrawer.animate().y(0).setDuration(50);
			}
			drawerOpen = !drawerOpen;
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Playback stops whenever the fragment pauses, so audio doesn't continue off screen.
		stopPlaybackBubble();
	}
	
	private void stopPlaybackBubble(){
		// Also redraws the list so the bubble shows as stopped.
		if(playingBubble != null){
			stopPlayback();
			chatAdapter.notifyDataSetChanged();
		}
	}

	public void setupViews() {

		if (!sessionActive) {
			sessionTimerView.setVisibility(View.GONE);
		} else {
			// After 800 ms the timer view shows timerText from the last tick received, then
			// becomes visible.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sessionTimerView.setText(timerText); //Set current time. Since timer has already began
					sessionTimerView.setVisibility(View.VISIBLE);
				}
			}, 800);
		}

		if (sessionActive && !UtterApp.isStandardUser) {
			drawerOpen = true;
			tutorMenuBar.setVisibility(View.VISIBLE);

			//Setting up icons
			ImageView keyboard = (ImageView) tutorMenuBar.findViewById(R.id.ivMenuKeyboard);
			setupMenuIcon(keyboard);
			// Icon selection reflects the controller's current keyboard and mic state.
			keyboard.setSelected(ChatController.getInstance().isKeyboardEnabled());

			ImageView mic = (ImageView) tutorMenuBar.findViewById(R.id.ivMenuMic);
			setupMenuIcon(mic);
			mic.setSelected(ChatController.getInstance().isMicEnabled());

		} else {
			drawerOpen = false;
			tutorMenuBar.setVisibility(View.GONE);
			// Inactive sessions also take this branch. Their drawer stays still because
			// startDrawerAnimation returns early.
			this.studentExtensionDrawer.findViewById(R.id.btnNO).setOnClickListener(this);
			this.studentExtensionDrawer.findViewById(R.id.btnYes).setOnClickListener(this);
			this.extensionTimerView = (TextView) this.studentExtensionDrawer.findViewById(R.id.tvSessionExtensionTimer);

			this.slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
			this.slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
		}

		// Closes any earlier cursor before querying, for when the view is recreated over the same
		// fragment.
		if (chatCursor != null) {
			chatCursor.close();
		}
		loadCursor();
		createAdapter();
	}

	private void startDrawerAnimation(boolean slideIn) {

		if (sessionActive == false) {
			return;
		}

		if (slideIn == false) {
			// Uses the animations loaded in setupViews' student branch.
			animationDrawer.startAnimation(slideOutAnimation);
		} else {
			animationDrawer.startAnimation(slideInAnimation);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Attached only when gestureDetector was created in onCreateView.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onEvent(int eventId, Object data) {
		if (eventId == R.id.ivAudioSpeaker) {
			stopPlaybackBubble();
			return;
		}

		if (eventId == R.id.ivCamera) {
			refreshChatsWithScroll();
			return;
		}

		if (eventId == R.id.ivMic) {
			// The payload must be an Integer. Status 1 stops playback, 2 refreshes and scrolls,
			// and any other value is ignored.
			int status = (Integer) data;
			if (status == 1) {
				stopPlaybackBubble();
				return;
			}
			if (status == 2) {
				refreshChatsWithScroll();
			}
			return;
		}

		switch (eventId) {
			case R.id.ivSend:
			case R.id.ivSendFeedback:
				refreshChatsWithScroll();
				break;
			case R.id.ivSendCorrection:
				refreshChatsAfterSend();
				break;
			case 1:
				// The payload is the list position to jump to.
				chatList.setSelection((Integer) data);
				break;
			case 2:
				refreshChatList();
				break;
			case 3: {
				// Opens the menu, then detaches the touch listener for non-standard users until
				// case 4 restores it.
				if (!drawerOpen) {
					toggleMenuAnimation();
				}

				if (!UtterApp.isStandardUser) {
					chatList.setOnTouchListener(null);
				}

				if (lastNotifyType != eventId) {
					int itemCount = chatList.getAdapter().getCount();

					// Scrolls only if the position saved by case 8 was the last row. With 10 rows,
					// a saved 9 scrolls and a saved 7 doesn't.
					if (itemCount > 0 && savedScrollPosition == itemCount-1) {
						scrollToLastItem();
					}
				}

				lastVisibleItem = chatList.getLastVisiblePosition();
				lastNotifyType = eventId;
				break;
			}
			case 4: {
				if (!UtterApp.isStandardUser) {
					chatList.setOnTouchListener(this);
				}

				//Update scroll position for word correction
				if (((ScrChatConversation)this.getActivity()).isCorrectingWord) {

					// While a word is being corrected, the list selects the row above the payload
					// position: 5 becomes 4, and 0 stays 0.
					int selectedPosition = (Integer) data;

					if (selectedPosition != 0) {
						selectedPosition = selectedPosition - 1;
					}

					chatList.setSelection(selectedPosition);

				} else {
					int count = chatList.getAdapter().getCount();
					// Scrolls back to the end only if the last visible row recorded earlier was
					// the last row and the previous event wasn't also 4.
					if (lastNotifyType != 4 && count > 0 && lastVisibleItem == count-1) {
						chatList.postDelayed(new Runnable() {
							@Override
							public void run() {
								scrollToLastItem();
							}
						}, 20);
					}
				}

				lastNotifyType = eventId;
				break;
			}
			case 5:
				refreshChatList();
				break;
			case 6:
			case 10:
				// After 20 ms the flag is set and the list redrawn, so the last row gains its
				// extra bottom margin. The list then scrolls only if it was already at the end.
				showTypingNotification();

				chatList.postDelayed(new Runnable() {
					@Override
					public void run() {
						int count = chatList.getAdapter().getCount();
						int currentPosition = chatList.getLastVisiblePosition();
						typingIndicatorShown = true;
						chatAdapter.notifyDataSetChanged();
						if (count > 0 && currentPosition == (count - 1)) {
							scrollToLastItem();
						}
					}
				}, 20);
				break;
			case 7:
			case 11: {
				// Hides and resets the dots, clears the flag and redraws, then keeps the list
				// pinned to the end if it was there.
				hideTypingNotification();
				if (typingIndicatorShown) {
					typingIndicatorShown = false;
				}

				chatAdapter.notifyDataSetChanged();

				int count = chatList.getAdapter().getCount();
				int currentPosition = chatList.getLastVisiblePosition();

				if (count > 0 && currentPosition == count -1) {
					scrollToLastItem();
				}
				break;
			}
			case 8:
				// Saves the last visible row for case 3 to check.
				savedScrollPosition = chatList.getLastVisiblePosition();
				break;
			case 9:
				// Records the last visible row for case 4's auto-scroll check.
				lastVisibleItem = chatList.getLastVisiblePosition();
				break;
		}
	}

}

/*
 * Shows a live chat conversation as a RecyclerView fed by a Firebase query, turning each
 * LiveChatConversation into a typed Bubble that renders into a matching view holder, and plays
 * audio bubbles through one shared MediaPlayer. onCreateView registers on three EventCenter
 * channels, builds the views and starts the adapter. onStart and onStop resume and pause the
 * Firebase listener and a once-a-minute refresh timer, and onDestroyView drops the subscriptions,
 * the progress timer and the player. Bubbles and the host screen send integer events to onEvent,
 * which routes them to scrolling, media preview, recording state, audio play, pause and seek, and
 * error or handoff display. isAtBottom and pendingScrollPosition decide where the list goes after
 * new children arrive, while activeAudioBubble and AudioBubble's static state track the bubble
 * being played.
 */
package com.dordavia.sling.ui.livechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.model.viewmodel.livechat.ActionBubble;
import com.dordavia.sling.model.viewmodel.livechat.ActionBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.AudioBubble;
import com.dordavia.sling.model.viewmodel.livechat.AudioBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.Bubble;
import com.dordavia.sling.model.viewmodel.livechat.BubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.GifBubble;
import com.dordavia.sling.model.viewmodel.livechat.GifBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.ImageBubble;
import com.dordavia.sling.model.viewmodel.livechat.ImageBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.TextBubble;
import com.dordavia.sling.model.viewmodel.livechat.TextBubbleViewHolder;
import com.dordavia.sling.ui.ScrMediaPreview;
import com.dordavia.sling.ui.EventCallback;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.dordavia.sling.ui.LoadingProgressDialog;
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.utils.LinearLayoutManagerWithSmoothScroller;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as EventCenter listener, as the host screen's EventCallback (set in onAttach) and as
 * completion and error listener for its own MediaPlayer, so all three kinds of callback read and
 * write the same fields below.
 */
public class FrgLiveChatConversation extends BaseFragment implements EventListener, EventCallback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "FrgLiveChatConversation";
    /**
     * Argument key read in onCreateView; when there are no arguments or the key is absent,
     * isActiveChat stays true.
     */
    private static final String EXTRA_IS_ACTIVE_FLOW = "EXTRA_IS_ACTIVE_LIVE_CHAT";

    private View rootView;
    private View scrollToEndButton, newMessagesIcon;
    private View historyTooltip;

    private RecyclerView recyclerView;
    private LiveChatAdapter chatAdapter;

    private LinearLayoutManagerWithSmoothScroller layoutManager;

    /**
     * One player shared by every audio bubble; releaseMediaPlayer sets it to null and playAudio
     * builds a new one when reset() fails.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by event 4 and cleared by event 5; while true, click, seek and select events show a
     * toast instead of playing.
     */
    private boolean isRecording;

    /**
     * Both refresh fields are set together in startRefreshTimer and cleared together in
     * stopRefreshTimer, so refreshTask is non-null only alongside refreshTimer.
     */
    private Timer refreshTimer;
    private RefreshTask refreshTask;

    /**
     * scrollToEndRequested only stores the flag from the last event 1. isAtBottom starts true, so
     * the first batch of loaded children scrolls to the end.
     */
    private boolean scrollToEndRequested, isAtBottom = true;

    /**
     * Bubble whose audio is loaded, playing or paused; null when nothing is active. Its
     * positionInList is the adapter index redrawn on every playback change.
     */
    private AudioBubble activeAudioBubble;

    /**
     * Adapter index remembered when event 7 opens a media preview; -1 means none. The next
     * debounced add scrolls there instead of to the end and resets it to -1.
     */
    private int pendingScrollPosition = -1;
    private AudioProgressTimer audioProgressTimer;

    /**
     * Read from arguments before initAdapter, because it changes the query, and passed to every
     * Bubble.render.
     */
    private boolean isActiveChat = true;
    /**
     * Shown in initViews and dismissed by the adapter's onDataChanged or by event 8 with status
     * 254 or 255.
     */
    private LoadingProgressDialog progressDialog;


    // child class of CountDownTimer to show progress of Audio on Timer
    public class AudioProgressTimer extends CountDownTimer {

        /**
         * Runs for the given total time, ticking at the given interval; startProgressTimer passes
         * the clip duration and 1000 ms.
         */
        AudioProgressTimer(long millisUntilFinished, long countDownInterval) {
            super(millisUntilFinished, countDownInterval);
        }

        @Override
        public void onTick(long leftTimeInMilliseconds) {
            // Each tick reads the live player position, stores the formatted elapsed time and a 0
            // to 100 percentage in AudioBubble's static state, then redraws only the active row
            // with payload 0.
            int audioPosition = mediaPlayer.getCurrentPosition();
            int totalDuration = mediaPlayer.getDuration();

            AudioBubble.setTimeElapsed(TimeUtils.formatDuration(audioPosition));

            // The duration check avoids dividing by zero when the length is unknown. Example:
            // 15000 ms into a 60000 ms clip gives 1500000 / 60000 = 25. Multiplying before
            // dividing keeps the integer result from truncating to 0.
            int progressValue = totalDuration > 0 ? (audioPosition * 100) / totalDuration : 0;
            AudioBubble.setAudioProgress(progressValue);

            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
        }

        /**
         * Nothing is done at the end of the countdown; onCompletion stops playback and cancels
         * this timer through stopAudio.
         */
        @Override
        public void onFinish() {

        }
    }

    /**
     * Does nothing when no timer exists, so pause, stop and destroy paths can all call it.
     */
    private void stopAudioProgressTimer() {
        if (audioProgressTimer != null) {
            audioProgressTimer.cancel();
            audioProgressTimer = null;
        }
    }

    /**
     * Cancels the Timer thread and its task; startRefreshTimer builds fresh ones on the next
     * onStart.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Mirrors registerEvents channel for channel; called from onDestroyView so no events reach the
     * fragment once its views are gone.
     */
    private void unregisterEvents() {
        EventCenter.getInstance().getChannel(19).unregister(this);
        EventCenter.getInstance().getChannel(1).unregister(this);
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Records the tooltip as consumed, so onDataChanged never shows it again on later loads.
     */
    private void hideHistoryTooltip() {
        UiUtils.setViewVisible(historyTooltip, false);
        SettingsManager.getInstance().putBoolean("IS_HISTORY_CHAT_TOOLTIP_CONSUMED", true);
    }

    /**
     * Replaces the list with static dummy bubbles. It disables the host's input, fills the first
     * bubble with the prefilled handoff text and a timestamp, then 750 ms later reveals a second
     * bubble with the message and shows the chat-closed status.
     */
    private void showHandoffMessage(String details, final String message) {
        ((ScrLiveChatConversation) getActivity()).setInputEnabled(false);
        UiUtils.setViewVisible(recyclerView, false);
        UiUtils.setViewVisible(rootView.findViewById(R.id.llMsgDummyBubbles), true);
        // Backdates the shown time by 10000 ms; the same formatted value is reused in the delayed
        // second bubble, so both show one time.
        final String formattedTime = LiveChatController.getInstance().formatChatTimestamp(getContext(), System.currentTimeMillis() - 10000);
        ((TextView) rootView.findViewById(R.id.tvText)).setText(String.format(getString(R.string.msg_bot_handoff_prefill), details));
        ((TextView) rootView.findViewById(R.id.tvDateTime)).setText(formattedTime);

        // The delay makes the message bubble and the closed status appear after the prefilled
        // bubble instead of all at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.setViewVisible(rootView.findViewById(R.id.rlMSGBubble), true);
                ((TextView) rootView.findViewById(R.id.tvMsgText)).setText(message);
                ((TextView) rootView.findViewById(R.id.tvMsgDateTime)).setText(formattedTime);
                ((ScrLiveChatConversation) getActivity()).showStatusMessage(true, getString(R.string.msg_live_chat_chat_closed));
            }
        }, 750);
    }

    /**
     * Shared failure path for loading audio: stops and redraws the active bubble, then releases
     * the player, so the next playAudio call hits the reset() failure and builds a new one.
     */
    private void handlePlayException(Exception e) {
        Logger.log(Log.ERROR, TAG, "AudioBubble : handlePlayExceptions(): Exception: " + e.getMessage());
        stopAudioPlayback();
        releaseMediaPlayer();
    }

    /**
     * Binds the Firebase query results to bubble holders. The view type is the conversation's type
     * code, and createBubble maps the same codes to Bubble classes, so the two switches must stay
     * in step or render gets a holder of the wrong class.
     */
    class LiveChatAdapter extends FirebaseRecyclerAdapter<LiveChatConversation, RecyclerView.ViewHolder> {

        public LiveChatAdapter(FirebaseRecyclerOptions<LiveChatConversation> options) {
            super(options);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Defaults to a text holder, so a type code not listed in the switch still gets a
            // valid holder.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.live_chat_bubble_text, parent, false);
            RecyclerView.ViewHolder baseViewHolder = new TextBubbleViewHolder(view);

            switch (viewType) {
                case 8: {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_action, parent, false);
                    baseViewHolder = new ActionBubbleViewHolder(view);
                    break;
                }

                case 1:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_text, parent, false);
                    baseViewHolder = new TextBubbleViewHolder(view);
                    break;

                case 3:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_image, parent, false);
                    baseViewHolder = new ImageBubbleViewHolder(view);
                    break;

                case 5:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_gif, parent, false);
                    baseViewHolder = new GifBubbleViewHolder(view);
                    break;

                case 2:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_audio, parent, false);
                    baseViewHolder = new AudioBubbleViewHolder(view);
                    break;
            }

            return baseViewHolder;
        }

        @Override
        public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
            // super runs first so the adapter's snapshot list and row notifications are updated
            // before the delayed scroll reads getItemCount().
            super.onChildChanged(type, snapshot, newIndex, oldIndex);

            // Only additions schedule a scroll; changes, moves and removals just update their
            // rows.
            if (type == ChangeEventType.ADDED) {
                // Debounce the scroll handling when children are added
                handler.removeCallbacks(refreshRunnable);
                // Each add cancels the pending run and reposts it, so a burst of added children,
                // such as the initial load of many messages, leads to one scroll 200 ms after the
                // last add.
                handler.postDelayed(refreshRunnable, 200);
            }
        }

        /**
         * Created while the adapter is built in onCreateView on the main thread, so
         * refreshRunnable runs on the UI thread.
         */
        Handler handler = new Handler();

        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Order of priority: a remembered preview position wins, then following the
                // bottom; otherwise the list stays where the user scrolled and the new-messages
                // icon appears 500 ms later.
                if (pendingScrollPosition != -1) {
                    scrollToPosition(pendingScrollPosition, false);
                    pendingScrollPosition = -1;
                } else if (isAtBottom) {
                    scrollToEnd(false);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            newMessagesIcon.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }
            }
        };

        @Override
        protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, LiveChatConversation model) {
            // Skips binding when the fragment is detached, since rendering needs its Context.
            if (FrgLiveChatConversation.this.getActivity() == null) {
                return;
            }

            // Set the id from the database key
            model.setId(getRef(position).getKey());

            // Create a bubble and render it into the holder
            Bubble bubble = createBubble(model);
            // A new Bubble is built on every bind, so no per-row state is kept in a Bubble between
            // binds; shared audio state lives in AudioBubble's static fields instead.
            bubble.render(FrgLiveChatConversation.this.getContext(), (BubbleViewHolder) viewHolder, position, isActiveChat);
        }

        @Override
        public void onDataChanged() {
            // The first call after loading dismisses the dialog. The tooltip appears only while it
            // has never been closed and the controller reports history available.
            super.onDataChanged();
            dismissDialog(progressDialog);

            if (!SettingsManager.getInstance().getBoolean("IS_HISTORY_CHAT_TOOLTIP_CONSUMED", false) &&
                    LiveChatController.getInstance().isLiveChatHistoryAvailable()) {
                UiUtils.setViewVisible(historyTooltip, true);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the raw type code; for example 2 makes onCreateViewHolder inflate the audio
            // layout with an AudioBubbleViewHolder.
            LiveChatConversation model = getItem(position);
            return model.getType();
        }
    }

    /**
     * Registers the fragment for completion and error callbacks; playAudio calls this again to
     * rebuild the player after releaseMediaPlayer nulled it.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Sets the field to null even when it already was; playAudio relies on the null player failing
     * reset() to know it must create a new one.
     */
    private void releaseMediaPlayer() {
        Logger.log(Log.DEBUG, TAG, "AudioBubble : Releasing resources");

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * Runs on the Timer's background thread, so it hops to the UI thread before touching the
     * adapter, and does nothing when no adapter exists or the fragment is detached.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (chatAdapter != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Forces every bound row to rebind once a minute, which rebuilds their
                            // Bubbles.
                            chatAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        // First run is immediate (delay 0), then every 60000 ms; onStart starts it and onStop
        // cancels it, so it runs only while the fragment is started.
        refreshTimer.schedule(refreshTask, 0, 60000L);
    }

    private void startProgressTimer() {
        // Countdown length equals the clip duration with one-second ticks, so a 45000 ms clip
        // gives about 45 ticks. Resuming a paused clip starts a new full-length countdown; each
        // tick still reads the real position.
        int duration = mediaPlayer.getDuration();
        audioProgressTimer = new AudioProgressTimer(duration, 1 * 1000);
        audioProgressTimer.start();
    }

    private void updateAtBottom() {
        if (layoutManager != null) {
            // True when the last visible row is the final item; e.g. 20 items with row 19 visible
            // gives true, row 15 gives false.
            isAtBottom = layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1;
        }
    }

    private void scrollToEnd(boolean smoothScroll) {
        // -9999 is the sentinel that scrollToPosition turns into the last index.
        scrollToPosition(-9999, smoothScroll);
    }

    private void hideScrollToEnd(boolean scrollIconToo) {
        // The new-messages icon is hidden only when asked, which the callers do when the list
        // reaches the bottom.
        scrollToEndButton.setVisibility(View.GONE);

        if (scrollIconToo) {
            newMessagesIcon.setVisibility(View.GONE);
        }
    }

    /**
     * @param position     It could be message position. {@code -9999} to scroll at bottom.
     * @param smoothScroll Whether to apply smooth scroll or not.
     */
    public void scrollToPosition(final int position, final boolean smoothScroll) {

        // No adapter means setupChat found no LiveChat, so there is nothing to scroll.
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Posted so the item count is read when the Runnable runs, after the current adapter
        // notification has been handled, not at call time.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                //By setting position as -9999, view will be scrolled to the bottom
                int adapterPos = adapter.getItemCount() - 1;
                boolean isScrollToEnd = position == -9999 || position == adapterPos;
                int scrollPosition = isScrollToEnd ? adapterPos : position;
                if (scrollPosition < 0) {
                    return;
                }

                if (smoothScroll) {
                    recyclerView.smoothScrollToPosition(scrollPosition);
                } else {
                    recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
                }

                // isAtBottom is taken from the request, not measured, so later debounced adds
                // follow the bottom only after a scroll to the end.
                isAtBottom = isScrollToEnd;
                if (!isAtBottom) {
                    scrollToEndButton.setVisibility(View.VISIBLE);
                } else {
                    hideScrollToEnd(true);
                }
            }
        });
    }

    private void registerEvents() {
        // Paired with unregisterEvents in onDestroyView, so events arrive from just before the
        // views are built until the view is destroyed.
        EventCenter.getInstance().getChannel(19).register(this, 1000);
        EventCenter.getInstance().getChannel(1).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    private void initViews() {
        //Live chat conversation list
        recyclerView = rootView.findViewById(R.id.rvFBChatConversation);

        // updateAtBottom measures the bottom through this layout manager.
        layoutManager = new LinearLayoutManagerWithSmoothScroller(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        progressDialog = UiUtils.createProgressDialog(getContext(), getString(R.string.str_progress_loading_msg));
        // Stays up until the adapter's first onDataChanged or an event 8 status 254 or 255
        // dismisses it.
        progressDialog.show();

        // Add scroll listener to show/hide scroll-to-end buttons when user scrolls up/down
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateAtBottom();
                if (!isAtBottom) {
                    scrollToEndButton.setVisibility(View.VISIBLE);
                } else {
                    hideScrollToEnd(true);
                }
            }
        });

        // Scroll to end
        scrollToEndButton = rootView.findViewById(R.id.rlScrollToEnd);
        scrollToEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps without animation; scrollToPosition then hides the arrow and the icon.
                scrollToEnd(false);
            }
        });

        newMessagesIcon = rootView.findViewById(R.id.ivScrollToEndNewMessages);

        // History tooltip
        historyTooltip = rootView.findViewById(R.id.llHistoryTooltip);
        // The fragment's onClick handles the close icon by its id.
        rootView.findViewById(R.id.ivCloseTooltip).setOnClickListener(this);
    }

    private void initAdapter() {
        FirebaseRecyclerOptions.Builder<LiveChatConversation> builder = new FirebaseRecyclerOptions.Builder<>();
        // The query depends on isActiveChat, so the flag must be read from arguments before this
        // runs, which onCreateView ensures.
        builder.setQuery(LiveChatController.getInstance().getChatReference(true, !isActiveChat), LiveChatConversation.class);
        FirebaseRecyclerOptions<LiveChatConversation> options = builder.build();

        chatAdapter = new LiveChatAdapter(options);
        // Listening starts here and again in each onStart; onStop stops it.
        chatAdapter.startListening();

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(chatAdapter);
    }

    private void setupChat() {
        LiveChat liveChat = LiveChatController.getInstance().getLiveChat();
        // Without a LiveChat no adapter is created and chatAdapter stays null; onStart, onStop and
        // RefreshTask check for that, and the scroll helpers return early on a null adapter.
        if (liveChat != null) {
            initAdapter();
            // Paired with onConversationClosed in onDestroyView.
            LiveChatController.getInstance().onConversationOpened();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Casts the host to ScrLiveChatConversation, so this fragment may only be attached to that
        // screen; the host then reports back through eventNotify.
        super.onAttach(context);
        ((ScrLiveChatConversation) getActivity()).setEventCallback(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_live_chat_conversation, container, false);
        registerEvents();

        // Arguments are read before the player, views and chat are set up, because initAdapter
        // uses isActiveChat to choose its query.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isActiveChat = bundle.getBoolean(EXTRA_IS_ACTIVE_FLOW, true);
        }

        initMediaPlayer();
        initViews();
        setupChat();

        return rootView;
    }

    /**
     * Shows the error, then backs out of the conversation screen if still attached.
     */
    private void showErrorAndExit(String err) {
        UiUtils.showToastWithDuration(err, Toast.LENGTH_SHORT);
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread, and does nothing when the
     * fragment is detached.
     */
    private void showDialog(final String err) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ConfirmationDialog(activity, 0, err, getString(R.string.dlg_btn_ok), true, null).show();
                }
            });
        }
    }

    @Override
    public void onEvent(int eventId, Object data) {
        // Routes event ids from the registered channels and from bubbles; the type of data depends
        // on the id and is cast without checks, so each sender must pass the type its case
        // expects.
        switch (eventId) {
            case 6: {
                handleAudioClick(data);
                break;
            }

            // Remembers the tapped item's position so that, after the preview, the next added
            // children scroll back to it instead of to the end.
            case 7: {
                LiveChatConversation conversation = (LiveChatConversation) data;
                pendingScrollPosition = conversation.getPos();
                openMediaPreview(conversation);
                break;
            }

            // Recording start stops any playback and blocks new playback until event 5 clears the
            // flag.
            case 4: {
                stopAudioPlayback();
                isRecording = true;
                break;
            }

            case 5: {
                isRecording = false;
                break;
            }

            // While recording, releaseBubble clears activeAudioBubble, so the following pauseAudio
            // returns at once and selectBubble shows the recording toast.
            case 9: {
                if (isRecording) {
                    releaseBubble((AudioBubble) data);
                }
                pauseAudio();
                selectBubble((AudioBubble) data);
                break;
            }

            case 10: {
                playBubble((AudioBubble) data);
                break;
            }

            // Measures the bottom first; when the flag is true, the scroll to the end is posted to
            // the RecyclerView and happens only if the user was already at the bottom, so reading
            // older messages is not interrupted.
            case 1: {
                updateAtBottom();
                scrollToEndRequested = (Boolean) data;
                if (scrollToEndRequested) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAtBottom) {
                                scrollToEnd(false);
                            }
                        }
                    });
                }
                break;
            }

            // Ids 2 and 3 share handling and differ only in smooth scrolling for 3. A bottom
            // request (-9999) is dropped when isAtBottom is already true; any other position is
            // scrolled to.
            case 2:
            case 3: {
                int position = (int) data;
                boolean smoothScroll = eventId == 3;
                boolean isScrollToEnd = position == -9999;
                if (isScrollToEnd) {
                    if (!isAtBottom) {
                        scrollToEnd(smoothScroll);
                    }
                } else {
                    scrollToPosition(position, smoothScroll);
                }
                break;
            }

            // Only statuses 254 and 255 are handled, and both dismiss the loading dialog. 254
            // shows the given message or a generic error and leaves the screen; 255 shows the
            // handoff bubbles, with an empty message when none is given.
            case 8: {
                final ScrLiveChatConversation.ProgressEvent liveChatEvent = (ScrLiveChatConversation.ProgressEvent) data;
                int progressStatus = liveChatEvent.getStatus();

                switch (progressStatus) {
                    case 254:
                        dismissDialog(progressDialog);
                        String err = liveChatEvent.getMessage() != null ? (String) liveChatEvent.getMessage() : getString(R.string.msg_something_went_wrong);
                        showErrorAndExit(err);
                        break;

                    case 255:
                        dismissDialog(progressDialog);
                        String msg = liveChatEvent.getMessage() == null? "" : (String) liveChatEvent.getMessage();
                        showHandoffMessage(liveChatEvent.getDetails(), msg);
                        break;
                }
                break;
            }
            case 11:
                hideHistoryTooltip();
                break;
        }
    }

    /**
     * Restarts the Firebase listener stopped in onStop and the minute refresh; on the first start
     * the adapter is already listening from initAdapter.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Resume listening for updates
        if (chatAdapter != null) {
            chatAdapter.startListening();
        }

        startRefreshTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (chatAdapter != null){
            chatAdapter.stopListening();
        }
        stopRefreshTimer();
    }

    /**
     * Stops playback whenever the fragment pauses, which also clears the active bubble.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAudioPlayback();
    }

    /**
     * The tick timer is cancelled before the player is released, so no later onTick reads the
     * released player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LiveChatController.getInstance().onConversationClosed();
        unregisterEvents();
        stopAudioProgressTimer();
        releaseMediaPlayer();
    }

    // Opens the full screen media preview for an image or GIF
    private void openMediaPreview(LiveChatConversation conversation) {
        // Passes the local media path, caption, a GIF flag for type 5 and a 12-hour time label,
        // with request code 105.
        Intent intent = new Intent(getActivity(), ScrMediaPreview.class);
        intent.putExtra("EXTRA_IMAGE_PATH", conversation.getLocalMediaPath());
        intent.putExtra("EXTRA_CAPTION", conversation.getText());
        intent.putExtra("EXTRA_IS_GIF", conversation.getType() == 5);
        intent.putExtra("EXTRA_TIME_TEXT", TimeUtils.formatMillis("h:mm aa", conversation.getCreationTS()));
        startActivityForResult(intent, 105);
    }

    // Handles a click on the play button: pauses if playing, otherwise plays
    private void handleAudioClick(Object data) {
        // Clicking a different row stops the old audio and fully redraws the old row before the
        // new bubble becomes active.
        if (isRecording) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        AudioBubble audioBubble = (AudioBubble) data;
        if (activeAudioBubble != null) {
            if (audioBubble.positionInList != activeAudioBubble.positionInList) {
                stopAudio();
                chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
                activeAudioBubble = null;
            }
        }

        // True only when the active bubble survived the check above, meaning the same row, and has
        // the same media path; playAudio then resumes instead of reloading the file.
        boolean isSamePage;

        if (activeAudioBubble != null && audioBubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath())) {
            isSamePage = true;
        } else {
            isSamePage = false;
        }

        activeAudioBubble = audioBubble;
        AudioBubble.setActiveBubblePos(audioBubble.positionInList);

        // AudioBubble.isPlaying() is shared static state for the one active bubble, so a click on
        // a playing bubble pauses it and a click on a paused one plays it.
        if (AudioBubble.isPlaying()) {
            pauseAudio();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
        } else {
            playAudio(isSamePage);
            ((ScrLiveChatConversation) getActivity()).onAudioPlaybackStarted();
        }
    }

    // Handles a seek event: stops a different active bubble, then plays from the seek position
    private void playBubble(AudioBubble audioBubble) {
        // Seeks to AudioBubble.getAudioSeek(): while playing, it pauses, seeks and resumes;
        // otherwise it plays first and then seeks.
        if (isRecording) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        if (activeAudioBubble != null) {
            if (audioBubble.positionInList != activeAudioBubble.positionInList) {
                stopAudio();
                chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
                activeAudioBubble = null;
            }
        }

        boolean isSamePage;

        if (activeAudioBubble != null && audioBubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath())) {
            isSamePage = true;
        } else {
            isSamePage = false;
        }

        activeAudioBubble = audioBubble;
        AudioBubble.setActiveBubblePos(audioBubble.positionInList);

        if (AudioBubble.isPlaying()) {
            pauseAudio();
            mediaPlayer.seekTo(AudioBubble.getAudioSeek());

            playAudio(isSamePage);
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
        } else {
            playAudio(isSamePage);
            // playAudio may have released the player through handlePlayException, so it is checked
            // again before seeking; if it is missing, playback is stopped.
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(AudioBubble.getAudioSeek());
            } else {
                Logger.log(Log.DEBUG, TAG, "handleSeekEvent : mediaPlayer null stopping");
                stopAudioPlayback();
            }
            ((ScrLiveChatConversation) getActivity()).onAudioPlaybackStarted();
        }
    }

    // Refreshes the given bubble's item and clears the active bubble
    private void releaseBubble(AudioBubble audioBubble) {
        // Sets the active bubble only to reuse its position for a full redraw, then clears it, so
        // no bubble is active afterwards.
        activeAudioBubble = audioBubble;
        chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
        activeAudioBubble = null;
    }

    // Selects a new bubble, clears the active one if it's different from the new one
    private void selectBubble(AudioBubble audioBubble) {
        if (isRecording) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        if (activeAudioBubble != null) {
            if (audioBubble.positionInList != activeAudioBubble.positionInList) {
                stopAudio();
                chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
                activeAudioBubble = null;
            }
        }

        // The bubble is stored and its position saved in AudioBubble, redrawn with payload 0, then
        // cleared, so activeAudioBubble ends null while AudioBubble keeps the selected position.
        activeAudioBubble = audioBubble;
        AudioBubble.setActiveBubblePos(audioBubble.positionInList);

        if (activeAudioBubble != null) {
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
            activeAudioBubble = null;
        }
    }

    // Plays the active bubble's audio
    // 1. if isSamePage is true :- resumes the current player
    // 2. else :- prepares the file and starts it
    public void playAudio(boolean isSamePage) {
        // The path check comes first: an empty path or a file that does not exist shows an error
        // toast and leaves playback state unchanged.
        String audioLocalPath = activeAudioBubble.conversation.getLocalMediaPath();
        if (StringUtils.isEmpty(audioLocalPath) || !new File(audioLocalPath).exists()) {
            UiUtils.showToastResource(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
            return;
        }

        if (activeAudioBubble != null) {
            AudioBubble.setPlaying(true);
            Logger.log(Log.DEBUG, TAG, "MediaPlayer : Playing");

            // Resume path: restarts the paused player with a new progress countdown, keeping its
            // current position.
            if (isSamePage && (mediaPlayer != null)) {
                mediaPlayer.start();
                startProgressTimer();

            } else {
                boolean isNewPlayer = false;
                try {
                    // A failing reset() means the player was released or is null, which the next
                    // block handles by creating a new one.
                    mediaPlayer.reset();

                } catch (IllegalStateException | NullPointerException e) {
                    isNewPlayer = true;
                }

                try {
                    if (isNewPlayer) {
                        initMediaPlayer(); //in case the player was released
                    }

                    // setDataSource and prepare() load the local file synchronously; any of the
                    // caught exceptions goes to handlePlayException.
                    mediaPlayer.setDataSource(audioLocalPath);
                    mediaPlayer.prepare();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            startProgressTimer();
                        }
                    });
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    handlePlayException(e);
                }
            }
        }
    }

    // Stops the playback and refreshes the active bubble
    private void stopAudioPlayback() {
        // Does nothing when no bubble is active; otherwise stops the audio, redraws the row with
        // payload 0 and clears the active bubble. Used by pause, completion, error and recording
        // start.
        if (activeAudioBubble != null) {
            stopAudio();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
            activeAudioBubble = null;
        }
    }

    // Pauses the MediaPlayer and the progress timer
    public void pauseAudio() {
        // Unlike stopAudio it keeps the player's position, so a later play of the same bubble with
        // isSamePage resumes where it paused.
        if (activeAudioBubble == null) {
            return;
        }
        Logger.log(Log.DEBUG, TAG, "AudioBubble : Pausing");

        AudioBubble.setPlaying(false);
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        stopAudioProgressTimer();
    }

    // Stops and resets the MediaPlayer and the progress timer
    public void stopAudio() {
        // AudioBubble's static state is reset before the null check, so it is cleared even when
        // the player is already gone.
        if (activeAudioBubble == null) {
            return;
        }
        Logger.log(Log.DEBUG, TAG, "AudioBubble : Stopping");

        AudioBubble.reset();
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // After reset() the player is idle, so the next play must go through setDataSource and
        // prepare again.
        mediaPlayer.reset();

        stopAudioProgressTimer();
    }

    @Override
    public int eventNotify(int what, final Object data) {
        // Host callback: code 26 redraws one row when the position is above -1 or all rows when it
        // is negative, on the UI thread and only while visible; code 68 shows the not-connected
        // dialog. Returns 3 for every code.
        if (what == 26) { //to post refresh event back to UI
            final Activity activity = getActivity();
            if (activity != null && isVisible()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int pos = (int) data;
                        if (pos > -1) {
                            recyclerView.getAdapter().notifyItemChanged(pos);
                        } else {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                });
            }

        } else if (what == 68) {
            showDialog(getString(R.string.msg_not_connected_to_internet));
        }

        return 3;
    }

    // a MediaPlayer event to handle OnComplete event
    @Override
    public void onCompletion(MediaPlayer mp) {
        // End of clip stops and redraws the bubble, which also cancels the tick countdown.
        stopAudioPlayback();
    }

    // a MediaPlayer event to handle onError event
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Shows a toast, stops the active bubble, then releases the player so the next playAudio
        // builds a new one.
        Logger.log(Log.ERROR, TAG, "AudioBubble: onError(): what: " + what + " extra: " + extra);

        UiUtils.showToastResource(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
        stopAudioPlayback();
        releaseMediaPlayer(); //in case of player error release media player.
        return false;
    }

    @Override
    public void onClick(View view) {
        // BaseFragment's onClick runs first; here only the tooltip close icon is handled.
        super.onClick(view);
        int id = view.getId();

        if (id == R.id.ivCloseTooltip) {
            hideHistoryTooltip();
        }
    }

    //Creates the Bubble
    public Bubble createBubble(LiveChatConversation conversation) {
        // Type codes mirror onCreateViewHolder: 1 text, 8 action, 3 image, 2 audio, 5 GIF. Any
        // other code falls back to TextBubble, matching the text holder default there, so render
        // always gets a holder of the class it expects.
        LiveChat liveChat = LiveChatController.getInstance().getLiveChat();

        Bubble bubble = new TextBubble(conversation, liveChat, FrgLiveChatConversation.this);

        switch (conversation.getType()) {
            case 1: {
                bubble = new TextBubble(conversation, liveChat, FrgLiveChatConversation.this);
                break;
            }

            case 8: {
                bubble = new ActionBubble(conversation, liveChat, FrgLiveChatConversation.this);
                break;
            }

            case 3: {
                bubble = new ImageBubble(conversation, liveChat, FrgLiveChatConversation.this);
                break;
            }

            case 2: {
                bubble = new AudioBubble(conversation, liveChat,FrgLiveChatConversation.this);
                break;
            }

            case 5: {
                bubble = new GifBubble(conversation, liveChat,FrgLiveChatConversation.this);
                break;
            }

            default:
                break;
        }

        return bubble;
    }
}

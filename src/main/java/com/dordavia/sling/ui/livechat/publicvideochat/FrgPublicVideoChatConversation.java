/*
 * Shows the live chat messages of the controller's current public video chat in a Firebase-backed
 * list, and plays voice-message bubbles through one shared MediaPlayer. onCreateView registers on
 * three event channels, builds the player and the views, and, when a current chat exists, creates
 * the adapter and joins the chat; onDestroyView disconnects, unregisters and releases the player.
 * onStart and onStop pair adapter listening, a one-minute full refresh and a presence message.
 * Bubble events arriving in onEvent drive play, pause and seek through activeAudioBubble and the
 * static AudioBubble state, and the host activity is told whether video should pause. The
 * atBottom, inputActive and pendingScrollPos fields decide between auto-scrolling and showing the
 * scroll-to-end and new-messages views.
 */
package com.dordavia.sling.ui.livechat.publicvideochat;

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
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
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
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.dordavia.sling.ui.EventCallback;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ScrMediaPreview;
import com.dordavia.sling.ui.utils.LinearLayoutManagerWithSmoothScroller;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives bubble and scroll events in onEvent, framework events in eventNotify, and MediaPlayer
 * completion and error callbacks; completion, error, onPause and the start of recording all end
 * audio through stopAudio.
 */
public class FrgPublicVideoChatConversation extends BaseFragment implements EventListener, EventCallback,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Non-null only while a progress countdown is running; stopPlaybackTimer cancels it and clears
     * the field.
     */
    private PlaybackTimer playbackTimer;
    private RecyclerView recyclerView;
    private View rootView;
    private boolean showSenderName = true;
    /**
     * One player is shared by every audio bubble. It is null after stopPlaybackResources, and
     * startPlayback then builds a new one.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The bubble whose audio is loaded. Handlers compare its positionInList with the incoming
     * bubble to detect a switch to another message.
     */
    private AudioBubble activeAudioBubble;
    /**
     * Set by event 4 and cleared by event 5. While true, the play, seek and click handlers show a
     * toast and return without touching the player.
     */
    private boolean recording;
    /**
     * Mirrors the boolean data of event 1. While true, the scroll-to-end button is kept hidden.
     */
    private boolean inputActive;
    private View scrollToEndView;
    /**
     * True when the last item is visible. It starts true so the first messages that arrive scroll
     * into view.
     */
    private boolean atBottom = true;
    private Timer refreshTimer;
    private RefreshTask refreshTask;
    private LiveChatAdapter chatAdapter;
    private View newMessagesIcon;
    /**
     * -1 means no pending position. It is set before the media preview opens, so the next added
     * message restores that row instead of jumping to the end.
     */
    private int pendingScrollPos = -1;
    private LinearLayoutManagerWithSmoothScroller layoutManager;

    /**
     * Calling this twice does nothing extra, because the field is cleared after the first cancel.
     */
    private void stopPlaybackTimer() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
    }

    /**
     * Counts down for the track length in one-second ticks, pushing the position into
     * AudioBubble's static state and redrawing the active row with payload 0 for a partial rebind.
     * onTick reads mediaPlayer and activeAudioBubble directly, so the timer has to be cancelled
     * before either is cleared, which pausePlayback and stopPlayback do.
     */
    public class PlaybackTimer extends CountDownTimer {
        PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millis) {
            int currentPos = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            AudioBubble.setTimeElapsed(TimeUtils.formatMinutesSeconds(currentPos));
            // Integer percentage; for example currentPos 45000 and duration 180000 give 45000 *
            // 100 / 180000 = 25. The duration > 0 check avoids dividing by zero when no duration
            // is known.
            AudioBubble.setAudioProgress(duration > 0 ? currentPos * 100 / duration : 0);
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
        }

        /**
         * Left empty: end of track is handled by onCompletion, not by the countdown.
         */
        @Override
        public void onFinish() {
        }
    }

    /**
     * refreshTask is only checked through refreshTimer because startRefreshTimer always creates
     * the two together.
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
     * Removes the same three channels registerEventListeners adds, so every view created registers
     * exactly once and is released in onDestroyView.
     */
    private void unregisterEventListeners() {
        EventCenter.getInstance().getChannel(19).unregister(this);
        EventCenter.getInstance().getChannel(1).unregister(this);
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Clears bubble state through stopAudio, then releases the player. The next startPlayback
     * finds a null player, its reset() throws NullPointerException, and a fresh player is created.
     */
    private void handlePlayException(Exception e) {
        Logger.log(Log.ERROR, "FrgPublicVideoChatConversation", "AudioBubble : handlePlayExceptions(): Exception: " + e.getMessage());
        stopAudio();
        stopPlaybackResources();
    }

    /**
     * Moves playback of the given bubble to the position stored in AudioBubble.getAudioSeek(). If
     * another row is active, it is stopped and fully redrawn first. If audio is playing, the
     * player pauses, seeks and restarts; a seek on the same bubble resumes the loaded source from
     * the new point. If it is not playing, the file is loaded first and the seek is applied
     * afterwards, because seeking before setDataSource and prepare has no source to seek in. The
     * host activity's own audio is paused, and it is told the resulting playing state.
     */
    private void handleSeekEvent(AudioBubble audioBubble) {
        if (recording) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }
        if (activeAudioBubble != null) {
            if (audioBubble.positionInList != activeAudioBubble.positionInList) {
                stopPlayback();
                chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
                activeAudioBubble = null;
            }
        }

        // True only when the same message (matched by media path) is still active, so the player
        // already holds that source and start() is enough. For a different row, the block above
        // has already cleared activeAudioBubble, so this is false and the file is reloaded.
        boolean isPlaybackResumption = activeAudioBubble != null
                && audioBubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath());
        activeAudioBubble = audioBubble;
        AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);
        if (AudioBubble.isPlaying()) {
            pausePlayback();
            mediaPlayer.seekTo(AudioBubble.getAudioSeek());
            startPlayback(isPlaybackResumption);
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
        } else {
            startPlayback(isPlaybackResumption);
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(AudioBubble.getAudioSeek());
            } else {
                // A failed load leaves the player released and null, so the bubble state is
                // cleared instead of seeking.
                Logger.log(Log.DEBUG, "FrgPublicVideoChatConversation", "handleSeekEvent : mediaPlayer null stopping");
                stopAudio();
            }
            ((ScrPublicVideoChatConversation) getActivity()).pauseAudioPlayback();
        }

        ((ScrPublicVideoChatConversation) getActivity()).setVideoPaused(AudioBubble.isPlaying());
    }

    /**
     * Uses activeAudioBubble only to name the row for a full, payload-less rebind, then leaves no
     * bubble active. Case 9 calls it while recording.
     */
    private void releaseBubble(AudioBubble audioBubble) {
        activeAudioBubble = audioBubble;
        chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
        activeAudioBubble = null;
    }

    /**
     * Records the bubble's row as the active position in AudioBubble's static state and redraws it
     * with payload 0, then clears activeAudioBubble. Afterwards the instance handlers see no
     * active bubble, so the next click on this row is not treated as a resumption.
     */
    private void activateBubble(AudioBubble audioBubble) {
        if (recording) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }
        if (activeAudioBubble != null) {
            if (audioBubble.positionInList != activeAudioBubble.positionInList) {
                stopPlayback();
                chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
                activeAudioBubble = null;
            }
        }

        activeAudioBubble = audioBubble;
        AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);
        if (activeAudioBubble != null) {
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
            activeAudioBubble = null;
        }
    }

    /**
     * The new-messages icon is hidden only when asked. When input opens, the button is hidden but
     * the icon stays.
     */
    private void hideScrollToEnd(boolean hideNewMessageIcon) {
        scrollToEndView.setVisibility(View.GONE);
        if (hideNewMessageIcon)
            newMessagesIcon.setVisibility(View.GONE);
    }

    /**
     * Needs a prepared player, since the countdown length is read from getDuration(); ticks every
     * 1000 ms.
     */
    private void startPlaybackTimer() {
        playbackTimer = new PlaybackTimer(mediaPlayer.getDuration(), 1000L);
        playbackTimer.start();
    }

    /**
     * Example: with 20 items and item 19 last visible, atBottom becomes true. With an empty list,
     * both sides are -1 (RecyclerView.NO_POSITION and 0 - 1), so it is also true.
     */
    private void updateAtBottom() {
        if (layoutManager != null) {
            atBottom = layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1;
        }
    }

    /**
     * onCreateView calls this before the player and views exist, and onDestroyView undoes it.
     */
    private void registerEventListeners() {
        EventCenter.getInstance().getChannel(19).register(this, 1000);
        EventCenter.getInstance().getChannel(1).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    /**
     * Sends completion and error back to this fragment. It runs once per view, and again from
     * startPlayback when reset() fails.
     */
    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Wires the list to a layout manager whose reference is kept for updateAtBottom. The scroll
     * listener uses scrollToEndView, which is looked up further down; that works because scroll
     * callbacks only fire after initViews has returned.
     */
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.rvFBChatConversation);

        layoutManager = new LinearLayoutManagerWithSmoothScroller(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateAtBottom();
                // The button shows only when the user has scrolled up and input is closed;
                // otherwise both the button and the new-messages icon hide.
                boolean shouldShowScrollToEnd = !inputActive && !atBottom;
                if (shouldShowScrollToEnd) {
                    scrollToEndView.setVisibility(View.VISIBLE);
                } else {
                    hideScrollToEnd(true);
                }

            }
        });


        scrollToEndView = rootView.findViewById(R.id.rlScrollToEnd);
        scrollToEndView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the button jumps to the last message without animation.
                scrollToEnd(false);
            }
        });
        newMessagesIcon = rootView.findViewById(R.id.ivScrollToEndNewMessages);
    }

    /**
     * Toggles play and pause for the tapped audio bubble; the data of event 6 has to be an
     * AudioBubble. If another row is active, it is stopped and fully redrawn first. Example:
     * tapping bubble A starts it, since no bubble was active. A second tap pauses it, because the
     * static playing flag is set. A third tap starts it again with isPlaybackResumption true,
     * because A is still active with the same media path. The activity is always told the final
     * playing state so it can pause video.
     */
    private void handleBubbleClick(Object data) {
        if (recording) {
            UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }
        ScrPublicVideoChatConversation scr = (ScrPublicVideoChatConversation) getActivity();
        AudioBubble audioBubble = (AudioBubble) data;
        if (activeAudioBubble != null && audioBubble.positionInList != activeAudioBubble.positionInList) {
            stopPlayback();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
            activeAudioBubble = null;
        }

        boolean isPlaybackResumption = activeAudioBubble != null
                && audioBubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath());
        activeAudioBubble = audioBubble;
        AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);
        if (AudioBubble.isPlaying()) {
            pausePlayback();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
        } else {
            startPlayback(isPlaybackResumption);
            // Starting a voice message also pauses the activity's own audio playback.
            scr.pauseAudioPlayback();
        }

        scr.setVideoPaused(AudioBubble.isPlaying());
    }

    /**
     * setupAdapter runs before joinCurrentChat, so the list is listening for messages before the
     * chat is joined. With no current chat, failure is reported with the same EventLogger
     * arguments the adapter's onError uses.
     */
    private void loadChats() {
        PublicVideoChat pvc = getPublicChat();
        if (pvc != null) {
            setupAdapter();
            PublicVideoChatController.getInstance().joinCurrentChat();
        } else {
            Logger.log(Log.ERROR, "FrgPublicVideoChatConversation", "pvc not initialized");
            EventLogger.notifyEvent(8, 291, Boolean.FALSE);
        }
    }

    /**
     * Can return null. loadChats checks for null, but setupAdapter and createBubble use the result
     * directly.
     */
    private PublicVideoChat getPublicChat() {
        return PublicVideoChatController.getInstance()
                .getCurrentChat();
    }

    /**
     * Returns 3 for every event type. Only cases 26 and 68 do any work.
     */
    @Override
    public int eventNotify(int eventType, final Object data) {
        switch (eventType) {
            case 26:
                final Activity activity = getActivity();
                // The UI work runs only when getActivity() is non-null and isVisible() is true.
                if (activity != null && isVisible()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // data is a row index: for example, 4 redraws only row 4, and -1 (or
                            // any negative value) redraws the whole list.
                            int position = (int) data;
                            if (position > -1) {
                                recyclerView.getAdapter().notifyItemChanged(position);
                            } else {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
                break;

            case 68:
                // showErrorDialog posts to the UI thread itself, so this case needs no
                // runOnUiThread.
                showErrorDialog(getString(R.string.msg_not_connected_to_internet));
                break;
        }
        return 3;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast below needs getActivity() to return a ScrPublicVideoChatConversation; any other type
        // throws ClassCastException.
        ScrPublicVideoChatConversation scr = (ScrPublicVideoChatConversation) getActivity();
        scr.setConversationCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: initViews has to set recyclerView before loadChats, because
        // setupAdapter attaches the adapter to it, and the player exists before any bubble can be
        // played.
        rootView = inflater.inflate(R.layout.frg_public_video_chat_conversation, container, false);
        registerEventListeners();
        createMediaPlayer();
        initViews();
        loadChats();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes onCreateView: it leaves the chat and removes the listeners added there.
        PublicVideoChatController.getInstance().disconnectChat();
        unregisterEventListeners();
        // Releases the player. Later startPlayback calls would rebuild it.
        stopPlaybackResources();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (chatAdapter != null) {
            // Pairs with onStart. Listening stops, the refresh timer ends, and the user name is sent
            // with false, where onStart sends true.
            chatAdapter.stopListening();
        }
        stopRefreshTimer();
        PublicVideoChatController.getInstance().sendMessage(UserSessionManager.getInstance().getUserName(), false);
    }

    // Periodically redraws the whole chat list.
    public class RefreshTask extends TimerTask {
        @Override
        public void run()
        {
            // TimerTask runs on the Timer's background thread, so the redraw moves to the UI
            // thread. It is skipped when there is no adapter yet or the fragment has no activity.
            if (chatAdapter != null)
            {
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (chatAdapter != null)
        {
            chatAdapter.startListening();
        }

        startRefreshTimer();
        PublicVideoChatController.getInstance().sendMessage(UserSessionManager.getInstance().getUserName(), true);
    }

    /**
     * The first run happens immediately (delay 0), then every 60000 ms (one minute). Each onStart
     * builds a new Timer, which onStop cancels.
     */
    private void startRefreshTimer()
    {
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        refreshTimer.schedule(refreshTask, 0, 60000);
    }

    // -9999 stands for the last item of the list.
    private void scrollToEnd(boolean smooth) {
        scrollToPosition(-9999, smooth);
    }

    /**
     * The scroll is posted to a Handler so the item count is read after the current message or
     * layout change has been applied. Example with 10 items: -9999 or 9 gives pos 9 with atBottom
     * true; 4 gives pos 4 with atBottom false, and the button shows unless input is active. With
     * an empty list pos is -1, and the method returns without changing any state.
     */
    private void scrollToPosition(final int position, final boolean smooth) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            return;
        }

        new Handler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        final int messageLastIndex = adapter.getItemCount() - 1;
                        boolean atEnd = position == -9999 || position == messageLastIndex;
                        final int pos = atEnd ? messageLastIndex : position;
                        if (pos < 0) {
                            return;
                        }
                        if (smooth) {
                            recyclerView.smoothScrollToPosition(pos);
                        } else {
                            recyclerView.getLayoutManager().scrollToPosition(pos);
                        }

                        // atBottom is set from the target, not from the final scroll position, so
                        // it is already updated while a smooth scroll is still running.
                        atBottom = atEnd;

                        boolean shouldShowScrollToEnd = !inputActive && !atBottom;
                        if (shouldShowScrollToEnd) {
                            scrollToEndView.setVisibility(View.VISIBLE);
                        } else {
                            hideScrollToEnd(atBottom);
                        }
                    }
                });
    }

    /**
     * Dispatches bubble and input events. The data type depends on the case: a
     * LiveChatConversation for 7, an AudioBubble for 6, 9 and 10, a Boolean for 1 and an Integer
     * for 2 and 3.
     */
    @Override
    public void onEvent(int eventType, Object data) {
        switch (eventType) {
            case 7:
                LiveChatConversation chat = (LiveChatConversation) data;
                // Keeps the row so scrollRunnable can return to it instead of jumping to the end.
                pendingScrollPos = chat.getPos();
                openMediaPreview(chat);
                break;

            case 4:
                // Stops any playback before recording begins; recording then blocks new playback
                // until event 5.
                stopAudio();
                recording = true;
                break;

            case 5:
                recording = false;
                break;

            case 6:
                handleBubbleClick(data);
                break;

            case 9:
                if (recording) {
                    releaseBubble((AudioBubble) data);
                }
                // A press on a bubble pauses whatever is playing, then marks the pressed bubble's
                // row as active.
                pausePlayback();
                activateBubble((AudioBubble) data);
                break;

            case 10:
                handleSeekEvent((AudioBubble) data);
                break;

            case 1: {
                updateAtBottom();
                // The assignment stores the new input state and branches on it. When input opens,
                // atBottom is measured first; if the list was at the end, the scroll is posted so
                // it runs after the pending layout pass and the last message stays visible.
                if (inputActive = (boolean) data) {
                    hideScrollToEnd(false);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (atBottom)
                            {
                                scrollToEnd(false);
                            }
                        }
                    });
                } else {
                    scrollToEndView.requestLayout();
                    // When input closes, the button comes back only if the list is scrolled up.
                    if (!atBottom)
                    {
                        scrollToEndView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        hideScrollToEnd(true);
                    }
                }
                break;
            }

            case 2:
            case 3: {
                int pos = (int) data;
                // Event 3 scrolls smoothly and event 2 jumps. A -9999 request scrolls only when
                // the list is not already at the end.
                boolean smooth = eventType == 3;
                if (pos != -9999) {
                    scrollToPosition(pos, smooth);
                } else {
                    if (!atBottom) {
                        scrollToEnd(smooth);
                    }
                }
            }
            break;
        }
    }

    /**
     * Does nothing when no bubble is active. Otherwise it stops the player, redraws the row with
     * payload 0 and clears the active bubble, so the next play loads the file from the start.
     */
    private void stopAudio() {
        if (activeAudioBubble != null) {
            stopPlayback();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
            activeAudioBubble = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio does not keep playing while the fragment is out of the foreground.
        stopAudio();
    }

    /**
     * The static playing flag is cleared even when the player is null. The player keeps its
     * source, so a later startPlayback with isPlaybackResumption true continues from the paused
     * point, and the progress timer stops so the bubble's progress freezes.
     */
    public void pausePlayback() {
        if (activeAudioBubble != null) {
            Logger.log(Log.DEBUG, "FrgPublicVideoChatConversation", "AudioBubble : Pausing");
            AudioBubble.setPlaying(false);
            if (mediaPlayer == null) {
                return;
            }

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            stopPlaybackTimer();
        }
    }

    /**
     * activeAudioBubble must be set before calling, because its media path is read before any null
     * check. A missing or empty local file shows a toast and returns, leaving the playing flag and
     * the player unchanged.
     */
    public void startPlayback(boolean isPlaybackResumption) {
        String mediaUrl = activeAudioBubble.conversation.getLocalMediaPath();
        if (StringUtils.isEmpty(mediaUrl) || !new File(mediaUrl).exists()) {
            UiUtils.showToastResource(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
            return;
        }

        if (activeAudioBubble != null) {
            AudioBubble.setPlaying(true);
            Logger.log(Log.DEBUG, "FrgPublicVideoChatConversation", "MediaPlayer : Playing");

            // Resuming only restarts the existing player and a new progress countdown; the source
            // set earlier is reused.
            if (isPlaybackResumption && mediaPlayer != null) {
                mediaPlayer.start();
                startPlaybackTimer();
            } else {
                boolean resetWorked = true;
                try {
                    // reset() throws NullPointerException on a released, null player and may throw
                    // IllegalStateException on a player in a bad state; either case triggers a new
                    // player below.
                    mediaPlayer.reset();
                } catch (IllegalStateException | NullPointerException e) {
                    resetWorked = false;
                }

                boolean needToRecreateMediaPlayer = !resetWorked;
                try {
                    if (needToRecreateMediaPlayer) {
                        createMediaPlayer();
                    }

                    mediaPlayer.setDataSource(mediaUrl);
                    mediaPlayer.prepare();
                    // Starting the player and the progress timer is done in this callback, not
                    // directly after prepare().
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            startPlaybackTimer();
                        }
                    });
                } catch (IllegalArgumentException e) {
                    handlePlayException(e);
                } catch (SecurityException e) {
                    handlePlayException(e);
                } catch (IllegalStateException e) {
                    handlePlayException(e);
                } catch (IOException e) {
                    handlePlayException(e);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        stopAudio();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.log(Log.ERROR, "FrgPublicVideoChatConversation", "AudioBubble: onError(): what: " + what + " extra: " + extra);
        UiUtils.showToastResource(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);

        stopAudio();
        stopPlaybackResources();
        // Returning false tells MediaPlayer the error was not handled, which under the Android API
        // allows onCompletion to be called as well. If it is, stopAudio finds no active bubble and
        // does nothing.
        return false;
    }

    /**
     * Unlike pausePlayback, this resets AudioBubble's static state and the player's source, so the
     * next play has to load the file again. When the player is null, it returns before telling the
     * activity the new playing state.
     */
    public void stopPlayback() {
        if (activeAudioBubble != null) {
            Logger.log(Log.DEBUG, "FrgPublicVideoChatConversation", "AudioBubble : Stopping");
            AudioBubble.reset();
            if (mediaPlayer == null) {
                return;
            }

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset() returns the player to its idle state so setDataSource can be called again
            // for another message.
            mediaPlayer.reset();
            stopPlaybackTimer();
            ((ScrPublicVideoChatConversation) getActivity()).setVideoPaused(AudioBubble.isPlaying());
        }
    }

    /**
     * After release the field is nulled, so later code sees a null player and creates a new one
     * rather than using a released one.
     */
    private void stopPlaybackResources() {
        Logger.log(Log.DEBUG, "FrgPublicVideoChatConversation", "AudioBubble : Releasing resources");

        if (mediaPlayer != null) {
            mediaPlayer.release();

        }
        mediaPlayer = null;
    }

    /**
     * Requires a current chat, since isClosedChat() is read from it to pick the chat reference to
     * query. The adapter starts listening at once, and onStart and onStop pause and resume it
     * afterwards.
     */
    private void setupAdapter()
    {
        FirebaseRecyclerOptions<LiveChatConversation> options =
                new FirebaseRecyclerOptions.Builder<LiveChatConversation>()
                        .setQuery(LiveChatController.getInstance().getChatReference(false, getPublicChat().isClosedChat()), LiveChatConversation.class)

                        .build();

        chatAdapter = new LiveChatAdapter(options);

        chatAdapter.startListening();
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(chatAdapter);
    }

    private void showErrorDialog(final String error)
    {
        // Nothing is shown when getActivity() returns null. Otherwise the dialog is posted through
        // runOnUiThread, so this can be called from any thread.
        final FragmentActivity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    new ConfirmationDialog(activity, 0, error, getString(R.string.dlg_btn_ok), true, null).show();
                }
            });
        }
    }

    /**
     * Hands the preview the local file, caption, a GIF flag for message type 5, and the creation
     * time formatted as "h:mm aa" (for example 3:07 PM), with request code 105.
     */
    private void openMediaPreview(LiveChatConversation chat) {
        Intent intent = new Intent(getActivity(), ScrMediaPreview.class);
        intent.putExtra("EXTRA_IMAGE_PATH", chat.getLocalMediaPath());
        intent.putExtra("EXTRA_CAPTION", chat.getText());
        intent.putExtra("EXTRA_IS_GIF", chat.getType() == 5);
        intent.putExtra("EXTRA_TIME_TEXT", TimeUtils.formatMillis("h:mm aa", chat.getCreationTS()));
        startActivityForResult(intent, 105);
    }

    /**
     * Turns each Firebase chat message into a typed bubble view, and after new messages arrive
     * decides whether to scroll or show the new-messages icon.
     */
    class LiveChatAdapter extends FirebaseRecyclerAdapter<LiveChatConversation, RecyclerView.ViewHolder> {
        /**
         * Created on the thread that builds the adapter; it is used to delay and collapse scroll
         * requests.
         */
        Handler handler = new Handler();

        public LiveChatAdapter(FirebaseRecyclerOptions<LiveChatConversation> options) {
            super(options);
        }

        /**
         * Message types 1, 2, 3, 5 and 8 get their own layouts. Any other type keeps the text
         * holder created before the switch, which matches createBubble falling back to TextBubble.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.live_chat_bubble_text,
                    viewGroup, false);
            BubbleViewHolder bubbleViewHolder = new TextBubbleViewHolder(view);
            switch (viewType)
            {
                case 1:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.live_chat_bubble_text,
                            viewGroup, false);
                    bubbleViewHolder = new TextBubbleViewHolder(view);
                    break;

                case 2:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.live_chat_bubble_audio,
                            viewGroup, false);
                    bubbleViewHolder = new AudioBubbleViewHolder(view);
                    break;

                case 3:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.live_chat_bubble_image,
                            viewGroup, false);
                    bubbleViewHolder = new ImageBubbleViewHolder(view);
                    break;

                case 5:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.live_chat_bubble_gif,
                            viewGroup, false);
                    bubbleViewHolder = new GifBubbleViewHolder(view);
                    break;

                case 8:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.live_chat_bubble_action,
                            viewGroup, false);
                    bubbleViewHolder = new ActionBubbleViewHolder(view);
                    break;
            }

            return bubbleViewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // The message type is used directly as the view type, so the holder and the bubble are
            // chosen from the same value.
            return getItem(position).getType();
        }

        @Override
        protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position, LiveChatConversation model) {
            // Binding can run after the fragment has left its activity; rendering needs a context,
            // so the row is left as is.
            if (FrgPublicVideoChatConversation.this.getActivity() == null)
            {
                // No context available
                return;
            }

            BubbleViewHolder bvh;

            // The Firebase key of the row becomes the message id before the bubble is built.
            model.setId(getRef(position).getKey());

            Bubble bubble = createBubble(model);

            // The cast holds because every holder returned by onCreateViewHolder is a
            // BubbleViewHolder.
            bvh = (BubbleViewHolder) viewHolder;
            bubble.render(FrgPublicVideoChatConversation.this.getContext(), bvh, position, showSenderName);
        }

        @Override
        public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
            super.onChildChanged(type, snapshot, newIndex, oldIndex);
            // Only added messages trigger a scroll. Removing the pending callback before posting
            // means a burst of additions, such as the initial load, runs scrollRunnable once, 200
            // ms after the last one.
            if (type == ChangeEventType.ADDED) {
                handler.removeCallbacks(scrollRunnable);
                handler.postDelayed(scrollRunnable, 200);
            }
        }

        /**
         * A pending position from the media preview takes priority and is then cleared. Otherwise
         * the list follows new messages only when already at the bottom; if not, the new-messages
         * icon appears after 500 ms.
         */
        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                boolean scrollToPosition = pendingScrollPos != -1;
                if (scrollToPosition)
                {
                    scrollToPosition(pendingScrollPos, false);
                    pendingScrollPos = -1;
                }
                else {
                    if (atBottom) {
                        scrollToEnd(false);
                    }
                    else
                    {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                newMessagesIcon.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }

                }
            }
        };

        @Override
        public void onDataChanged()
        {
            super.onDataChanged();
            // Reports success each time the adapter has processed a batch of data changes.
            EventLogger.notifyEvent(8, 291, Boolean.TRUE);
        }

        @Override
        public void onError(DatabaseError error)
        {
            super.onError(error);
            // The error may be null, so an empty message is logged in that case.
            Logger.log(Log.ERROR, "FrgPublicVideoChatConversation", "chat msgs load error: " + ((error != null)? error.getMessage() : ""));
            EventLogger.notifyEvent(8, 291, Boolean.FALSE);
        }
    }

    /**
     * Maps a message type to its bubble class; unknown types are shown as text. Each bubble
     * receives the current chat, which may be null, and this fragment.
     */
    public Bubble createBubble(LiveChatConversation model)
    {
        Bubble bubble;

        PublicVideoChat pvc = getPublicChat();
        switch (model.getType())
        {
            case 8:
                bubble = new ActionBubble(model, pvc, FrgPublicVideoChatConversation.this);
                break;

            case 1:
                bubble = new TextBubble(model, pvc, FrgPublicVideoChatConversation.this);
                break;

            case 2:
                bubble = new AudioBubble(model, pvc, FrgPublicVideoChatConversation.this);
                break;

            case 3:
                bubble = new ImageBubble(model, pvc, FrgPublicVideoChatConversation.this);
                break;

            case 5:
                bubble = new GifBubble(model, pvc, FrgPublicVideoChatConversation.this);
                break;

            default:
                bubble = new TextBubble(model, pvc, FrgPublicVideoChatConversation.this);
                break;
        }
        return bubble;
    }
}

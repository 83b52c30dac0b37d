/*
 * Shows the collection's audio clips in a list, plays them one at a time, records new clips of up
 * to 31 seconds, and lets the user rename or delete selected clips. Each row is a map holding one
 * AudioCollectionItem under "KEY_DATA", kept in the same order as CollectionController's audio
 * list so a row position can be passed straight to removeAudio. Playback goes through
 * MediaPlayerComponent, and its start, pause, complete and error events arrive in eventNotify,
 * which drives a 500 ms polling loop that updates the highlighted row's progress bar. Recording
 * state is shared through the flags inRecordMode, recording, playing and saved plus filePath, and
 * onClick, RecordTimer and the back-press and visibility handlers all read and change them. When
 * the host was opened from a chat, tapping a row sends that clip instead, and recording and
 * editing are not offered.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.AudioCollectionItem;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Plays and records the audio clips of the collection and handles inserting and deleting them.
 */
public class CollectionAudioFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, EventListener, AdapterView.OnItemLongClickListener,
        PermissionActivity.BackPressHandler {

    /**
     * Host activity set in onAttach; it supplies fromChat, sessionId, the back-press hook and the
     * shared edit menu views.
     */
    ScrCollection hostActivity;

    private AudioListAdapter adapter;
    private View rootView,separatorView;
    /**
     * Row data backing the adapter; the same list instance is handed to AudioListAdapter, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<HashMap<String, Object>> audioItems = new ArrayList<>();
    /**
     * Path of the clip currently being played, recorded or renamed; onClick, PlayClickListener and
     * RecordTimer all overwrite it, and the discard paths set it back to null.
     */
    private String filePath;
    /**
     * Length in milliseconds stored with a new item; RecordTimer updates it on each tick and
     * showSaveDialog copies it from an item being renamed.
     */
    private long recordedDuration;
    /**
     * playing is the state the play controls asked for, while mediaPlaying is set only from player
     * events; inRecordMode means the recording panel is shown, recording that the timer is
     * running.
     */
    private boolean inRecordMode = false, recording, playing = false, mediaPlaying = false;
    private CountDownTimer recordTimer;
    private ListView listView;
    private Handler progressHandler;
    private ResizableDialog saveDialog;
    private EditText fileNameEditText;
    /**
     * False while the last stopped recording has not yet been added to the collection; the stop
     * button uses it to auto-save that clip before starting another.
     */
    private boolean saved = false;
    private ImageView recordButton, stopButton;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout recordingLayout, menuOptionsLayout;
    private View shadowView;
    private Button editButton, deleteButton;
    /**
     * True while the list is in multiple-choice mode for editing or deleting.
     */
    private boolean selectionMode = false;
    private int checkedCount = 0;
    /**
     * Checked positions from the ListView, keyed by row position; null outside selection mode, and
     * the edit and delete handlers read it, so they rely on selection mode having filled it.
     */
    private SparseBooleanArray checkedPositions = null;
    /**
     * Row map for the item last built by saveRecordedItem or loaded for renaming;
     * addRecordedItemToList inserts this exact map into the list.
     */
    private HashMap<String, Object> pendingItemMap = new HashMap<>();
    private ResizableDialog confirmDialog;

    /**
     * Refreshes the highlighted row, then reschedules itself every 500 ms for as long as
     * progressHandler is set; stopProgressUpdates nulls the handler, which ends the loop.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (progressHandler != null)
                progressHandler.postDelayed(progressUpdater, 500);
        }
    };

    /**
     * Discards an in-progress recording or an unsaved recorded clip and stops any running playback.
     */
    private void resetRecordingState() {


        // In record mode a running recording is stopped and deleted; a finished but unsaved clip
        // has its preview stopped and its file deleted, and the stop button is re-enabled because
        // setStopButtonState(false) had disabled it. recordingLayout is only set once the
        // recording panel has been shown.
        if (inRecordMode && recordingLayout != null) {
            if (recording) {
                discardRecording();
            } else {
                if (playing) {
                    setPlayPauseSelected(false);
                    stopPlaybackSession();
                }
                setRecordingMode(false);
                stopButton.setEnabled(true);

                FileUtils.deleteFile(filePath);
                filePath = null;

                UiUtils.showToastMessage(getString(R.string.dlg_msg_audio_recorded_discarded));
            }
        }

        // Outside record mode, any list playback is stopped and the row highlight cleared; this
        // runs from onStop and onDestroy.
        if (isPlaybackActive()) {
            stopPlaybackSession();
            refreshListAdapter();
        }
    }

    /**
     * Stops the recorder to obtain the file it wrote, then deletes it, so nothing of an
     * interrupted recording stays on disk or in the list.
     */
    private void discardRecording() {
        cancelRecordTimer();

        filePath = MediaUtils.getInstance().stopAudioRecording();

        FileUtils.deleteFile(filePath);
        filePath = null;
        recording = false;
        setRecordingMode(false);

        UiUtils.showToastMessage(getString(R.string.dlg_msg_audio_recorded_discarded));
    }

    /**
     * Asks whether to keep the recorded clip; this fragment is the dialog's click listener, so the
     * answer comes back to onClick as btnPositive (name and save) or btnNegative (delete).
     */
    private void showDiscardConfirm() {
        confirmDialog = new ConfirmationDialog(hostActivity,
                0,getString(R.string.dlg_msg_do_you_want_to_discard_audio),
                getString(R.string.btn_save),
                getString(R.string.btn_discard), false, this);
                confirmDialog.show();
    }

    /**
     * Counts down 31,000 ms in 1,000 ms ticks; RecordTimer shows the elapsed time and stops the
     * recording when the count ends.
     */
    private void startRecordTimer() {
        recordTimer = new RecordTimer(31 * 1000, 1000);
        recordTimer.start();
    }

    /**
     * The timer is nulled after cancelling so a later cancel does nothing.
     */
    private void cancelRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * Adds the clip at filePath to the front of the controller's list, stamped with the current
     * time and recordedDuration, and keeps its row map in pendingItemMap; addRecordedItemToList
     * must follow to insert the same row at index 0 of audioItems so both lists stay in step.
     */
    private void saveRecordedItem() {
        AudioCollectionItem item = new AudioCollectionItem(filePath, FileUtils.getFileBaseName(filePath, false), TimeUtils.now(), recordedDuration);
        CollectionController.getInstance().insertAudio(0, item);
        pendingItemMap = new HashMap<String, Object>();
        pendingItemMap.put("KEY_DATA", item);
    }

    private void addRecordedItemToList() {
        // Adds pendingItemMap as the first row and scrolls to it; the empty view is updated
        // because this may be the first clip.
        adapter.notifyDataSetInvalidated();
        audioItems.add(0, pendingItemMap);
        listView.smoothScrollToPosition(0);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Channel 8 carries the collection download notice handled in eventNotify; it stays registered
     * for the whole life of the view.
     */
    private void registerMediaEvents() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterMediaEvents() {
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Channel 2 carries the player events; it is registered when playback or recording starts and
     * removed on completion, error or stop.
     */
    private void registerPlaybackEvents() {
        EventCenter.getInstance().getChannel(2).register(this, 1000);
    }

    private void unregisterPlaybackEvents() {
        EventCenter.getInstance().getChannel(2).unregister(this);
    }

    private void removePlaybackListener() {
        unregisterPlaybackEvents();
    }

    /**
     * True if either the UI toggle or the player's own events say audio is playing.
     */
    private boolean isPlaybackActive() {
        return mediaPlaying || playing;
    }

    /**
     * With no rows, shows a spinner while the "IS_COLLECTION_AUDIOS_DOWNLOADED" setting is false
     * and the no-clips message once it is true.
     */
    final void updateEmptyView() {
        if (audioItems == null || audioItems.size() == 0) {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.VISIBLE);
            TextView mTvNoAudioClips =
                    (TextView)rootView.findViewById(R.id.tvNoAudioClips);
            ProgressBar mIvLoadingList = (ProgressBar)rootView.findViewById(R.id.ivLoadingList);
            if(!SettingsManager.getInstance().getBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED",false)) {
                mIvLoadingList.setVisibility(View.VISIBLE);
                mTvNoAudioClips.setVisibility(View.GONE);
            } else{
                mIvLoadingList.setVisibility(View.GONE);
                mTvNoAudioClips.setVisibility(View.VISIBLE);
                mTvNoAudioClips.setText(R.string.msg_no_coll_audio_added);
            }
        }
        else {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.GONE);
        }
    }

    public static Fragment newInstance() {
        return new CollectionAudioFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be ScrCollection; any other activity throws
        // ClassCastException here.
        hostActivity = (ScrCollection) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_collection_audio, container, false);

        setupViews();
        // Registered here and removed in onDestroyView, matching the view's lifetime.
        registerMediaEvents();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any unsaved or running recording and stops playback as the fragment goes away.
        resetRecordingState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters both channels so events no longer reach views that are gone.
        unregisterMediaEvents();
        unregisterPlaybackEvents();
    }

    /**
     * Set before a background reload is started and cleared by ReloadOnUiRunnable once it has run,
     * so swipes and tab visits do not queue overlapping reloads.
     */
    boolean refreshing = false;

    /**
     * Initializes the views.
     */
    void setupViews() {

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlRefreshAudio);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe layout stays disabled during a reload; reloadAudioList re-enables it
                // and ends the spinner.
                refreshLayout.setEnabled(false);
                if (!refreshing) {
                    refreshing = true;
                    reloadAudioAsync(true);
                }
            }
        });

        recordButton = (ImageView) rootView.findViewById(R.id.ivRecordAudio);
        stopButton = (ImageView) rootView.findViewById(R.id.ivStopBtn);
        listView = (ListView) rootView.findViewById(R.id.lvAudio);

        // Fills audioItems synchronously with a refresh before the adapter is built, so the first
        // layout already has rows.
        reloadAudioList(true);
        // The order of viewIds matters: getView reads index 0 as name, 1 timestamp, 2 play button,
        // 3 progress bar, 4 elapsed time and 5 top separator.
        adapter = new AudioListAdapter(getActivity(), audioItems, R.layout.audio_list_item, new String[]{"KEY_DATA"}, new int[]{R.id.tvAudioName,
                R.id.tvAudioTimestamp, R.id.ivPlayBtn, R.id.pbPlayingAudio, R.id.tvAudioTimeElapsed, R.id.vTop});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        //opened from a chat: clicked items are sent, recording and editing are not offered
        if (hostActivity.fromChat) {
        	setRecordButtonVisible(false);
        } else {
        	// Long-press selection and the record button are only wired when not picking for a
        	// chat.
        	listView.setOnItemLongClickListener(this);
        	recordButton.setOnClickListener(this);
        }
        updateEmptyView();
    }

    /**
     * Sets the play path and transitions adapter to playing state for the item
     */
    private class PlayClickListener implements View.OnClickListener {

        /**
         * Row position and clip path captured when the row was bound.
         */
        int position;
        String filePath;

        public PlayClickListener(int position, String filePath, boolean paused) {
            this.position = position;
            this.filePath = filePath;
        }

        @Override
        public void onClick(View view) {
            // The list is disabled in record mode, so row play buttons do nothing while the
            // recording panel is open.
            if (!listView.isEnabled()) return;
            // Tapping a different row makes its clip the current one and resets playing, so
            // togglePlayback starts that clip rather than pausing; tapping the same row toggles
            // between pause and play.
            if (adapter.highlightPosition != position) {
                CollectionAudioFragment.this.filePath = filePath;
                adapter.setHighlightPosition(position);
                playing = false;
            }

            // A missing file is reported and playback is not attempted.
            if (!FileUtils.fileExists(filePath)) {
                UiUtils.showToastMessage(getString(R.string.msg_file_does_not_exist));
            } else {
                adapter.notifyDataSetChanged();
                togglePlayback();
            }
        }
    }

    /**
     * Custom adapter to maintain playing state of item with {@link #highlightPosition}
     */
    private class AudioListAdapter extends SimpleAdapter {

        private Context context;
        private List<? extends Map<String, ?>> items;
        private int layoutRes;
        private String[] keys;
        private int[] viewIds;
        /**
         * Adapter position of the row tied to the current player, or -1 for none; getView and
         * updateProgress show live progress only for this row.
         */
        int highlightPosition = -1;

        public void clearHighlight() {
            highlightPosition = -1;
        }

        public void setHighlightPosition(int position) {
            highlightPosition = position;
        }

        public AudioListAdapter(Context context, List<? extends Map<String, ?>> items, int layoutRes, String keys[], int[] viewIds) {
            super(context, items, layoutRes, keys, viewIds);

            this.context = context;
            this.items = items;
            this.layoutRes = layoutRes;
            this.keys = keys;
            this.viewIds = viewIds;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // The child views are looked up once per inflated row and kept in a ViewHolder, which
            // is reused when the ListView recycles the row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutRes, parent, false);

                viewHolder.titleView = (TextView) convertView.findViewById(viewIds[0]);
                viewHolder.timestampView = (TextView) convertView.findViewById(viewIds[1]);
                viewHolder.durationView = (TextView) convertView.findViewById(viewIds[4]);
                viewHolder.playButton = (ImageView) convertView.findViewById(viewIds[2]);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(viewIds[3]);
                viewHolder.separatorView = convertView.findViewById(viewIds[5]);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // With no items the view is returned without binding.
            if (items.isEmpty()) return convertView;

            // The separator above the first row is hidden.
            viewHolder.separatorView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            AudioCollectionItem item = (AudioCollectionItem) items.get(position).get(keys[0]);
            viewHolder.titleView.setText(item.getFileName());
            viewHolder.timestampView.setText(TimeUtils.formatDateOrTime(item.getTimeStamp()));

            // A new listener is set on every bind because recycled rows change position and clip.
            viewHolder.playButton.setOnClickListener(new PlayClickListener(position, item.getFilePath(), playing));

            //if item is being played
            if (position == highlightPosition) {
                viewHolder.playButton.setSelected(playing);

                // Progress is a percentage of the player's duration: at 4,500 ms into an 18,000 ms
                // clip, 4500*100/18000 = 25. A zero duration skips the update so nothing is
                // divided by zero, and a result of 0 leaves the bar and time as they were.
                int totalDuration = MediaPlayerComponent.getInstance().getDuration();
                if (totalDuration != 0) {
                    int currentPosition = MediaPlayerComponent.getInstance().getCurrentPosition();
                    int pos = currentPosition * 100 / totalDuration;

                    if (pos > 0) {
                        viewHolder.progressBar.setProgress(pos);
                        String timing = TimeUtils.formatMinutesSeconds(currentPosition);
                        viewHolder.durationView.setText(timing);
                    }
                }
            }
            //bind default values to view elements
            else {
                // Other rows show no progress and the clip's stored duration instead of the
                // elapsed time.
                viewHolder.playButton.setSelected(false);
                viewHolder.progressBar.setProgress(0);
                viewHolder.durationView.setText(TimeUtils.formatMinutesSeconds(item.getDuration()));
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView titleView;
            private TextView timestampView;
            private TextView durationView;
            private ImageView playButton;
            private ProgressBar progressBar;
            private View separatorView;
        }
    }

    /**
     * Handles playback events and the download of the audio collection.
     */
    @Override
    public int eventNotify(int event, Object data) {

        switch (event) {
            case 3: // media complete
                Logger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_COMPLETE");
                // Playback is over, so the player channel is dropped until the next start.
                removePlaybackListener();

                mediaPlaying = false;
                // In record mode only the preview's play/pause button is reset; in the list,
                // clearing mediaPlaying lets refreshListAdapter remove the highlight and stop
                // polling.
                if (inRecordMode) {
                    playing = false;
                    setPlayPauseSelected(false);
                } else {
                    refreshListAdapter();
                    updateProgress();
                }
                break;

            case 78: // media play paused
                Logger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_PLAY_PAUSED");
                // Polling stops on pause in the list, and the highlighted row keeps its last
                // progress.
                if (!inRecordMode) {
                    stopProgressUpdates();
                }
                break;

            case 5: // media play started
                Logger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_PLAY_STARTED");
                // Player events set mediaPlaying; in record mode they also set playing, which the
                // preview button reads.
                mediaPlaying = true;
                if (inRecordMode) {
                    playing = true;
                } else {
                    startProgressUpdates();
                }
                break;

            case 4: // media error
                Logger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_ERROR");
                removePlaybackListener();
                mediaPlaying = false;

                if (inRecordMode) {
                    setPlayPauseSelected(false);
                }
                else {
                    refreshListAdapter();
                }
                break;

            case 104: // collections downloaded
                Logger.log(Log.INFO, "FrgCollectionAudio", "eventNotify(): DOWNLOADED_COLLECTIONS");
                if ((int) data == 3) {
                    Logger.log(Log.INFO, "FrgCollectionAudio", "eventNotify(): DOWNLOADED_COLLECTIONS: COLLECTION_AUDIOS");
                    // The reload and rebinding run on the UI thread through runOnUiThread.
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadAudioList(true);
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }
                    });
                }
                break;

            // Unhandled events return 3 and handled ones 2.
            default:
                return 3;
        }

        return 2;
    }

    /**
     * Clears the highlight and stops polling only when the player is not running, so rebinding
     * during playback keeps the playing row.
     */
    final void refreshListAdapter() {
        if (!mediaPlaying) {
            stopProgressUpdates();
            adapter.clearHighlight();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the dialog to name a new recording, or to rename the item at the given position.
     */
    private void showSaveDialog(int id) {
        saveDialog = new ResizableDialog(getActivity());

        saveDialog.setContentView(R.layout.dlg_save_audio);

        TextView mTvTitle = (TextView) saveDialog.findViewById(R.id.tvSaveAudio);
        fileNameEditText = (EditText) saveDialog.findViewById(R.id.etAudioName);
        android.widget.Button saveButton = (Button) saveDialog.findViewById(R.id.btnSaveAudio);

        //check if has called from edit menu
        if (id != -1) {
            mTvTitle.setText(getString(R.string.btn_edit_title));
            // For a rename, the row at that adapter position becomes pendingItemMap and its path
            // and duration become the current ones, so the save branch in onClick works on that
            // file.
            pendingItemMap = (HashMap<String, Object>) adapter.getItem(id);
            AudioCollectionItem item = (AudioCollectionItem) pendingItemMap.get("KEY_DATA");
            String fileName = item.getFileName();
            filePath = item.getFilePath();
            recordedDuration = item.getDuration();
            fileNameEditText.setText(fileName);
            fileNameEditText.selectAll();
        } else {
            mTvTitle.setText(getString(R.string.dlg_audio_save_title));
        }
        // The button's tag carries the id so onClick can tell a rename (a position) from a new
        // recording (-1).
        saveButton.setTag(id);
        saveDialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveDialog.showResized();
    }

    /**
     * Registers for player events first, then plays filePath.
     */
    public void startPlayback() {
        registerPlaybackEvents();
        MediaPlayerComponent.getInstance().play(filePath);
    }

    /**
     * Only pauses; the events registration stays in place, and the next toggle calls play again on
     * the same filePath.
     */
    public void stopPlayback() {
    	MediaPlayerComponent.getInstance().pause();
    }

    /**
     * Full stop: unregisters, stops the player and clears both flags so isPlaybackActive becomes
     * false.
     */
    public void stopPlaybackSession() {
        unregisterPlaybackEvents();
        MediaPlayerComponent.getInstance().stop();
        playing = false;
        mediaPlaying = false;
    }

    /**
     * The null check prevents a second polling loop when start events repeat.
     */
    private void startProgressUpdates() {
        if (progressHandler == null) {
            progressHandler = new Handler(Looper.getMainLooper());
            progressHandler.post(progressUpdater);
        }
    }

    /**
     * Removing the callbacks and nulling the handler together end the loop.
     */
    private void stopProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler = null;
        }
    }

    /**
     * playing flips at once on the request, while mediaPlaying follows from the player's events.
     */
    private void togglePlayback() {
        if (playing)  {
            stopPlayback();
            playing = false;
        } else {
            startPlayback();
            playing = true;
        }
    }

    /**
     * Entering or leaving record mode swaps the recording panel and the record button and disables
     * the list while the panel is open.
     */
    private void setRecordingMode(boolean inMode) {

        this.inRecordMode = inMode;
        setRecordingViewVisible(inMode);
        setRecordButtonVisible(!inMode);
        listView.setEnabled(!inMode);
    }

    void setRecordingViewVisible(boolean selected) {
        ImageView ivShadowRecording = (ImageView) rootView.findViewById(R.id.ivShadowRecording);
        // recordingLayout is assigned here, so other code treats a non-null value as proof that
        // the recording panel has been set up.
        recordingLayout = (LinearLayout) rootView.findViewById(R.id.llAudioRecording);
        recordingLayout.setVisibility(selected ? View.VISIBLE : View.GONE);
        ivShadowRecording.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (selected) {
            // A new panel starts with the stop button selected and play/save disabled until a clip
            // exists.
            setStopButtonState(true);
            setPlayControlsEnabled(false);
            stopButton.setOnClickListener(this);
        }
	}

    void setRecordButtonVisible(boolean visible) {
        recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setPlayPauseSelected(boolean selected) {
        ImageView playPause = (ImageView) rootView.findViewById(R.id.ivPlayPauseBtn);
        playPause.setSelected(selected);
    }

    void setPlayControlsEnabled(boolean enable) {
        ImageView playPause = (ImageView) rootView.findViewById(R.id.ivPlayPauseBtn);

        playPause.setEnabled(enable);

        ImageView save = (ImageView) rootView.findViewById(R.id.ivAudioSaveBtn);
        save.setEnabled(enable);

        // Listeners are only attached when enabling; disabled views receive no clicks.
        if (enable) {
            playPause.setOnClickListener(this);
            save.setOnClickListener(this);
        }
    }

    /**
     * Turning the state off also disables the button; callers that leave recording mode re-enable
     * it.
     */
    void setStopButtonState(boolean recording) {

        stopButton.setSelected(recording);

        if (!recording)
            stopButton.setEnabled(false);
    }

    /**
     * Uses the host activity's shared option bar; the edit button starts visible and
     * updateEditDeleteButtons narrows it.
     */
    void showEditMenu() {
        menuOptionsLayout = (LinearLayout)hostActivity.findViewById(R.id.llMenuOption);
        shadowView = hostActivity.findViewById(R.id.ivShadow);

        editButton = (Button) hostActivity.findViewById(R.id.rlOptionEdit);
        editButton.setText(getString(R.string.btn_edit_title));
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        separatorView = hostActivity.findViewById(R.id.ivSeparator);
        separatorView.setVisibility(View.VISIBLE);

        deleteButton = (Button) hostActivity.findViewById(R.id.rlOptionDelete);
        deleteButton.setOnClickListener(this);
	}

    /**
     * Switching modes clears all checks and checkedPositions, and sets multiple choice when on and
     * single choice when off.
     */
    void setSelectionMode(boolean selectMode) {
        selectionMode = selectMode;
        setMenuVisible(selectMode);
        setRecordButtonVisible(!selectMode);
        checkedPositions = null;
        listView.clearChoices();
        listView.setChoiceMode(selectMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
    }

    void setMenuVisible(boolean visible) {
        shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
        menuOptionsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Edit is offered only with exactly one checked row and delete only with at least one: one
     * checked shows both, three checked hides edit, none disables delete.
     */
    void updateEditDeleteButtons() {

        if (checkedCount == 1) {
            editButton.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        }else {
            editButton.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }

        if (checkedCount == 0) {
            deleteButton.setEnabled(false);
        }
        else {
            deleteButton.setEnabled(true);
        }
    }

    /**
     * ReloadRunnable only posts back to the UI thread, so the reload itself runs on the main
     * thread.
     */
    private synchronized void reloadAudioAsync(boolean refresh) {
        new Thread(new ReloadRunnable(this, refresh)
        ).start();
    }

    /**
     * Clears and rebuilds the rows in the controller's order, using refreshAudioCollection when
     * refresh is true and loadAudioCollection otherwise.
     */
    final void reloadAudioList(boolean refresh) {
        audioItems.clear();
        if (refresh)
            CollectionController.getInstance().refreshAudioCollection();
        else
            CollectionController.getInstance().loadAudioCollection();
        for (AudioCollectionItem item : CollectionController.getInstance().getAudioList()) {
            HashMap<String, Object> dMap = new HashMap<String, Object>();
            dMap.put("KEY_DATA", item);
            audioItems.add(dMap);
        }
        if (refresh) {
            // Ends a swipe refresh: the swipe handler disabled the layout, so a layout that is
            // both spinning and disabled marks one in progress.
            if (refreshLayout.isRefreshing() && !refreshLayout.isEnabled()) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen discards unsaved recordings and stops playback.
        resetRecordingState();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    	
    	// Becoming visible makes this fragment the back-press handler and loads the list unless a
    	// reload is already running.
    	if (visible) {
    		
    		hostActivity.setBackPressHandler(CollectionAudioFragment.this);
    		AnalyticsHelper.getInstance().sendEvent( new AnalyticsEvent.Builder("Collections", "ACTION_TAB_SELECTED", getString(R.string.anl_audio_tab_selected)).build() );

    		if (!refreshing) {
                refreshing = true;
                reloadAudioAsync(false);
            }
    	}
    	else {
            
        // Hiding repeats resetRecordingState's cleanup; outside record mode it also ends selection
        // mode and detaches the back-press handler.
        if (inRecordMode && recordingLayout != null) {
            if (recording) {
                discardRecording();
            } else {
    			if (playing) {
    				setPlayPauseSelected(false);
    				stopPlaybackSession();
    			}
    			setRecordingMode(false);
                stopButton.setEnabled(true);

        		FileUtils.deleteFile(filePath);
                filePath = null;

    			UiUtils.showToastMessage(getString(R.string.dlg_msg_audio_recorded_discarded));
    		}
    	}
    	else {
            if (isPlaybackActive()) {
    			stopPlaybackSession();
    			refreshListAdapter();
    		}

    		if (selectionMode) {
    			hostActivity.setBackPressHandler(null);
    			setSelectionMode(false);
    		}
    	}

    	}
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        	case R.id.rlOptionEdit: {
                // Playback is stopped before the dialog opens, since saving renames the file.
                if (isPlaybackActive()) {
        			stopPlaybackSession();
        			refreshListAdapter();
        		}

        		int pos = -1;
        		// Keys of a SparseBooleanArray are in ascending order, so walking backward leaves
        		// pos at the lowest checked position; edit is only shown when exactly one row is
        		// checked.
        		for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                    if (checkedPositions.get(checkedPositions.keyAt(i)))
                        pos = checkedPositions.keyAt(i);
        		}
                showSaveDialog(pos);
        	}
        		break;

        	case R.id.rlOptionDelete: {
                if (isPlaybackActive()) {
        			stopPlaybackSession();
        			refreshListAdapter();
        		}

        		// Positions are walked from highest to lowest so each removal does not shift the
        		// positions still to be removed; the file, the row and the controller entry at the
        		// same index are removed together.
        		for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                    int pos = checkedPositions.keyAt(i);
                    if (checkedPositions.get(pos)) {
                        AudioCollectionItem item = (AudioCollectionItem) audioItems.get(pos).get("KEY_DATA");
                        FileUtils.deleteFile(item.getFilePath());
                        audioItems.remove(pos);
                        CollectionController.getInstance().removeAudio(pos);
        			}
                }

                setSelectionMode(false);
                adapter.notifyDataSetChanged();
                updateEmptyView();
        	}
        		break;

            case R.id.btnCancel:
                // Cancelling leaves the clip unsaved and record mode as it was.
                saveDialog.dismiss();
                break;

            case R.id.btnSaveAudio: {
                //check if file name is empty. If empty then different default file name will be given.
                String fileName = fileNameEditText.getText().toString();

                // An empty or blank name gets a generated media file name.
                if (fileName == null || fileName.trim().isEmpty()) {
                    fileName = StoragePaths.newMediaFileName(StoragePaths.MediaType.AUDIO);
                } else if (fileName.matches(".*[" + Pattern.quote("*\\/\":?|<>") + "].*")) {
                    UiUtils.showToastResourceWithGravity(R.string.msg_alert_for_wrong_file_name_characters, Toast.LENGTH_SHORT, Gravity.CENTER);
                    return;
                }

                // filePath becomes the renamed path; the checks below treat a null result as a
                // failed rename and then add or remove nothing.
                filePath = FileUtils.renameFileKeepExtension(filePath, fileName);

                saveDialog.dismiss();

                final int pos = (int) view.getTag();
                // A rename drops the old row and controller entry, and the item is then added
                // again at the top with the current time, so renamed clips move to the first
                // position.
                if (pos != -1) {
                    if (filePath != null) {
                        audioItems.remove(pos);
                        CollectionController.getInstance().removeAudio(pos);
                    }
                    setSelectionMode(false);
                } else {
                    // A new recording closes the recording panel and re-enables the stop button
                    // that setStopButtonState(false) disabled.
                    setRecordingMode(false);
                    stopButton.setEnabled(true);
                }

                if (filePath != null) {
                    // saved marks the clip as stored so the stop button will not add it a second
                    // time.
                    saved = true;
                    saveRecordedItem();
                    addRecordedItemToList();
                }
                break;
            }

            case R.id.ivAudioSaveBtn:
                // Preview playback is stopped before the clip is named.
                if (playing) {
                    stopPlaybackSession();
                    setPlayPauseSelected(false);
                }

                showSaveDialog(-1);
                break;

            case R.id.ivPlayPauseBtn:
                // Drives the preview player in the recording panel for filePath.
                togglePlayback();
                setPlayPauseSelected(playing);
                break;

            case R.id.ivRecordAudio:
                // Repeated taps while recording are ignored; list playback is stopped first
                // because the list is about to be disabled.
                if (!recording) {
                    if (isPlaybackActive()) {
                        stopPlaybackSession();
                        refreshListAdapter();
                    }

                    setRecordingMode(true);
                    recording = true;
                    startRecordTimer();
                    // Registers for player events so the later preview can report start,
                    // completion and errors.
                    registerPlaybackEvents();
                    ChatController.getInstance().refreshAudioCollection();
                }
                break;

            case R.id.ivStopBtn: {
                // The first press ends the recording: the timer is cancelled, the recorder returns
                // the file path, and the clip waits to be saved.
                if (recording) {
                    recording = false;
                    cancelRecordTimer();
                    filePath = MediaUtils.getInstance().stopAudioRecording();
                    saved = false;
                } else {
                    // A later press stops the preview, auto-saves an unsaved clip under a
                    // generated name and starts a new recording round.
                    if (playing) {
                        stopPlaybackSession();
                        setPlayPauseSelected(false);
                    }
                    if (!saved && filePath != null) {
                        String fileName = StoragePaths.newMediaFileName(StoragePaths.MediaType.AUDIO);
                        filePath = FileUtils.renameFileKeepExtension(filePath, fileName);
                        if (filePath != null) {
                            saveRecordedItem();
                            addRecordedItemToList();
                            saved = true;
                        }
                    }

                    recording = true;
                    startRecordTimer();
                    ChatController.getInstance().refreshAudioCollection();
                }

                // Button states follow the new recording flag: while recording, play and save stay
                // disabled; a stopped clip enables them.
                setStopButtonState(recording);
                setPlayControlsEnabled(!recording);
                break;
            }
            case R.id.btnNegative://discard audio clip
                confirmDialog.dismiss();
                // Deletes the unsaved clip and closes the recording panel.
                FileUtils.deleteFile(filePath);
                filePath = null;
                setRecordingMode(false);
                stopButton.setEnabled(true);
                break;
            case R.id.btnPositive://show audio save dialog
                confirmDialog.dismiss();
                showSaveDialog(-1);
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When picking for a chat, a tap sends the clip: files above ImageUtils.MAX_FILE_SIZE
        // bytes get the too-large dialog, otherwise the activity finishes and the media message
        // goes to the host's session.
        if (hostActivity.fromChat) {
    		AudioCollectionItem item = (AudioCollectionItem) audioItems.get(position).get("KEY_DATA");

            if (new File(item.getFilePath()).length() > ImageUtils.MAX_FILE_SIZE) {
            	hostActivity.showFileTooLargeDialog();
                return;
            }

    		getActivity().finish();

            Session session = ChatConversationManager.getInstance().getSession(hostActivity.sessionId);
            ChatMessageSender.getInstance().sendMediaMessage(hostActivity.sessionId, item.getFilePath(), null,
                    2,
                    ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));
    		
    		EventLogger.notifyEvent(8, 25, null);
    		
    		return;
    	}

        if (selectionMode) {
            // In selection mode the ListView has already toggled the row, so the count and
            // positions are read afterwards to update the buttons.
            checkedCount = listView.getCheckedItemCount();
            updateEditDeleteButtons();
            checkedPositions = listView.getCheckedItemPositions();
        } else {
            // Outside selection mode the check state from single-choice mode is undone, so tapping
            // a row does not leave it highlighted.
            view.setActivated(false);
            listView.setItemChecked(position, false);
        }
    }

    /**
     * Counts the recording time; totalDuration keeps the starting length because CountDownTimer
     * only reports what remains.
     */
    public class RecordTimer extends CountDownTimer {

        long totalDuration;

        public RecordTimer(long timerRecord, long interval) {
            super(timerRecord, interval);
            totalDuration = timerRecord;
        }

        @Override
        public void onFinish() {
            // If recording is still running when time is up, it is stopped as with the stop
            // button, and the clip waits to be saved.
            if (recording) {
                setStopButtonState(false);
                setPlayControlsEnabled(true);

                filePath = MediaUtils.getInstance().stopAudioRecording();
                recording = false;
                saved = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            TextView tvTimeCounter = (TextView) rootView.findViewById(R.id.tvRecordTimer);
            // Elapsed time is the total minus what remains: with 25,000 ms left of 31,000, 6,000
            // ms is shown and stored as recordedDuration.
            int position = (int) (totalDuration - millisUntilFinished);
            String timing = TimeUtils.formatMinutesSeconds(position);
            recordedDuration = totalDuration - millisUntilFinished;
            tvTimeCounter.setText(timing);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press outside selection mode stops playback, opens the edit menu in multiple
        // choice and checks the pressed row; returning true consumes the long press.
        if (!selectionMode) {
            if (isPlaybackActive()) {
    			stopPlaybackSession();
    			refreshListAdapter();
    		}

            showEditMenu();
            setSelectionMode(true);

            checkedPositions = listView.getCheckedItemPositions();
            listView.setItemChecked(position, true);
            view.setActivated(true);
            checkedCount = listView.getCheckedItemCount();

            updateEditDeleteButtons();
        }
        return true;
    }

    /**
     * Updates only the highlighted row, and only if it is on screen; its child index is its
     * adapter position minus the first visible position, so row 7 with row 5 first is child 2.
     */
    public void updateProgress() {
        int startPos = listView.getFirstVisiblePosition();
        int endPos = listView.getLastVisiblePosition();

        if (adapter.highlightPosition >= startPos && adapter.highlightPosition <= endPos) {
            View layout = listView.getChildAt(adapter.highlightPosition - startPos);
            ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.pbPlayingAudio);
            TextView tvTimeCounter = (TextView) layout.findViewById(R.id.tvAudioTimeElapsed);

            int totalDuration = MediaPlayerComponent.getInstance().getDuration();
            if (totalDuration != 0) {
                int position = MediaPlayerComponent.getInstance().getCurrentPosition();
                int pos  = (position * 100) / totalDuration;

                if (pos > 0) {
                    progressBar.setProgress(pos);
                    String timing = TimeUtils.formatMinutesSeconds(position);
                    tvTimeCounter.setText(timing);
                }
            } else {
                // A zero duration fills the bar.
                progressBar.setProgress(100);
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        // Record mode consumes Back: a running recording is discarded outright, while a finished
        // clip stops its preview and asks whether to save or discard.
        if (inRecordMode && recordingLayout != null) {
            if (recording) {
                discardRecording();
            } else if (playing) {
                setPlayPauseSelected(false);
                stopPlaybackSession();
                showDiscardConfirm();
            } else {
                showDiscardConfirm();
            }
            return true;
        }
        else if (selectionMode && menuOptionsLayout != null) {
            setSelectionMode(false);
            listView.requestLayout();
            return true;
        }
        return false;
    }
}

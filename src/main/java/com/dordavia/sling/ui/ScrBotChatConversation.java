/*
 * Runs one bot lesson: it restores or starts the topic's script through BotController, receives
 * each bubble on event channel 16, and shows it after its delay in a list that stacks from the
 * bottom. Each bubble that comes due is marked registered, saved through BotConversationManager
 * unless it came from the database or is custom, and, when fed through, handed back to
 * BotController.processBubble so the script moves on. The latest bot bubble decides the response
 * area (answer buttons, a record view or the text input), and pendingBubble holds that bubble
 * until the user replies. A bubble's index in bubbles is also the position key used for
 * translations and for the audio row that is playing.
 */
package com.dordavia.sling.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotStateManager;
import com.dordavia.sling.controller.TranslationController;
import com.dordavia.sling.database.BotConversationManager;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.translate.APIDictionary;
import com.dordavia.sling.types.ActivityType;
import com.dordavia.sling.types.ItemType;
import com.dordavia.sling.types.RegistrationStatus;
import com.dordavia.sling.types.ShowFrequency;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BotFilePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

/**
 * The bot lesson for one topic (extra EXTRA_TREND). BotController drives the script and posts each
 * bubble on channel 16; this screen shows them, offers the answers, the text input or the audio
 * recording the bubble asks for, and hands every shown bubble back to BotController.processBubble.
 */
public class ScrBotChatConversation extends PermissionActivity implements EventListener,
        BotTextInputFragment.ResponseListener, ScaledViewHolder.ItemClickListener {

    /**
     * The adapter's data. A bubble's index here is the position passed to requestTranslation,
     * compared with BotStateManager's state and read back from
     * BubbleTranslation.getBubblePosition, so the order of entries matters.
     */
    public final ArrayList<BotChatConversation> bubbles = new ArrayList<>();
    final BubbleAdapter adapter = new BubbleAdapter();
    /**
     * Stops the bot's audio before a recording starts, on pause when playback was requested, and
     * on destroy.
     */
    final BotAudioController chatController = new BotAudioController();
    final WordHighlighter highlighter = new WordHighlighter();
    /**
     * The word looked up when the dictionary menu item is picked; it is trimmed before the
     * request.
     */
    String selectedWord;
    boolean hasTapped;
    /**
     * The topic from EXTRA_TREND. onCreate finishes before any other setup when it is absent, so
     * the rest of the screen treats it as non-null.
     */
    Trend trendSource;

    private RecyclerView bubbleList;
    private View loadingView;
    private View textInputContainer;
    private View buttonsContainer;
    private View audioResponseContainer;
    private BotTextInputFragment textInputFragment;
    private ResponseButtonsFragment buttonsFragment;
    private BotAudioResponseFragment audioResponseFragment;
    /**
     * Created on the main thread, so the delayed bubble runnables of addBubble run there;
     * onDestroy removes all of them so no bubble is added after the screen is gone.
     */
    private final Handler handler = new Handler();

    // The bot bubble whose answer, typed text or recording is awaited.
    private BotChatConversation pendingBubble;
    /**
     * The record view built for the pending bubble's recording answer, or null when none was
     * built; onClick ignores record and skip clicks while it is null.
     */
    private ResponseRecordView recordView;
    /**
     * True from startRecording until stopRecording or a pause; onPause uses it to discard a
     * recording still running.
     */
    private boolean recording;
    /**
     * Set through setAudioPlaybackRequested; onPause stops the bot's audio only while it is true,
     * then clears it.
     */
    private boolean audioPlaybackRequested;
    private boolean openHomeOnBack;

    /**
     * fromCatalogue is false where the launching screen closes right after (a launcher shortcut, the
     * live chat home): back from the lesson then opens the catalogue.
     */
    public static void start(Activity activity, Trend trend, boolean fromCatalogue) {
        // The extra is the inverse of fromCatalogue: start(activity, trend, false) stores true, so
        // back opens the catalogue.
        Intent intent = new Intent(activity, ScrBotChatConversation.class);
        intent.putExtra("EXTRA_TREND", trend);
        intent.putExtra("EXTRA_OPEN_HOME_ON_BACK", !fromCatalogue);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null here; the screen finishes and returns before the layout is
        // set.
        trendSource = (Trend) getIntent().getSerializableExtra("EXTRA_TREND");
        if (trendSource == null) {
            finish();
            return;
        }
        openHomeOnBack = getIntent().getBooleanExtra("EXTRA_OPEN_HOME_ON_BACK", false);
        setContentView(R.layout.scr_bot_chat_conversation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(trendSource.getTrendTopic());

        loadingView = findViewById(R.id.pbLoading);
        textInputContainer = findViewById(R.id.flTextInput);
        buttonsContainer = findViewById(R.id.flResponseButtons);
        audioResponseContainer = findViewById(R.id.flAudioResponse);
        bubbleList = findViewById(R.id.rvBubbles);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Keeps the newest bubbles against the bottom edge, as in a chat, even when the list is
        // short.
        layoutManager.setStackFromEnd(true);
        bubbleList.setLayoutManager(layoutManager);
        bubbleList.setAdapter(adapter);

        textInputFragment = new BotTextInputFragment();
        buttonsFragment = new ResponseButtonsFragment();
        audioResponseFragment = new BotAudioResponseFragment();
        // commitNow runs the transaction at once instead of queuing it; showResponseArea still
        // checks for fragment views that do not exist yet.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.flTextInput, textInputFragment)
                .add(R.id.flResponseButtons, buttonsFragment)
                .add(R.id.flAudioResponse, audioResponseFragment)
                .commitNow();
        // Hides the text input and the answer buttons and clears pendingBubble until the first bot
        // bubble arrives.
        showResponseArea(null);

        // Registered before startConversation, so a bubble the controller posts while the script
        // starts still reaches eventNotify.
        EventCenter.getInstance().getChannel(16).register(this, 1000);
        BotStateManager.getInstance().createFolders();
        startConversation();
    }

    /**
     * Restores the saved bubbles of a resumed lesson through FileLoadRunner, or loads the topic's
     * script from its first bubble.
     */
    private void startConversation() {
        // The controller is reset, started for this topic and given its scores, scripts and
        // resumed bubbles before getSessionId is read below, so the saved conversation looked up
        // belongs to the session these calls set up.
        final BotController controller = BotController.getInstance();
        controller.resetSession();
        controller.startBot(trendSource, trendSource.getCatalogueId(), this);
        controller.checkDeletedScriptFiles(trendSource.getBotFileName());
        controller.loadScores();
        controller.loadDownloadedScripts(trendSource);
        controller.resumeBubbles(trendSource);
        // Stays visible until addBubble shows a due bubble, event 138 reports an error or a
        // restored last bubble is taken up.
        loadingView.setVisibility(View.VISIBLE);

        // Read on the main thread into a final local so the background runnable uses the id as it
        // was at this point.
        final long sessionId = controller.getSessionId();
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The database is read off the main thread. A non-empty result is rebuilt by
                // FileLoadRunner, whose run is called directly on this background thread; an empty
                // or null result instead posts loadScript to the main thread.
                ArrayList<BotChatConversation> saved = BotConversationManager.getInstance().getConversations(sessionId);
                if (saved != null && !saved.isEmpty()) {
                    new FileLoadRunner(ScrBotChatConversation.this, saved).run();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadScript();
                        }
                    });
                }
            }
        });
    }

    private void loadScript() {
        // A lesson the controller reports as resumed from an existing session skips the started
        // notification.
        if (!BotController.getInstance().isResumedFromExisting()) {
            BotController.getInstance().notifyBotStarted();
        }
        String script = trendSource.getBotFileName();
        // The topic's bot file name is passed as both arguments.
        BotController.getInstance().loadScriptFile(script, script);
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The saved conversation could not be restored, so the lesson starts again from the script.
     */
    public void handleLoadError() {
        // Clearing then refreshing leaves onBubblesRefreshed nothing to take up, so loadScript
        // begins the lesson again from the first bubble of the script.
        bubbles.clear();
        adapter.refresh();
        loadScript();
    }

    public void scrollToBottom() {
        // An empty list is skipped, since its last position would be -1.
        if (!bubbles.isEmpty()) {
            bubbleList.scrollToPosition(bubbles.size() - 1);
        }
    }

    public boolean isUrl(String text) {
        // matches() needs the whole text to be a web address: "example.com" matches, while "see
        // example.com" does not.
        return Patterns.WEB_URL.matcher(text).matches();
    }

    public void setAudioPlaybackRequested(boolean requested) {
        audioPlaybackRequested = requested;
    }

    /**
     * Only the false case has a side effect: onPause passes false to drop a recording cut short by
     * leaving the screen.
     */
    public void updateRecordingState(boolean recording) {
        this.recording = recording;
        if (!recording) {
            // Discards a recording that is still running.
            BotStateManager.getInstance().clearPendingFile();
        }
    }

    /**
     * The recorded answer was thrown away: its bubble's record button is offered again.
     */
    public void onRecordingDiscarded() {
        // pendingBubble still holds the bot bubble that asked for the recording, since
        // stopRecording does not clear it, so its answers and record button are built again.
        audioResponseContainer.setVisibility(View.GONE);
        showResponseArea(pendingBubble);
    }

    // ------------------------------------------------------------------ bubbles

    @Override
    public int eventNotify(int eventId, final Object data) {
        // Called by channels 16 and 11; work that touches views is posted with runOnUiThread. Each
        // id handled returns 1, and any other id returns 3.
        switch (eventId) {
            case 263:
            case 264:
            case 265:
                // Ids 263, 264 and 265 carry the same list: the bubble first, then a Boolean
                // telling whether it is fed through to processBubble.
                final List<?> payload = (List<?>) data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addBubble((BotChatConversation) payload.get(0), (Boolean) payload.get(1));
                    }
                });
                return 1;
            case 138:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Event 138 is a script error: the spinner is hidden and a generic message
                        // shown.
                        setLoading(false);
                        UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                    }
                });
                return 1;
            case 188:
            case 189:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // a refusal (189) hands back the pending request, which has no text: the bubble stays untranslated
                        if (eventId == 188) {
                            BubbleTranslation translation = (BubbleTranslation) data;
                            int position = translation.getBubblePosition();
                            // A position no longer in the list, for example after handleLoadError
                            // cleared it, is ignored.
                            if (position < bubbles.size()) {
                                bubbles.get(position).setBubbleTranslation(translation);
                            }
                        }
                        // Refreshed for both ids, so a row bound with the loading state of a
                        // translation is bound again once hasTranslationAt no longer holds.
                        adapter.notifyDataSetChanged();
                    }
                });
                return 1;
            case 162:
                // The rating of the lesson: [question id, stars].
                List<?> rating = (List<?>) data;
                // This case runs on the thread that notified, with no UI work; the two list items
                // must be Integers or the casts fail.
                Bundle params = new Bundle();
                params.putInt("question", (Integer) rating.get(0));
                params.putInt("rating", (Integer) rating.get(1));
                params.putInt("topic_id", trendSource.getTrendId());
                AnalyticsHelper.logEvent(this, "bot_rating", params);
                return 1;
            case 266:
                // Event 266 opens the plan screen with the catalogue source string and the value
                // 2.
                ScrMyPlan.launch(this, getString(R.string.anl_payment_options_from_catalogue), 2);
                return 1;
            case 268:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null next topic ends the lesson; see openNextTopic.
                        openNextTopic((Trend) data);
                    }
                });
                return 1;
            case 311:
                // Event 311 opens the recommended journey and closes this lesson.
                JourneyController.getInstance().openRecommendedJourney(this);
                finish();
                return 1;
            case 54:
            case 55:
                // Unregistered at once so a lookup is handled once; the dictionary menu item
                // registers the screen again for each new lookup.
                EventCenter.getInstance().getChannel(11).unregister(this);
                // Only 54 carries a result; for 55 the null makes showDictionary show the
                // not-available message.
                final APIDictionary found = eventId == 54 ? (APIDictionary) data : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDictionary(found);
                    }
                });
                return 1;
        }
        return 3;
    }

    /**
     * A bot bubble shows after its delay (ms). Hidden bubbles only move the script on.
     */
    private void addBubble(final BotChatConversation bubble, final boolean feedThrough) {
        // A bot bubble clears the response area at once, so the previous bubble cannot be answered
        // during its delay; user bubbles use no delay.
        if (bubble.isOfBot()) {
            showResponseArea(null);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed runnable can fire after the screen has started to finish, and then
                // does nothing.
                if (isFinishing()) {
                    return;
                }
                setLoading(false);
                // A bubble whose visibility is never is left out of the list but is still
                // registered, saved and fed through, so the script goes on past it.
                if (bubble.getVisibility() != ShowFrequency.never) {
                    bubbles.add(bubble);
                    adapter.notifyItemInserted(bubbles.size() - 1);
                    scrollToBottom();
                }
                registerBubble(bubble, feedThrough);
            }
        }, bubble.isOfBot() ? bubble.getDelay() : 0);
    }

    /**
     * Saves a newly shown bubble, offers what it asks of the user and, when fed through, lets
     * BotController go on from it.
     */
    private void registerBubble(BotChatConversation bubble, boolean feedThrough) {
        bubble.setBubbleState(RegistrationStatus.registered);
        // Bubbles loaded from the database and custom bubbles are not saved again; every other
        // registered bubble is, hidden ones included.
        if (!bubble.isLoadedFromDB() && !bubble.isCustomBubble()) {
            BotConversationManager.getInstance().saveConversation(BotController.getInstance().getSessionId(), bubble);
        }
        // Only bot bubbles change the response area; a user bubble leaves it as the answer
        // handlers left it.
        if (bubble.isOfBot()) {
            showResponseArea(bubble);
        }
        // With feedThrough false the bubble is shown and saved but the script does not go on from
        // it here.
        if (feedThrough) {
            BotController.getInstance().processBubble(bubble);
        }
    }

    /**
     * After restoring, the last bubble (left unregistered by LoadedBubblesRunnable) is taken up
     * as if it had just been shown.
     */
    private void onBubblesRefreshed() {
        // An empty list does nothing and leaves the spinner as it is.
        if (!bubbles.isEmpty()) {
            setLoading(false);
            BotChatConversation last = bubbles.get(bubbles.size() - 1);
            // A new last bubble is registered and fed through so the script goes on from it; an
            // older bot bubble only gets its answers offered again, and an older user bubble gets
            // nothing.
            if (last.isNewBubble()) {
                registerBubble(last, true);
            } else if (last.isOfBot()) {
                showResponseArea(last);
            }
        }
    }

    private void openNextTopic(Trend next) {
        if (next == null) {
            finish();
            return;
        }
        // When started for a result, the next topic goes back to the caller in the result extras.
        // Otherwise the next lesson is started here with !openHomeOnBack as fromCatalogue, which
        // start inverts again, so the back behaviour carries over: true gives false, which is
        // stored as true.
        if (getCallingActivity() != null) {
            Intent result = new Intent();
            result.putExtra("trend", next);
            result.putExtra("isBotTrend", next.isBotTrend());
            setResult(RESULT_OK, result);
        } else {
            start(this, next, !openHomeOnBack);
        }
        finish();
    }

    // ------------------------------------------------------------------ responses

    /**
     * Shows the answers, the text input or nothing, as the bubble asks.
     */
    private void showResponseArea(BotChatConversation bubble) {
        // Set even for null, which clears the awaited bubble.
        pendingBubble = bubble;
        boolean input = bubble != null && bubble.getResponseType() == ActivityType.Input;
        // Input and answers are decided separately, so a bubble can show the text input and the
        // buttons together, and one with a null or empty answer list shows no buttons.
        boolean answers = bubble != null && bubble.getAnswers() != null && !bubble.getAnswers().isEmpty();
        textInputContainer.setVisibility(input ? View.VISIBLE : View.GONE);
        buttonsContainer.setVisibility(answers ? View.VISIBLE : View.GONE);
        // resetToButton is only called once the input fragment has a view.
        if (input && textInputFragment.getView() != null) {
            textInputFragment.resetToButton();
        }
        // Before the buttons fragment has its scroll container, the method stops here:
        // pendingBubble is recorded but no buttons are built and recordView keeps its old value.
        if (buttonsFragment.scrollContainer == null) {
            return;
        }
        LinearLayout answersLayout = (LinearLayout) buttonsFragment.scrollContainer.getChildAt(0);
        // The previous bubble's buttons are removed before this bubble's are added.
        answersLayout.removeAllViews();
        recordView = null;
        if (!answers) {
            return;
        }
        for (Answer answer : bubble.getAnswers()) {
            if (answer.getAnswerType() == ItemType.Recording) {
                // With more than one recording answer, recordView ends up holding the last one
                // built.
                recordView = new ResponseRecordView(this, answer);
                answersLayout.addView(recordView);
            } else {
                AnswerButtonView button = new AnswerButtonView(this);
                button.setAnswer(answer);
                button.setOnClickListener(new AnswerClickListener(answer));
                answersLayout.addView(button);
            }
        }
    }

    /**
     * Answers a bot bubble through one of its answer buttons.
     */
    private class AnswerClickListener implements View.OnClickListener {
        private final Answer answer;

        AnswerClickListener(Answer answer) {
            this.answer = answer;
        }

        @Override
        public void onClick(View v) {
            // pendingBubble is copied first because showResponseArea(null) clears it; clearing the
            // area also removes the buttons before the answer is handled.
            BotChatConversation bubble = pendingBubble;
            showResponseArea(null);
            BotController.getInstance().handleAnswer(answer, bubble, true, true);
        }
    }

    @Override
    public void onResponseSubmitted(String response) {
        // Submissions with no awaited bubble or with empty text are ignored.
        if (pendingBubble == null || StringUtils.isEmpty(response)) {
            return;
        }
        BotChatConversation bubble = pendingBubble;
        showResponseArea(null);
        textInputFragment.clearInput();
        textInputFragment.hideKeyboard(bubbleList);
        BotController.getInstance().checkAnswer(bubble, response, true);
    }

    /**
     * Clicks of the record and skip buttons of a ResponseRecordView, whose tag is the answer.
     */
    @Override
    public void onClick(View v) {
        // The super call runs first for every click; only views tagged with an Answer, while a
        // record view exists, go further.
        super.onClick(v);
        if (recordView == null || !(v.getTag() instanceof Answer)) {
            return;
        }
        Answer answer = (Answer) v.getTag();
        if (v.getId() == R.id.btResponseSkip) {
            BotChatConversation bubble = pendingBubble;
            showResponseArea(null);
            BotController.getInstance().handleAnswer(answer, bubble, true, true);
        } else if (v.getId() == R.id.btResponseRecord) {
            // The pending-cache flag makes the record button a toggle: the first click sets it and
            // starts recording, the next clears it and stops.
            if (!BotStateManager.getInstance().isCachePending()) {
                startRecording();
            } else {
                stopRecording(answer);
            }
        }
    }

    private void startRecording() {
        // Without the microphone permission, the permission is requested with code 3 and nothing
        // is recorded on this click.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            return;
        }
        // The bot's audio is stopped and the cache marked pending before the record view starts,
        // so the next record click stops this recording.
        chatController.stopAudio();
        BotStateManager.getInstance().setCachePending(true);
        BotStateManager.getInstance().queueBotAudio();
        recordView.startRecording();
        updateRecordingState(true);
    }

    /**
     * The recording becomes the answer bubble, previewed in BotAudioResponseFragment until sent.
     */
    private void stopRecording(Answer answer) {
        BotStateManager.getInstance().setCachePending(false);
        String path = MediaUtils.getInstance().stopAudioRecording();
        recordView.stopRecording();
        recording = false;
        // An empty path means no file came out: the bubble's answers are offered again.
        if (StringUtils.isEmpty(path)) {
            showResponseArea(pendingBubble);
            return;
        }
        BotChatConversation recorded = new BotChatConversation(answer);
        recorded.setMediaUrl(path);
        buttonsContainer.setVisibility(View.GONE);
        audioResponseContainer.setVisibility(View.VISIBLE);
        if (audioResponseFragment.getView() != null) {
            audioResponseFragment.getView().setVisibility(View.VISIBLE);
        }
        // bubbles.size() is the position the recorded bubble would take as the next row.
        audioResponseFragment.setConversation(recorded, bubbles.size());
    }

    // ------------------------------------------------------------------ bubble taps

    /**
     * A tap on a bot bubble asks for its translation.
     */
    @Override
    public void onItemClick(View view, ScaledViewHolder vh, int id) {
        // getAdapterPosition is -1 while the row is being laid out or removed; that, a position
        // past the list, and a position already awaiting a translation are ignored.
        int position = vh.getAdapterPosition();
        if (position < 0 || position >= bubbles.size() || BotController.getInstance().hasTranslationAt(position)) {
            return;
        }
        BotChatConversation bubble = bubbles.get(position);
        // Only a bot bubble without a translation is sent; the row is then bound again so it can
        // show the loading state.
        if (bubble.getBubbleTranslation() == null && bubble.isOfBot()) {
            BotController.getInstance().requestTranslation(bubble, position);
            adapter.notifyItemChanged(position);
        }
    }

    private void bindWordSelection(TextView textView, String text) {
        final PopupMenu menu = new PopupMenu(this, textView);
        // The menu holds a single dictionary item, added with an empty title.
        menu.getMenu().add(Menu.NONE, R.id.iDictionary, 0, "");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The result comes on channel 11 (event 54 found, 55 not found).
                EventCenter.getInstance().getChannel(11).register(ScrBotChatConversation.this, 1000);
                TranslationController.getInstance().requestTranslation(selectedWord.trim());
                return true;
            }
        });
        // Each bind replaces the view's long-click listener, so it always holds the row's current
        // text.
        textView.setOnLongClickListener(new WordLongClickListener(this, textView, menu, text));
    }

    /**
     * Shows a looked-up word with its translation and meaning; a word not found shows the
     * controller's message.
     */
    private void showDictionary(APIDictionary dictionary) {
        if (isFinishing()) {
            return;
        }
        // The meaning is turned from HTML into styled text, but the string concatenation keeps
        // only its plain text.
        String message = dictionary == null ? TranslationController.notAvailableMessage
                : dictionary.getWordToFind() + " : " + dictionary.getTranslateWord() + "\n\n"
                + Html.fromHtml(StringUtils.isEmpty(dictionary.getWordMeaning()) ? "" : dictionary.getWordMeaning());
        new ConfirmationDialog(this, 0, message, "", true, null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The catalogue is opened before the lesson closes, for launches where no catalogue screen
        // is below it.
        if (openHomeOnBack) {
            ScrCatalogue.launch(this, null);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Audio started from a bubble is stopped when the screen leaves the foreground.
        if (audioPlaybackRequested) {
            chatController.stopAudio();
            audioPlaybackRequested = false;
        }
        if (recording) {
            updateRecordingState(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Channel 11 is unregistered too, since a word lookup may still be pending; then the
        // delayed bubbles are dropped, audio stopped and scores saved.
        EventCenter.getInstance().getChannel(16).unregister(this);
        EventCenter.getInstance().getChannel(11).unregister(this);
        handler.removeCallbacksAndMessages(null);
        chatController.stopAudio();
        BotController.getInstance().saveScores();
        super.onDestroy();
    }

    /**
     * Stops the bot's audio bubble that is playing.
     */
    static class BotAudioController {
        public void stopAudio() {
            if (MediaPlayerComponent.getInstance().isPlaying()) {
                MediaPlayerComponent.getInstance().stop();
            }
            // The state is reset to -1 even when nothing was playing, so no audio row matches it
            // as the one playing.
            BotStateManager.getInstance().setState(-1);
        }
    }

    /**
     * Marks the word the user picked in a bubble's text.
     */
    class WordHighlighter {
        private final WordHandler wordHandler = new WordHandler(ScrBotChatConversation.this);

        public void highlight(TextView textView, String text, int start, int end) {
            // A selection ending past the text is ignored; start is not checked.
            if (end <= text.length()) {
                wordHandler.selectWord(textView, start, end);
            }
        }
    }

    /**
     * One row a bubble, with the view holders of the bot lesson.
     */
    class BubbleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types chosen in getItemViewType; text rows split by whether the bot or the user
         * sent them.
         */
        private static final int BOT_TEXT = 0, USER_TEXT = 1, AUDIO = 2, IMAGE = 3, VIDEO = 4, COMMAND = 5, RATING = 6;

        public void refresh() {
            notifyDataSetChanged();
            // After a restore or a clear, the last bubble is taken up by onBubblesRefreshed.
            onBubblesRefreshed();
        }

        @Override
        public int getItemCount() {
            return bubbles.size();
        }

        @Override
        public int getItemViewType(int position) {
            BotChatConversation bubble = bubbles.get(position);
            // A bubble without a response type counts as None, which falls to a text row.
            ActivityType type = bubble.getResponseType() == null ? ActivityType.None : bubble.getResponseType();
            switch (type) {
                case Audio:
                    return AUDIO;
                case Image:
                case Gif:
                    return IMAGE;
                case Video:
                    return VIDEO;
                case Command:
                    return COMMAND;
                case Rating:
                    return RATING;
                default:
                    return bubble.isOfBot() ? BOT_TEXT : USER_TEXT;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ScrBotChatConversation context = ScrBotChatConversation.this;
            switch (viewType) {
                case AUDIO:
                    return new AudioBotViewHolder(inflater.inflate(R.layout.bot_bubble_audio, parent, false), context, context);
                case IMAGE:
                    return new ImageBotViewHolder(inflater.inflate(R.layout.bot_bubble_image, parent, false), context, context);
                case VIDEO:
                    return new BotVideoViewHolder(inflater.inflate(R.layout.bot_bubble_video, parent, false), context, context);
                case COMMAND:
                    return new CommandViewHolder(inflater.inflate(R.layout.bot_bubble_cmd, parent, false));
                case RATING:
                    return new BotRatingViewHolder(inflater.inflate(R.layout.bot_bubble_rating, parent, false));
                case USER_TEXT:
                    return new BotTextBubble(inflater.inflate(R.layout.bot_bubble_user, parent, false), context, context);
                default:
                    return new ConversationBubbleViewHolder(inflater.inflate(R.layout.bot_bubble_text, parent, false), context, context);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BotChatConversation bubble = bubbles.get(position);
            String text = bubble.getText() == null ? "" : bubble.getText();
            if (bubble.isOfBot()) {
                // Score tokens are replaced before placeholders, and only in bot bubbles.
                text = BotController.getInstance().replacePlaceholders(BotController.getInstance().replaceScoreTokens(text));
            }
            BubbleTranslation translation = bubble.getBubbleTranslation();
            boolean translating = BotController.getInstance().hasTranslationAt(position);

            if (holder instanceof ConversationBubbleViewHolder) {
                ConversationBubbleViewHolder vh = (ConversationBubbleViewHolder) holder;
                vh.messageView.setText(Html.fromHtml(text));
                // The selection menu is built from the text as the view shows it after HTML
                // conversion.
                bindWordSelection(vh.messageView, vh.messageView.getText().toString());
                if (translation != null) {
                    vh.showTranslation(translation);
                } else if (translating) {
                    vh.showTranslationLoading();
                } else {
                    vh.hideTranslation();
                }
            } else if (holder instanceof BotTextBubble) {
                BotTextBubble vh = (BotTextBubble) holder;
                vh.userMessage.setText(Html.fromHtml(text));
                vh.hideTranslation();
                if (bubble.isScoredBubble() && bubble.getScore() > 0) {
                    vh.showPraise();
                } else {
                    vh.hidePraise();
                }
            } else if (holder instanceof AudioBotViewHolder) {
                AudioBotViewHolder vh = (AudioBotViewHolder) holder;
                String url = bubble.getMediaUrl() == null ? "" : bubble.getMediaUrl();
                // A bot bubble's media name is resolved to its downloaded audio file; a user
                // recording already holds its file path.
                vh.setAudioPath(bubble.isOfBot() ? BotFilePaths.audioPath(url) : url);
                vh.audioText.setText(Html.fromHtml(text));
                vh.playButton.setTag(position);
                // The row is bound as playing only when BotStateManager's state equals its
                // position; any other row gets -1.
                vh.bind(bubble, BotStateManager.getInstance().getState() == position ? position : -1);
                if (bubble.isOfBot() && translation != null) {
                    vh.bindTranslation(translation);
                } else {
                    vh.hideTranslation();
                }
            } else if (holder instanceof ImageBotViewHolder) {
                ImageBotViewHolder vh = (ImageBotViewHolder) holder;
                vh.imageText.setText(Html.fromHtml(text));
                vh.loadingText.setVisibility(View.GONE);
                File image = new File(BotFilePaths.imagePath(bubble.getMediaUrl() == null ? "" : bubble.getMediaUrl()));
                // An image not yet on disk shows the placeholder instead.
                if (image.isFile()) {
                    Glide.with(ScrBotChatConversation.this).load(image).into(vh.thumbnailView);
                } else {
                    vh.thumbnailView.setImageResource(R.drawable.catalogue_item_placeholder);
                }
                if (translation != null) {
                    vh.bindTranslation(translation);
                } else {
                    vh.hideTranslation();
                }
            } else if (holder instanceof BotVideoViewHolder) {
                final BotVideoViewHolder vh = (BotVideoViewHolder) holder;
                // A non-blank YouTube id makes the play button open the YouTube video; otherwise
                // it plays the media URL.
                final boolean youtube = StringUtils.isNotBlank(bubble.getYoutubeID());
                vh.videoText.setText(Html.fromHtml(text));
                vh.loadImage(bubble.getThumbnail() == null ? "" : bubble.getThumbnail(), youtube);
                vh.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (youtube) {
                            vh.playYoutubeVideo(bubble.getYoutubeID());
                        } else {
                            vh.playVideo(bubble.getMediaUrl(), bubble.getText());
                        }
                    }
                });
                if (translation != null) {
                    vh.showTranslation(translation);
                } else {
                    vh.hideTranslation();
                }
            } else if (holder instanceof CommandViewHolder) {
                ((CommandViewHolder) holder).commandText.setText(Html.fromHtml(text));
            } else if (holder instanceof BotRatingViewHolder) {
                ((BotRatingViewHolder) holder).sendButton.setTag((int) bubble.getId());
            }
        }
    }
}

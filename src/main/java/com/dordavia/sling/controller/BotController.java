/*
 * Runs one chat-lesson session at a time and keeps all of its state in this singleton. startBot
 * binds a topic, a context and a stored progress record. loadScriptFile then fetches or reuses an
 * encrypted script file, and handleScriptDownloadComplete decodes it, parses it, appends its
 * bubbles to scriptBubbles and posts the first one as an event. The screen passes each shown
 * bubble or reply back through processBubble, handleAnswer and checkAnswer. These score the reply,
 * resolve jumps with findKnownBubble and the resume stack, and post the next bubble. Reaching the
 * end writes progress, reports, analytics events and reminders, and resetSession clears the
 * session between topics.
 */
package com.dordavia.sling.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.database.BotConversationManager;
import com.dordavia.sling.database.BotScriptScoresManager;
import com.dordavia.sling.database.DownloadedBotScriptManager;
import com.dordavia.sling.database.MessageQueueManager;
import com.dordavia.sling.database.TrendRepository;
import com.dordavia.sling.database.UserBotScriptManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.exceptions.EncryptionException;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.BotScript;
import com.dordavia.sling.model.BotScriptScores;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.model.CatalogueContentNotificationData;
import com.dordavia.sling.model.ServerConfiguration;
import com.dordavia.sling.model.SlingCountryConfiguration;
import com.dordavia.sling.model.TranslationPayload;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.TopicStatusRequest;
import com.dordavia.sling.types.ActivityType;
import com.dordavia.sling.types.DownloadState;
import com.dordavia.sling.types.ItemType;
import com.dordavia.sling.types.ShowFrequency;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BotFilePaths;
import com.dordavia.sling.util.EncryptionUtils;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeSpan;
import com.dordavia.sling.util.UiUtils;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Eagerly created and reached through getInstance. Starting another session replaces the trend,
 * the record and the scores held in these fields. The instance listens on event channel 3 for
 * web-service results.
 */
public class BotController implements EventListener {
    private static final BotController instance = new BotController();
    /**
     * Key bytes used both to encrypt downloaded scripts on disk (decryptScriptFile) and to decrypt
     * them when read (decodeScriptContent). Set once by the constructor; stays null if key
     * derivation throws.
     */
    private static byte[] cipherKey;
    /**
     * Set true in addLastHandoffBubbles when the practice option is offered. It is static so
     * isExpertPracticeOn can read it without the instance.
     */
    private static boolean expertPracticeOn = false;
    /**
     * trend is the topic of the running session, set by startBot. lastHandoffTrend is the next
     * incomplete topic found when the end-of-topic handoff bubble is built.
     */
    private Trend trend, lastHandoffTrend;
    /**
     * Catalogue passed to startBot and forwarded to findNextIncompleteTrend when picking the next
     * topic.
     */
    int catalogueId;
    /**
     * Stored progress record for this user and topic. It is null before startBot and after
     * resetSession, and getScriptName and isBotEnded check for that.
     */
    private UserBotScript userBotScript;
    private Context context;
    /**
     * Keeps a track of the bubble just before a jump is initiated. When a backward jump is
     * initiated, it can be used to resume the flow of conversation
     */
    private ArrayList<BotChatConversation> resumeStack;

    /**
     * resumedFromExisting becomes true when startBot finds a stored record for the topic.
     * resumeEnabled is only stored and returned here.
     */
    private boolean resumeEnabled, resumedFromExisting;
    /**
     * Index of the bubble that is shown first once a script file has been loaded
     */
    private int currentBubbleIndex = 0;

    /**
     * Running answer counts and test state. resetSession and loadScores replace the whole object,
     * and saveScores stores it under the session id.
     */
    private BotScriptScores scores = new BotScriptScores();
    /**
     * Names of the script files touched in this session. loadScriptFile adds to it and
     * loadDownloadedScripts replaces it.
     */
    private HashSet<String> filesInUse = new HashSet<>();
    /**
     * Answers keyed by their tag wrapped in angle brackets, such as <level>. recordUserTag and
     * buildPlaceholders fill it; replacePlaceholders and getRecommendedJourneyTag read it.
     */
    private HashMap<String, String> placeholders;

    /**
     * Translation requests still waiting for a reply on request code 9163; eventNotify matches
     * replies to them by bubble id.
     */
    private HashSet<BubbleTranslation> pendingTranslations;
    /**
     * Every bubble parsed from the loaded script files, in load order. findKnownBubble searches it
     * linearly, so a jump resolves only once the file holding its target has been appended.
     */
    private ArrayList<BotChatConversation> scriptBubbles;

    /**
     * The collections are created once here; resetSession clears them in place instead of
     * replacing them, except scores.
     */
    private BotController() {
        placeholders = new HashMap<>();
        resumeStack = new ArrayList<>();
        pendingTranslations = new HashSet<>();
        scriptBubbles = new ArrayList<>();
        try {
            // Derived once for the process. A failure is only logged, so every later encrypt and
            // decrypt call gets a null cipherKey.
            cipherKey = EncryptionUtils.getKeyBytes("<SCRIPT_KEY_PASSPHRASE>");
        } catch (EncryptionException e) {
            Logger.log(Log.ERROR, "BotController", "FATAL ERROR : scriptEnabler failed with " + e.getMessage());
        }
    }
    /**
     * Returns the text before the ?t= marker, e.g. a?t=5 gives a. Blank input gives null.
     */
    public static String stripTimestamp(String text) {
        if (StringUtils.isNotBlank(text)) {
            int i = text.indexOf("?t=");
            return text.substring(0, i);
        }
        return null;
    }

    /**
     * Cuts the text the same way as stripTimestamp; only the result for blank input differs, an
     * empty string instead of null, so callers can concatenate it without a null check.
     */
    public static String stripTimestampOrEmpty(String text) {
        if (StringUtils.isNotBlank(text)) {
            int i = text.indexOf("?t=");
            return text.substring(0, i);
        }
        return "";
    }

    /**
     * Handles a bubble with no answers whose next id is a control code rather than a bubble id.
     * Returns true for -1, -2, -7 and -8 so handleConversation stops there. Any other id returns
     * false and the normal jump lookup follows.
     */
    private boolean handleEndNavigation(BotChatConversation bubble) {
        boolean navigationProcessed = false;
        int nextNavigation = bubble.getNextId();

        switch (nextNavigation) {
            case -1:
                // Continue from the bubble saved before the jump
                BotChatConversation resumeBubble = popResumeBubble();
                // An empty resume stack is only logged; the code still counts as processed, so the
                // conversation stops without a next bubble.
                if (resumeBubble == null) {
                    Logger.log(Log.ERROR, "BotController", "handleEndNavigation: popResumeBubble() returned null");
                } else {
                    // The saved return point is looked up among the loaded bubbles and posted. If
                    // its file is no longer loaded, null is posted in its place.
                    EventLogger.notifyEvent(16, 263, Arrays.asList(findKnownBubble(resumeBubble.getId(),
                            resumeBubble.getFileId(), true), true));
                }
                navigationProcessed = true;
                break;
            case -2:
                // The isBotEnded guard keeps a replayed end bubble from completing the topic
                // twice, since reportBotCompletion sets progress status 3.
                if (!isBotEnded()) {
                    // Assessment bots skip rating and handoff. They record completion, pick a
                    // journey from the stored reason and the score, and offer only the
                    // journey-ready bubble.
                    if (trend.isJourneyAssessmentBot()) {
                        reportBotCompletion();

                        String recommendedCatalogueTag = getRecommendedJourneyTag();
                        if (StringUtils.isNotBlank(recommendedCatalogueTag)) {
                            JourneyController.getInstance().markRecommendedJourneyByName(recommendedCatalogueTag);
                        }
                        Logger.log(Log.DEBUG, "BotController", "Recommended Journey Catalogue " + recommendedCatalogueTag);
                        addJourneyReadyBubble();
                        navigationProcessed = true;
                        break;
                    }
                    // Regular topics record completion, post a command bubble and then a rating
                    // bubble, both with the flag false, and end with the handoff choices.
                    reportBotCompletion();

                    // Command to rate experience
                    EventLogger.notifyEvent(16, 263, Arrays.asList(new BotChatConversation(-2L, getResString(R.string.str_rate_your_experience),
                            ActivityType.Command, true), false));
                    // Rating Bubble
                    EventLogger.notifyEvent(16, 263, Arrays.asList(new BotChatConversation(-1L, getResString(R.string.str_rate_your_experience),
                            ActivityType.Rating, true), false));
                    addLastHandoffBubbles();
                }
                navigationProcessed = true;
                break;
            // -7 is the next id of the session-ended bubble built by buildSessionEndedBubble and
            // addLastHandoffBubbles. It ends the flow with nothing more posted.
            case -7:
                navigationProcessed = true;
                break;
            // -8 is the next id of the view-journey answer built in addJourneyReadyBubble.
            case -8:
                JourneyController.getInstance().markJourneyStarted();
                EventLogger.notifyEvent(16, 311, null);
                navigationProcessed = true;
                break;
        }

        return navigationProcessed;
    }

    /**
     * Posted when the user picks the end-topic answer (-6), with a delay of 2.
     */
    private void sendSessionEndedBubble() {
        EventLogger.notifyEvent(16, 263, Arrays.asList(buildSessionEndedBubble(2), false));
    }

    /**
     * Downloads fileName for the root script rootFileName. The root name is captured so the
     * completion callback can tell whether the same session is still open.
     */
    private void downloadScript(final String fileName, final String rootFileName) {
        BotDownloadController.getInstance().downloadScript(fileName, new BotDownloadController.DownloadListener() {
            @Override public void onComplete() {
                // If the session was reset or another root script is now open, the file is only
                // encrypted on disk for later reuse, and no bubble is posted to the current
                // screen.
                if (userBotScript == null || !getScriptName().equalsIgnoreCase(rootFileName)) {
                    Logger.log(Log.DEBUG, "BotController", "handleFileDownload Bot screen left during download "+fileName+", Root file: " + rootFileName);
                    decryptScriptFile(fileName);
                }
                else {
                    handleScriptDownloadComplete(fileName, true);
                }
            }

            @Override public void onFailed() {
                handleFileDownloadError(fileName);
            }
        });
    }

    /**
     * Shared failure path for downloads and parse errors. It removes any partial file, marks the
     * record ERROR so the next loadScriptFile sees that state, and posts event 138 with no data.
     */
    private void handleFileDownloadError(String fileName) {
        Logger.log(Log.DEBUG, "BotController", "handleFileDownloadError " + fileName);

        // Let's delete the file and notify the error state. In some cases, the file can be successfully downloaded but has not been encrypted yet
        // This can lead to inconsistent behavior in future.
        File faultyFile = new File(BotFilePaths.scriptPath(fileName));
        if (faultyFile.exists()) {
            boolean deleted = faultyFile.delete();
            if (!deleted) {
                Logger.log(Log.ERROR, "BotController", "File was not deleted " + faultyFile.getPath());
            }
        }
        DownloadedBotScriptManager.getInstance().setDownloadState(fileName, DownloadState.ERROR);
        EventLogger.notifyEvent(16, 138, null);
    }

    /**
     * Counterpart of handleEndNavigation for tapped answers. -3, -5 and -6 are the next ids of the
     * next-topic, practice-with-expert and end-topic answers built in addLastHandoffBubbles and
     * buildSessionEndedBubble. Each one first notifies (8, 272). Any other id returns false, so
     * handleAnswer echoes the answer as usual.
     */
    private boolean handleAnswerNavigation(Answer answer) {
        boolean navigationProcessed = false;
        int nextNavigation = answer.getNextId();
        switch (nextNavigation) {
            case -3:
                EventLogger.notifyEvent(8, 272, null);
                // When the subscription has expired, the screen gets event 266 instead of the next
                // topic; a locked live session below uses the same event.
                boolean subscriptionExpired = SubscriptionController.getInstance().isSubscriptionExpired(trend.getCatalogueId(),
                        trend.getCategoryId(), trend.getProductId());
                if (subscriptionExpired) {
                    EventLogger.notifyEvent(16, 266, null);
                } else {
                    handleNextBotSelected();
                }
                navigationProcessed = true;
                break;
            case -5:
                EventLogger.notifyEvent(8, 272, null);
                boolean shouldShowDialog = SubscriptionController.getInstance().isLiveSessionLocked(trend.getCatalogueId(),
                        trend.getCategoryId(), trend.getProductId());
                if (shouldShowDialog) {
                    EventLogger.notifyEvent(16, 266, null);
                } else {
                    openLiveChat();
                }
                navigationProcessed = true;
                break;
            case -6:
                EventLogger.notifyEvent(8, 272, null);
                sendSessionEndedBubble();
                navigationProcessed = true;
                break;
        }
        return navigationProcessed;
    }

    /**
     * Entry bubbles branch into another script file. Before that file loads, the return point is
     * pushed on resumeStack: this bubble's next id in its own file. It is also stored on the
     * record as id-fileId, e.g. 12-lesson_a, so a later -1 code or a resumed session can come back
     * here. A bubble flagged for both branch kinds runs both blocks.
     */
    private void handleEntryPoints(BotChatConversation bubble) {
        String bubbleId;
        if (bubble.isEntryPointForNewBot()) {
            bubbleId = String.valueOf(bubble.getNextId()).concat("-").concat(bubble.getFileId());
            resumeStack.add(new BotChatConversation(bubble.getNextId(), bubble.getFileId()));
            UserBotScriptManager.getInstance().appendResumableBubbles(userBotScript, bubbleId);
            // The new file's first posted bubble is the list element at currentBubbleIndex, so a
            // plain branch starts from index 0.
            currentBubbleIndex = 0;
            loadScriptFile(bubble.getNextFileName(), getScriptName());
        }

        if (bubble.isEntryPointForNewTest()) {
            bubbleId = String.valueOf(bubble.getNextId()).concat("-").concat(bubble.getFileId());
            resumeStack.add(new BotChatConversation(bubble.getNextId(), bubble.getFileId()));
            UserBotScriptManager.getInstance().appendResumableBubbles(userBotScript, bubbleId);

            // A general test that is already running keeps its counters. Only a fresh test sets
            // the question count, and switches on range-based scoring if the bubble carries a
            // score-range map.
            if (!scores.isGeneralTestOn()) {
                scores.setTestOngoing(true);
                scores.setQuestionsCount(bubble.getQuestionsCount());
                if (bubble.getScoreBasedNextBubblesId() != null) {
                    scores.setIsTestSpecificScoring(true);
                    scores.setScoreBasedNextBubblesId(bubble.getScoreBasedNextBubblesId());
                }
            }

            // Used as an index into the new file's bubble list, not as a bubble id.
            // handleScriptDownloadComplete reads it and then resets it to 0.
            currentBubbleIndex = bubble.getTestStartBubbleId();
            // Stores the test flags before the file load starts, so they are in storage even if
            // the load never completes.
            BotController.getInstance().saveScores();
            loadScriptFile(bubble.getNextFileName(), getScriptName());
        }
    }

    /**
     * Launches the Bot Screen with the onboarding topic
     */
    public static void launchOnboardingBot(Context context) {
        // Builds a topic from fixed values that the screen reads from the EXTRA_TREND extra.
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen.
        Trend onboardingTrend = new Trend(-1, -1, -1, -1, -1L, "How Lingo works", 0, 1, "bot_learner_onboarding", 0, 0);
        Intent intent = new Intent(context, ScrBotChatConversation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_TREND", onboardingTrend);
        context.startActivity(intent);
    }

    /**
     * Posts a starting-next-topic command bubble, then event 268 carrying the next unlocked,
     * incomplete topic after the current one, or null if there is none.
     */
    private void handleNextBotSelected() {
        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("BotChatConversation",
                "ACTION_BOT_NEXT_BOT_SELECTED", context.getString(R.string.anl_bot_next_bot)).build());
        // Notify Answered
        EventLogger.notifyEvent(16, 263, Arrays.asList(nextTopicBubble(), false));
        // Load Next Bot
        EventLogger.notifyEvent(16, 268, findResumeTrend());
    }

    /**
     * Launches the Bot Screen for Assessment
     */
    public static void launchAssessment(Activity activity) {
        // Started for a result with request code 9713, so the calling activity's onActivityResult
        // receives it when the screen finishes.
        Trend assessTrend = new Trend(-2, -1, -1, -1, -1L, "Assessment", 0, 1, "bot_learner_assessment", 0, 0);
        Intent intent = new Intent(activity, ScrBotChatConversation.class);
        intent.putExtra("EXTRA_TREND", assessTrend);
        activity.startActivityForResult(intent, 9713);
    }

    /**
     * Runs the download-error path, so the bad file is removed and marked ERROR, then sends an
     * analytics event that names the file.
     */
    private void handleParseException(String fileName) {
        Logger.log(Log.DEBUG, "BotController", "handleParseException");
        handleFileDownloadError(fileName);
        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("BotChatConversation",
                "ACTION_BOT_DOWNLOAD", "Bot Parse Error :: " + fileName).build());
    }

    /**
     * Turns a script file on disk into bubbles. firstTime is true only right after a fresh
     * download, when the file still holds plain text and must be encrypted in place before
     * decodeScriptContent can decrypt it. A reused file is already encrypted.
     */
    private void handleScriptDownloadComplete(String fileName, boolean firstTime) {
        Logger.log(Log.DEBUG, "BotController", "handleScriptDownloadComplete " + fileName);
        if (firstTime) {
            decryptScriptFile(fileName);
        }
        else {
            Logger.log(Log.INFO, "BotController", "Loading from Existing file " + fileName);
        }

        String jsonData = decodeScriptContent(BotFilePaths.scriptPath(fileName));
        BotScript script = JsonUtils.fromJson(jsonData, BotScript.class);

        // On a parse failure the file is deleted and marked ERROR, and a failure event is logged
        // with the root script name when one is set.
        if (script == null) {
            Logger.log(Log.ERROR, "BotController", "Parsed Object is null of string: " + jsonData);
            handleParseException(fileName);
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put(FirebaseStorylineController.reasonKey, "Parsing Error");
            if (StringUtils.isNotBlank(getScriptName())) {
                eventData.put(FirebaseStorylineController.rootFileKey, getScriptName());
            }
            FirebaseStorylineController.getInstance().logEventWithData(FirebaseStorylineController.botFailedEvent, eventData);
            return;
        }
        try {
            // Recording the file on the user script lets loadDownloadedScripts reload it on the
            // next visit without downloading it again.
            UserBotScriptManager.getInstance().appendFilesDownloaded(userBotScript, fileName);
            ArrayList<BotChatConversation> savedBubbles;
            savedBubbles = new ArrayList<>(Arrays.asList(script.getBubbles(fileName)));

            DownloadedBotScriptManager.getInstance().setReDownloadRequired(fileName, false);
            // Appending before the first bubble is posted lets findKnownBubble resolve jumps
            // inside this file as soon as the screen processes that bubble.
            scriptBubbles.addAll(savedBubbles);

            Logger.log(Log.DEBUG, "BotController", "Adding first bubble after successful download and parsing");

            // Posts the bubble at currentBubbleIndex, e.g. index 4 after a test entry point, then
            // resets the index so the next file starts at its first bubble. An index past the list
            // end throws and lands in the catch below, which only logs.
            EventLogger.notifyEvent(16, 263, Arrays.asList(savedBubbles.get(currentBubbleIndex), true));

            currentBubbleIndex = 0;

            // Only the root script starts the zip download; sub-files loaded through entry points
            // do not.
            if (fileName.equals(getScriptName())) {
                BotDownloadController.getInstance().downloadZip(fileName, null);
            }
        }
        catch (Exception e) {
            Logger.log(Log.ASSERT, "BotController", "File Parsing Error in handleScriptDownloadComplete :" + e.getMessage());
        }
    }

    /**
     * Marks the topic completed with status 3, which isBotEnded checks, stamps the time, stores
     * the record and reports the status. Assessment bots stop there. Other topics run analytics,
     * the payment-dialog reset, the share-dialog flags and reminders on a background handler.
     */
    private void updateBotEnded() {
        Logger.log(Log.INFO, "BotStatus", "updateBotEnded: Bot Script End: " + userBotScript.getTopicId());
        userBotScript.setProgressStatus(3);
        userBotScript.setBotCompletionTimeStamp(System.currentTimeMillis());
        UserBotScriptManager.getInstance().markScriptCompleted(userBotScript);
        sendTopicStatus(userBotScript);

        if (trend.isJourneyAssessmentBot()) {
            // We want to avoid executing the following piece of code
            return;
        }

        BackgroundHandler backgroundHandler = new BackgroundHandler();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                AnalyticsHelper.trackBotsCount(UtterApp.appContext);
                AnalyticsHelper.trackBotsCompleted(UtterApp.appContext);

                // Key Cleared to show Payment dialog
                if (CatalogueController.getInstance().isBotMilestoneReached()) {
                    SettingsManager.getInstance().putBoolean("PAYMENT_DIALOG_DISMISSED", false);
                }

                updateCompletionFlags();
                scheduleTopicReminders(false);
            }
        });

    }

    /**
     * Marks the bot completed and reports its result
     */
    private void reportBotCompletion() {
        // Scores are attached to the record before updateBotEnded stores it and before
        // reportBotResult reads them.
        userBotScript.setBotScriptScores(getBotScores());
        updateBotEnded();
        // Walkthrough bots get no score report.
        if (!trend.isWalkthroughBot()) {
            reportBotResult(userBotScript);
        }

        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put(FirebaseStorylineController.topicKey, trend.getTrendTopic());
        FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.botCompletedEvent, eventData);

        if (trend.isJourneyAssessmentBot()) {
            // We want to avoid executing the following piece of code
            return;
        }

        // Worked example: 3 right and 1 wrong give 4 questions. The percentage from
        // calculatePercentage is formatted with one decimal in Locale.US, so a result of 75
        // becomes 75.0 with a dot in every locale. With no answers, all three values are the
        // string 0.
        int rightCount = BotController.getInstance().getBotScores().getCorrectAnswersCount();
        int wrongCount = BotController.getInstance().getBotScores().getWrongAnswersCount();
        int questionsCount = rightCount + wrongCount;
        boolean isScoreZero = rightCount == 0 && wrongCount == 0;

        String normalisedScore = isScoreZero ? "0" : String.format(Locale.US, "%.1f", ProductTopicReportController.getInstance().calculatePercentage(rightCount, questionsCount));
        String rightAnswers = isScoreZero ? "0" : String.valueOf(rightCount);
        String wrongAnswers = isScoreZero ? "0" : String.valueOf(wrongCount);

        HashMap<String, Object> botEventData = new HashMap<>();
        botEventData.put("normalized_score", normalisedScore);
        botEventData.put("right_count", rightAnswers);
        botEventData.put("wrong_count", wrongAnswers);
        botEventData.put("max_count", String.valueOf(questionsCount));
        GooruEventsController.getInstance().sendBotCompletedEvent(botEventData, trend);
    }

    /**
     * Marks the record started with status 1, stores it and reports the status. For non-assessment
     * topics it also counts the bot, may schedule the first-topic reminder and sends a started
     * event.
     */
    private void updateBotStarted() {
        Logger.log(Log.INFO, "BotStatus", "updateBotStarted: Bot Script start: " + userBotScript.getTopicId());

        userBotScript.setProgressStatus(1);
        userBotScript.setBotStartedTimeStamp(System.currentTimeMillis());
        UserBotScriptManager.getInstance().saveScriptStarted(userBotScript);
        sendTopicStatus(userBotScript);

        if (trend.isJourneyAssessmentBot()) {
            // We want to avoid executing the following piece of code
            return;
        }

        AnalyticsHelper.trackBotsCount(UtterApp.appContext);
        scheduleTopicReminders(true);

        // This local shadows the field. The topic is looked up again by the record's topic id
        // before the started event is sent.
        Trend trend = CatalogueController.getInstance().getTrend(userBotScript.getTopicId());
        GooruEventsController.getInstance().sendBotStartedEvent(trend);
    }

    /**
     * The reminders of the topic just started (first topic only) or completed, chosen by the
     * number of topics the user has completed.
     */
    private void scheduleTopicReminders(boolean started) {
        // Both callers store the record first, so the count is read after that write. On start, a
        // reminder is scheduled only when no topic is completed yet. On completion, the count
        // picks the message in sendCompletionNotification, e.g. 2 completed topics select case 2.
        int completed = UserBotScriptManager.getInstance().countCompletedScripts(UserSessionManager.getInstance().getUserName());
        if (CatalogueController.getInstance().isUtterNotificationsEnabled() && (!started || completed == 0)) {
            sendCompletionNotification(context, trend.getCatalogueId(), trend.getCategoryId(), trend.getProductId(), trend,
                    started ? null : findNextIncompleteTrend(trend, catalogueId), started, completed);
        }
    }

    /**
     * Builds the request from the record and from the current trend's catalogue, category and
     * product ids, so trend must already be set.
     */
    private void sendTopicStatus(UserBotScript userBotScript) {
        final TopicStatusRequest request = new TopicStatusRequest(UserSessionManager.getInstance().getUserName(), userBotScript.getTopicId(),
                userBotScript.getProgressStatus(), userBotScript.getSessionId(), trend.getCatalogueId(), trend.getCategoryId(), trend.getProductId());

        ProductTopicReportController.getInstance().sendTopicStatus(request);
        // notify whether the topic has started (1) or completed
        EventLogger.notifyEvent(3, userBotScript.getProgressStatus() == 1 ? 307 : 308, userBotScript.getTopicId());
    }

    /**
     * Sets the show-share-dialog flag at one threshold per user type: free users at exactly 2
     * completed topics, paid users one topic after a baseline. For a paid user, the first pass
     * stores the current count, say 5, as the baseline; the next completion gives 6 - 5 = 1 and
     * sets the flag.
     */
    private void updateCompletionFlags() {
        boolean showModal = CatalogueController.getInstance().isShareDialogEnabled() && !UserSettings.getInstance().getShowShareDialog();

        if (showModal) {
            boolean isLearner = !SubscriptionController.getInstance().isPaidUser();
            int botCompletedCount = UserBotScriptManager.getInstance().countCompletedScripts(UserSessionManager.getInstance().getUserName());

            if (isLearner) {

                if (botCompletedCount == 2) {
                    UserSettings.getInstance().setShowShareDialog(true);
                }
            } else {
                int postPaymentBotCount = UserSettings.getInstance().getPostPaymentBotCount();

                if (postPaymentBotCount == 0) {
                    UserSettings.getInstance().setPostPaymentBotCount(botCompletedCount);
                } else {
                    int diff = botCompletedCount - postPaymentBotCount;
                    if (diff == 1) {
                        UserSettings.getInstance().setShowShareDialog(true);
                    }
                }

            }
        }
    }

    /**
     * Stores the answer under the bubble's tag so later text containing <tag> can be filled in. A
     * bubble without a tag records nothing.
     */
    private void recordUserTag(BotChatConversation conversation, String answerText) {
        boolean pushTag = !StringUtils.isEmpty(conversation.getTag());
        if (pushTag) {
            getInstance().addPlaceholder(new String[]{conversation.getTag(), answerText});
        }
    }

    /**
     * Sends the analytics event first. It then stops without a message for non-regular topics,
     * shows a toast when offline, and opens live chat only when that feature is enabled, titled
     * with the topic or a fixed fallback.
     */
    private void openLiveChat() {
        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("BotChatConversation",
                "ACTION_BOT_END", context.getString(R.string.anl_bot_end)).build());
        if (!trend.isRegularTopic()) {
            return;
        }
        if (!NetworkUtils.isConnected()) {
            UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            return;
        }
        if (LiveChatController.getInstance().isUtterLiveChatEnabled()) {
            String title = trend.getTrendTopic();
            String trendKey = trend.getBotFileName();

            if (StringUtils.isEmpty(title)) {
                title = "EXPERT CHAT";
            }

            LiveChatController.getInstance().openLiveChat(context, title, trendKey, "Utter live chat from chatbot");
            AnalyticsHelper.trackLiveChatUser(context);
        }
    }

    /**
     * Scores a user bubble. Scores of 999 and above count as correct with weight score - 998, e.g.
     * 999 gives 1 and 1001 gives 3. Positive scores count as correct unchanged, and zero or
     * negative ones as incorrect. A range-based test adds the same normalised value whether or not
     * the bubble is scored. Any running test advances its completed-question count before the
     * scores are saved.
     */
    private void registerScore(BotChatConversation bubble) {
        int bubbleScore = bubble.getScore();

        if (bubble.isScoredBubble()) {
            if (bubbleScore >= 999) {
                BotController.getInstance().getBotScores().registerCorrect(bubbleScore - 998);
            }
            else if (bubbleScore > 0) {
                BotController.getInstance().getBotScores().registerCorrect(bubbleScore);
            }
            else {
                BotController.getInstance().getBotScores().registerIncorrect(bubbleScore);
            }
        }

        if (BotController.getInstance().getBotScores().isSpecificScoreTestOn()) {
            BotController.getInstance().getBotScores().registerTestSpecificScore(bubbleScore >= 999 ? bubbleScore - 998 : bubbleScore);
        }

        if (isTestRunning()) {
            BotController.getInstance().getBotScores().incrementQuestionsCompletedCount();
        }

        saveScores();
    }

    /**
     * True once a test of either kind is running and the score object reports all its questions
     * answered. handleConversation then asks resolveTestBubble for the next bubble.
     */
    private boolean isTestCompleted() {
        return (BotController.getInstance().getBotScores().isGeneralTestOn() ||
                BotController.getInstance().getBotScores().isSpecificScoreTestOn()) &&
                BotController.getInstance().getBotScores().hasCompletedTest();
    }

    /**
     * Offers a single answer whose next id is -8, one of the codes handleEndNavigation acts on.
     */
    private void addJourneyReadyBubble() {
        // Create Bubble with options 1
        BotChatConversation journeyReadyBubble = new BotChatConversation(10000L,
                getResString(R.string.bot_journey_ready_bubble), ActivityType.Tap, true);
        // Answer1
        Answer viewJourneyAnswer = new Answer(journeyReadyBubble.getId(), getResString(R.string.bot_journey_view_bubble),
                ItemType.Text, -8, 0, false, false, false);

        journeyReadyBubble.addAnswer(viewJourneyAnswer);

        journeyReadyBubble.setDelay(1L);

        EventLogger.notifyEvent(16, 263, Arrays.asList(journeyReadyBubble, false));
    }

    public static boolean isExpertPracticeOn() {
        return expertPracticeOn;
    }

    /**
     * Builds the end-of-topic choices. It offers the next incomplete topic (-3) when one exists,
     * and practice with an expert (-5) when all four conditions hold. With no option the bubble
     * becomes a plain session-ended command (-7). With one option an end-topic answer (-6) is
     * added; with two, it is not.
     */
    private void addLastHandoffBubbles() {
        Logger.log(Log.DEBUG, "BotController", "addLastHandoffBubbles");
        BotChatConversation handoffBubble = new BotChatConversation(10000L,
                getResString(R.string.bot_last_handoff_bubble), ActivityType.Tap, true);

        lastHandoffTrend = findNextIncompleteTrend(trend, catalogueId);
        int answersCount = 0;

        if (lastHandoffTrend != null && !StringUtils.isEmpty(lastHandoffTrend.getTrendTopic())) {
            answersCount++;
            // Option1
            Answer nextTopicAnswer = new Answer(handoffBubble.getId(), lastHandoffTrend.getTrendTopic(), ItemType.Text, -3, 0, false, false, false);
            nextTopicAnswer.setVisibility(ShowFrequency.never);
            handoffBubble.addAnswer(nextTopicAnswer);
        }

        boolean practiceEnabled = isExpertEnabledForUser() && trend.isRegularTopic() && trend.isExpertEnabled() && CatalogueController.getInstance().hasUnlockedEnoughBots();
        if (practiceEnabled) {
            expertPracticeOn = true;
            // Option2,
            Answer practiceAnswer = new Answer(handoffBubble.getId(), "Practice with Expert", ItemType.Text, -5, 0,
                    false, false, false);
            practiceAnswer.setVisibility(ShowFrequency.never);
            answersCount++;
            handoffBubble.addAnswer(practiceAnswer);
        }

        if (answersCount == 0) {
            handoffBubble = new BotChatConversation(-7L, context.getString(R.string.bot_cmd_session_ended), -7,
                    ActivityType.Command, true);
        } else if (answersCount < 2) {
            Answer endTopicAnswer = new Answer(-6L, getResString(R.string.lbl_end_this_topic), ItemType.Text, -6, 0, false, false, false);
            endTopicAnswer.setVisibility(ShowFrequency.never);

            handoffBubble.addAnswer(endTopicAnswer);
        }
        handoffBubble.setDelay(2L);

        EventLogger.notifyEvent(16, 263, Arrays.asList(handoffBubble, false));
    }

    /**
     * Decides what follows a shown bubble. Entry bubbles branch to another file. An answerless
     * Input bubble waits for the user's reply, and an answerless bubble with a control next id
     * goes to handleEndNavigation. Otherwise a finished test picks the score-based target, or else
     * the bubble's own next id is looked up.
     */
    private void handleConversation(BotChatConversation bubble) {
        if (bubble.startsNewBranch()) {
            handleEntryPoints(bubble);
            return;
        }
        if (bubble.getAnswers().isEmpty()) {
            // Input bubbles wait for the user's reply
            if (bubble.getResponseType() == ActivityType.Input) {
                return;
            }
            if (handleEndNavigation(bubble)) {
                return;
            }
        }

        BotChatConversation scoreBasedBubble = null;
        if (isTestCompleted()) {
            scoreBasedBubble = resolveTestBubble();
        }
        // Otherwise the next bubble is the hardcoded jump, unless the bubble is a custom text
        if (scoreBasedBubble == null && !bubble.isCustomBubble()) {
            scoreBasedBubble = BotController.getInstance().findKnownBubble(bubble.getNextId(), bubble.getFileId(), true);
        }

        // Bubbles that need user input still resolve a target above, but nothing is posted for
        // them here.
        if (scoreBasedBubble != null && !bubble.requiresUserInput()) {
            EventLogger.notifyEvent(16, 263, Arrays.asList(scoreBasedBubble, true));
        }
    }

    private boolean isTestRunning() {
        return BotController.getInstance().getBotScores().isGeneralTestOn() ||
                BotController.getInstance().getBotScores().isSpecificScoreTestOn();
    }

    private void logBotScores() {
        if (scores == null) {
            Logger.log(Log.DEBUG, "BotController", "mBotScore IS NULL");
            return;
        }
        Logger.log(Log.DEBUG, "BotController", scores.toString());
    }

    /**
     * Reads everything after ?t= as a TimeSpan and returns it in milliseconds, narrowed to int.
     */
    public static int parseTimestamp(String url) {
        int index = url.indexOf("?t=") + 3;

        String duration = url.substring(index);
        TimeSpan timeSpan = TimeSpan.parse(duration);
        return (int) timeSpan.convertTo(TimeUnit.MILLISECONDS).getValue();
    }

    public static void configureDebug(boolean debuggable) {
    }

    public static BotController getInstance() {
        return instance;
    }

    /**
     * Acts only on request code 9163, the translation replies to requestTranslation, and returns 1
     * for it; every other id returns 3. A result whose type is not 0 is ignored but still returns
     * 1.
     */
    @Override
    public int eventNotify(final int eventId, Object data) {

        switch (eventId) {
            case 9163:
                WebServiceResult webServiceResult = (WebServiceResult) data;
                if (webServiceResult.getType() == 0) {
                    switch (webServiceResult.getStatusCode()) {
                        case 200:
                            // On status 200 the reply is matched to its pending request by bubble
                            // id. That entry is removed, given the text, description and font, and
                            // posted as event 188. A reply without text, or without a pending
                            // match, posts nothing.
                            BubbleTranslation translationPayload = JsonUtils.fromJson((String) webServiceResult.getBody(), BubbleTranslation.class);
                            if (translationPayload != null && translationPayload.getTranslatedText() != null) {
                                BubbleTranslation pendingTrans = BotController.getInstance().removeTranslation(translationPayload.getBubbleId());
                                if (pendingTrans != null) {
                                    pendingTrans.setTranslatedText(translationPayload.getTranslatedText());
                                    pendingTrans.setTranslationDescription(translationPayload.getTranslationDescription());
                                    pendingTrans.setFontType(translationPayload.getFontType());

                                    if(StringUtils.isNotBlank(pendingTrans.getFontType())) {
                                        Logger.log(Log.DEBUG, "BotController", "Font type from servers : " + pendingTrans.getFontType());
                                    }else{
                                        Logger.log(Log.DEBUG, "BotController", "Font type from servers : null or empty");
                                    }

                                    EventLogger.notifyEvent(16, 188, pendingTrans);
                                }
                            }
                            break;
                        // A 422 reply still removes its pending entry and posts it with event 189.
                        // An unparseable body posts 189 with null, as does any other status.
                        case 422:
                            BubbleTranslation errorPayload = JsonUtils.fromJson((String) webServiceResult.getBody(), BubbleTranslation.class);
                            EventLogger.notifyEvent(16, 189, errorPayload != null
                                    ? BotController.getInstance().removeTranslation(errorPayload.getBubbleId()) : null);
                            break;
                        default:
                            EventLogger.notifyEvent(16, 189, null);
                            break;
                    }
                }

                return 1;
        }

        return 3;
    }

    /**
     * Pops the return point pushed by the test's entry bubble. For a range-based test the target
     * is the bubble id mapped to the current range score, looked up in that file. For a general
     * test the return point itself is the target. Scores are saved only when a bubble was found.
     */
    private BotChatConversation resolveTestBubble() {
        BotChatConversation scoreBasedBubble = null;
        BotChatConversation bubble = popResumeBubble();
        if (BotController.getInstance().getBotScores().isSpecificScoreTestOn()) {
            int nextBubbleId = findScoreBasedBubbleId(BotController.getInstance().getBotScores().getTestSpecificScore());
            // Range state is cleared right after its score is read, before the bubble lookup.
            BotController.getInstance().getBotScores().resetScoreSpecificParameters();
            scoreBasedBubble = BotController.getInstance().findKnownBubble(nextBubbleId, bubble.getFileId(), true);
        }
        else {
            if (BotController.getInstance().getBotScores().isGeneralTestOn() &&
                    !BotController.getInstance().getBotScores().isSpecificScoreTestOn()) {
                //must be a score based bubble
                scoreBasedBubble = BotController.getInstance().findKnownBubble(bubble.getId(), bubble.getFileId(), true);
                BotController.getInstance().getBotScores().resetTestScores();
            }
        }
        if (scoreBasedBubble != null) {
            BotController.getInstance().saveScores();
        }
        return scoreBasedBubble;
    }

    /**
     * Strings come through the group controller, with the app context, so bubbles use the group's
     * localized resources.
     */
    public static String getResString(int resId) {
        return GroupController.getInstance().getLocalizedString(UtterApp.appContext, resId);
    }

    /**
     * Reads the file and decrypts it with cipherKey. An empty decrypt result makes the raw bytes
     * the text, and any exception gives an empty string. Both byte-to-text conversions use the
     * platform default charset.
     */
    public static String decodeScriptContent(String filePath) {
        try {
            byte[] bytes = FileUtils.readBytes(filePath);
            byte[] desEncryptedBytes = EncryptionUtils.decrypt(cipherKey, bytes);
            String formattedData = desEncryptedBytes.length > 0 ? new String(desEncryptedBytes) : new String(bytes);
            return formattedData;
        }
        catch (Exception e) {
            Logger.log(Log.ERROR, "BotController", "parseJSONData d: " + e.getMessage());
            return "";
        }
    }

    /**
     * Same walk as findNextIncompleteTrend, starting from the current trend. Only topics after the
     * current one are candidates, across chapter boundaries. The first unlocked bot topic without
     * a completed record wins; null when there is none.
     */
    private Trend findResumeTrend() {
        Trend nextLearnBot = null;
        final String userName = SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", "");
        boolean startLookup = false;
        ArrayList<Chapter> chapters = ChapterController.getInstance().getChapters(trend.getProductId());
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            List<Trend> trendList = CatalogueController.getInstance().getTrends(chapter.getChapterId());

            if (trendList != null) {
                for (int j = 0; j < trendList.size(); j++) {
                    Trend candidate = trendList.get(j);
                    if (candidate.getTrendId() == trend.getTrendId()) {
                        startLookup = true;
                    } else if (startLookup && candidate.isBotTrend() && !candidate.isTrendLocked()) {

                        UserBotScript oldScript = UserBotScriptManager.getInstance().findScript(userName, candidate.getBotFileName(), candidate.getTrendId());
                        boolean completed = oldScript != null && (oldScript.getProgressStatus() == 3);

                        if (!completed) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return nextLearnBot;
    }

    /**
     * Uses the fixed id 10001, while the handoff and journey bubbles use 10000. It is shown once,
     * with no delay.
     */
    private BotChatConversation nextTopicBubble() {
        BotChatConversation nextTopicBubble = new BotChatConversation(10001L,
                getResString(R.string.cmd_starting_next_topic), ActivityType.Command, true);

        nextTopicBubble.setVisibility(ShowFrequency.once);
        nextTopicBubble.setDelay(0L);

        return nextTopicBubble;
    }

    /**
     * Maps a score to a bubble id through the stored JSON of inclusive range keys. With {"0-5":
     * 12, "6-10": 20}, a score of 7 gives 20. The first matching key in iteration order wins.
     * Returns -1 when nothing matches, or when parsing or the Double cast throws.
     */
    private int findScoreBasedBubbleId(int score) {
        int nextBubbleID = -1;

        try {
            final JSONObject jsonObject = new JSONObject(BotController.getInstance().getBotScores().getScoreBasedNextBubblesId());
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String nextKey = keys.next();
                String[] rangeArray = nextKey.split("-");

                //parse the range
                int min = Integer.valueOf(rangeArray[0]);
                int max = Integer.valueOf(rangeArray[1]);

                if (min <= score && max >= score) {
                    nextBubbleID = ((Double) jsonObject.get(nextKey)).intValue();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nextBubbleID;
    }

    /**
     * Records the pending translation before posting, so eventNotify can find it by bubble id when
     * the reply arrives under code 9163. The request carries the script name, bubble id, language,
     * text, storage bucket and group id.
     */
    public void requestTranslation(BotChatConversation conversation, int bubblePosition) {
        String language = UserSettings.getInstance().getTranslationLanguageCode();
        final BubbleTranslation translation = new BubbleTranslation(conversation.getId(), language, bubblePosition);
        BotController.getInstance().addTranslation(translation);

        // Translation requests name the root script: the part of the file id before SEPARATOR,
        // plus ".json".
        String botName = StringUtils.substringBefore(conversation.getFileId(), BotScript.SEPARATOR) + ".json";
        TranslationPayload payloadJson = new TranslationPayload(botName, conversation.getId(),
                language, conversation.getText(), S3FileTransferHelper.getInstance().getBucket(),
                GroupController.getInstance().getGroupId());
        String payload = JsonUtils.toJson(payloadJson);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        WebServiceHelper.post(DeviceApi.POST_GET_BOT_TRANSLATION.getUrl(), payload, headers, 9163, false);

    }

    /**
     * Clears all per-session state and registers for events again. Trend, context, catalogueId and
     * resumedFromExisting keep their values.
     */
    public void resetSession() {
        pendingTranslations.clear();
        scores = new BotScriptScores();
        userBotScript = null;
        filesInUse.clear();
        resumeStack.clear();
        scriptBubbles.clear();
        placeholders.clear();
        BotStateManager.getInstance().reset();
        subscribeToEvents();
    }

    public UserBotScript getUserBotScript() {
        return userBotScript;
    }

    /**
     * Without a user script only the log line runs.
     */
    public void saveScores() {
        if (userBotScript != null) {
            BotScriptScoresManager.getInstance().saveScores(userBotScript.getSessionId(), scores);
        }
        logBotScores();
    }

    /**
     * Assessment bots log nothing. The tapped text is trimmed and, once it reaches 100 characters,
     * cut to its first 99; a 150-character text sends 99. Empty text is left out of the event.
     */
    public void logBubbleTapped(Context context, String eventName, String item, String name, int topicId) {
        if (trend.isJourneyAssessmentBot()) {
            // We want to avoid executing the following piece of code
            return;
        }

        Bundle params = new Bundle();
        name = name.trim();

        if (!name.isEmpty()) {
            if (name.length() >= 100) {
                params.putString("bot_bubble_tapped_text", name.substring(0, 99));
            } else {
                params.putString("bot_bubble_tapped_text", name);
            }
        }

        params.putInt("topic_id", topicId);

        String languageCode = UserSettings.getInstance().getTranslationLanguageCode();
        if (StringUtils.isNotBlank(languageCode)) {
          params.putString("translation_language_code", languageCode);
        }

        AnalyticsHelper.logEvent(context, eventName, params);
        FirebaseStorylineController.getInstance().logStorylineEvent(item, null);
    }

    /**
     * A null list leaves the current stack untouched. Otherwise the stack is replaced, and its
     * last element is the next one popped.
     */
    public void setResumableBubbles(ArrayList<BotChatConversation> bubbles) {
        if (bubbles != null) {
            resumeStack.clear();
            resumeStack.addAll(bubbles);
        }
    }

    /**
     * The tag is recorded first, so even navigation answers store their text. Answers whose next
     * id is a control code are consumed by handleAnswerNavigation and never echoed as a bubble.
     */
    public void handleAnswer(Answer answer, BotChatConversation bubble, boolean addAnswer, boolean feedthru) {
        BotChatConversation answerBubble = new BotChatConversation(answer);
        if (bubble != null)
            recordUserTag(bubble, answer.getText());

        if (handleAnswerNavigation(answer)) {
            return;
        }
        // Notify Answered
        if (addAnswer) {
            Logger.log(Log.DEBUG, "BotController", "----- handleAnswer: " + answerBubble.toString());
            EventLogger.notifyEvent(16, 263, Arrays.asList(answerBubble, feedthru));
        }
    }

    public void setChatFontSize(String size) {
        SettingsManager.getInstance().putString("CHAT_BUBBLE_FONT_SIZE", size);
    }

    /**
     * Saves the score report of a completed bot, with the answer counts and the correct percentage.
     */
    public void reportBotResult(UserBotScript userBotScript) {
        BotScriptScores botScores = userBotScript.getBotScriptScores();

        if (botScores == null) {
            return;
        }

        int rightCount = botScores.getCorrectAnswersCount();
        int wrongCount = botScores.getWrongAnswersCount();
        boolean isScoreZero = rightCount == 0 && wrongCount == 0;

        // -1 marks a topic with no scored answers, so it stays distinct from a 0% score.
        float correctPercentage = isScoreZero ? -1.0F
                : ProductTopicReportController.getInstance().calculatePercentage(rightCount, rightCount + wrongCount);
        // The topic is looked up by the record's topic id, not taken from the field. An unknown
        // topic is logged and no report is saved.
        Trend trend = CatalogueController.getInstance().getTrend(userBotScript.getTopicId());

        if (trend == null) {
            Logger.log(Log.ERROR, "BotController", "handleBotReport Trend is null " + userBotScript.getTopicId());
            return;
        }

        int reportType = getReportType(trend);

        UserReports report = new UserReports(UserSessionManager.getInstance().getUserName(), trend.getTrendId(), userBotScript.getSessionId(),
                reportType, rightCount, wrongCount, correctPercentage, System.currentTimeMillis());

        ProductTopicReportController.getInstance().saveReport(report);
    }

    public void setChatSoundEnabled(boolean isEnabled) {
        SettingsManager.getInstance().putBoolean("SHOULD_PLAY_CHAT_SOUND", isEnabled);
    }

    /**
     * Only user bubbles that are new to this screen are scored. Bubbles replayed from the database
     * skip registerScore, so reopening a topic does not count its answers twice.
     */
    public void processBubble(BotChatConversation bubble) {
        if (!bubble.isOfBot() && !bubble.isLoadedFromDB()) {
            registerScore(bubble);
        }

        handleConversation(bubble);
    }

    /**
     * Replaces the set reference itself, so later loadScriptFile calls add to the caller's set.
     */
    public void setFilesInUse(HashSet<String> filesInUse) {
        this.filesInUse = filesInUse;
    }

    /**
     * Checks run in order, so a bot flagged both as a test and as a learn bot reports 0. A non-bot
     * trend gives 2, and a null trend or no matching flag gives -1.
     */
    int getReportType(Trend trend) {
        if (trend == null) return -1;
        if (!trend.isBotTrend()) return 2;
        if (trend.getIsTestBot() == 1) return 0;
        if (trend.getIsLearnBot() == 1) {
            return 1;
        }
        if (trend.getIsSeparator() == 1) return 3;

        return -1;
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    /**
     * If storage says the download completed but the file is gone, the record is reset to
     * NOT_STARTED. The saved conversation of the current user script is also deleted, so the next
     * load downloads the file again.
     */
    public void checkDeletedScriptFiles(String scriptName) {
        String emptyScriptsDirPath = StoragePaths.getAppDir() + File.separator + "bots" + File.separator + "scripts";
        String emptyScriptFileName = new File(emptyScriptsDirPath) + File.separator + scriptName;
        File scriptFile = new File(emptyScriptFileName);
        boolean exists = scriptFile.exists();

        boolean downloadCompleted = DownloadedBotScriptManager.getInstance().getDownloadState(scriptName) ==
                DownloadState.COMPLETED.ordinal();

        if (downloadCompleted && !exists) {
            Logger.log(Log.ERROR, "BotController", "Files were deleted manually");
            DownloadedBotScriptManager.getInstance().setDownloadState(scriptName, DownloadState.NOT_STARTED);
            BotConversationManager.getInstance().deleteScriptConversations(getUserBotScript());

        }
    }

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    /**
     * Linear scan of the pending requests by list position.
     */
    public boolean hasTranslationAt(int bubblePosition) {
        for (BubbleTranslation pendingTrans: pendingTranslations) {
            if (pendingTrans.getBubblePosition() == bubblePosition) {
                return true;
            }
        }
        return false;
    }

    public void notifyBotStarted() {
        updateBotStarted();
    }

    /**
     * Checks a typed reply. One trailing period is dropped first, so cats. matches a correct
     * response Cats. With no accepted lists and no assumed response, any reply passes. Correct
     * responses go to the next id with flag 1 and accepted incorrect ones go to the error bubble
     * with 0, both compared case-insensitively. Only these paths return true.
     */
    public boolean checkAnswer(BotChatConversation conversation, String answerText, boolean fromUser) {
        recordUserTag(conversation, answerText);
        boolean correctAnswer = false;
        ArrayList<String> allowedResponses = conversation.getAcceptedIncorrectResponses();
        ArrayList<String> correctResponses = conversation.getCorrectResponses();
        int wrongAnswerBubbleId = conversation.getNextErrorBubbleId();
        if (Character.toString(answerText.charAt(answerText.length() - 1)).equals(".")) {
            answerText = answerText.substring(0, answerText.length() - 1);
        }

        if ((allowedResponses == null || allowedResponses.isEmpty()) && (correctResponses == null || correctResponses.isEmpty()) &&
                StringUtils.isEmpty(conversation.getAssumedCorrectResponse())) {
            BotChatConversation nextBubble = new BotChatConversation(conversation.getId(),
                    answerText, conversation.getNextId(), conversation.getFileId());
            // all are correct, no variations of answers
            EventLogger.notifyEvent(16, 265, Arrays.asList(nextBubble, true));
            return true;
        } else {
            if (correctResponses != null) {
                for (String correctResponse : correctResponses) {
                    if (answerText.equalsIgnoreCase(correctResponse)) {
                        BotChatConversation nextBubble = new BotChatConversation(conversation.getId(),
                                correctResponse, conversation.getNextId(), conversation.getFileId(), true, 1);
                        EventLogger.notifyEvent(16, 265, Arrays.asList(nextBubble, true));
                        return true;
                    }
                }
            }

            if (allowedResponses != null) {
                for (String acceptedIncorrectResponse : allowedResponses) {
                    if (answerText.equalsIgnoreCase(acceptedIncorrectResponse)) {
                        BotChatConversation nextBubble = new BotChatConversation(conversation.getId(),
                                acceptedIncorrectResponse, wrongAnswerBubbleId, conversation.getFileId(), true, 0);
                        EventLogger.notifyEvent(16, 265, Arrays.asList(nextBubble, true));
                        return true;
                    }
                }
            }
        }
        // No match. The error bubble shows the assumed correct response if the script has one, or
        // else an empty hidden bubble. It is posted only for replies that came from the user, and
        // false is returned either way.
        BotChatConversation nextBubble;
        if (StringUtils.isNotBlank(conversation.getAssumedCorrectResponse())) {
            nextBubble = new BotChatConversation(conversation.getId(),
                    conversation.getAssumedCorrectResponse(), wrongAnswerBubbleId, conversation.getFileId(), true, 0);
        }
        else {
            nextBubble = new BotChatConversation(conversation.getId(),
                    null, wrongAnswerBubbleId, conversation.getFileId(), true, 0);
            nextBubble.setVisibility(ShowFrequency.never);
        }

        if (fromUser) {
            EventLogger.notifyEvent(16, 265, Arrays.asList(nextBubble, true));
        }
        return correctAnswer;
    }

    /**
     * Schedules notifications about the user's progress through the content
     *
     * @param context        context used for the notification texts
     * @param catalogueId    catalog id of the topic
     * @param categoryId     category id of the topic
     * @param productId      product id of the topic
     * @param trend          topic that was completed
     * @param nextTrend      topic next to last completed, used in the notification text when available
     * @param onlyFirstTopic if true, only the first-topic reminder can be scheduled
     * @param messageId      selects which notifications are scheduled
     */
    public void sendCompletionNotification(Context context, int catalogueId, int categoryId,
                                           int productId, Trend trend, Trend nextTrend,
                                           boolean onlyFirstTopic, int messageId) {

        String intentAction = "https://link.chatapp.example/";
        String topic = "topic";
        String product = "product";
        String catalogue_payment = "catalogue_payment";

        String topicLink = intentAction + topic;
        String productLink = intentAction + product;
        String catalogue_payment_link = intentAction + catalogue_payment;

        // On the start path only messageId 0, meaning no topic completed yet, schedules anything,
        // and only when expert chat is enabled.
        if (onlyFirstTopic) {
            CatalogueContentNotificationData notificationData = new CatalogueContentNotificationData(catalogueId, categoryId, productId, trend.getTrendId());
            switch (messageId) {
                case 0:
                    if (isExpertEnabledForUser()) {
                        notificationData.setTitle(context.getString(R.string.title_1st_topic_incomplete));
                        notificationData.setAnalyticTag(context.getString(R.string.anl_1st_topic_incomplete));
                        notificationData.setNotificationAction(topicLink);
                        SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1004);
                    }
                    break;
                default:
                    break;
            }
        } else {
            CatalogueContentNotificationData notificationData;
            String extraData = "";
            String topicName = "";

            //if any nextTrend is available its name will be used for formatting the description string
            if (nextTrend != null) {
                notificationData = new CatalogueContentNotificationData(catalogueId, categoryId, productId, nextTrend.getTrendId());
                // topicName becomes a suffix for the formatted titles. When it is empty, cases 1
                // and 6 link to the product instead of the topic.
                topicName = ": '" + nextTrend.getTrendTopic() + "'";
            } else {
                notificationData = new CatalogueContentNotificationData(catalogueId, categoryId, productId);
            }

            // messageId is the completed-topic count, so counts above 7 schedule nothing. Each
            // case passes 1005 or 1006 as the scheduling code.
            switch (messageId) {

                case 1:
                    notificationData.setTitle(String.format(context.getString(R.string.title_1_topic_complete), topicName));
                    notificationData.setAnalyticTag(context.getString(R.string.anl_1_topic_complete));
                    notificationData.setNotificationAction(StringUtils.isEmpty(topicName) ? productLink : topicLink);
                    SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1005);
                    if (isExpertEnabledForUser()) {
                        if (!LiveChatController.getInstance().isLiveChatEnabled()) {
                            CatalogueContentNotificationData data = new CatalogueContentNotificationData(catalogueId, categoryId, productId, trend.getTrendId());
                            data.setTitle(context.getString(R.string.title_1_topic_complete_not_started_expert_chat));
                            data.setAnalyticTag(context.getString(R.string.anl_1_topic_complete_not_started_expert_chat));
                            data.setNotificationAction(topicLink);
                            SlingTaskHelper.scheduleBotTopicNotification(context, data, 1006);
                        }
                    }
                    break;
                case 2:
                    if (!SubscriptionController.getInstance().isPaidUser()) {
                        notificationData.setTitle(context.getString(R.string.title_2_topic_complete_short));
                        notificationData.setAnalyticTag(context.getString(R.string.anl_2_topic_complete_short));
                        notificationData.setNotificationAction(topicLink);
                        SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1005);
                        if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {
                            notificationData.setTitle(context.getString(R.string.title_2_topic_complete_long));
                            notificationData.setAnalyticTag(context.getString(R.string.anl_2_topic_complete_long));
                            notificationData.setNotificationAction(catalogue_payment_link);
                            SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1006);

                        }
                    }
                    break;
                case 3:
                    notificationData.setTitle(context.getString(R.string.title_3_topic_complete_short));
                    notificationData.setAnalyticTag(context.getString(R.string.anl_3_topic_complete_short));
                    notificationData.setNotificationAction(topicLink);
                    SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1005);
                    notificationData.setTitle(context.getString(R.string.title_3_topic_complete_long));
                    notificationData.setAnalyticTag(context.getString(R.string.anl_3_topic_complete_long));
                    notificationData.setNotificationAction(topicLink);
                    SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1006);
                    break;
                case 4:
                    notificationData.setTitle(context.getString(R.string.title_4_topic_complete_short));
                    notificationData.setAnalyticTag(context.getString(R.string.anl_4_topic_complete_short));
                    notificationData.setNotificationAction(topicLink);
                    SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1005);
                    if (!SubscriptionController.getInstance().isPaidUser()) {
                        CatalogueContentNotificationData data = new CatalogueContentNotificationData(catalogueId, categoryId, productId);
                        // With 10 unlocked topics in the catalogue at message 4, the title shows
                        // 6. Zero or less falls back to extraData.
                        int nTrends = TrendRepository.getInstance().countUnlockedTrendsInCatalogue(catalogueId) - messageId;
                        data.setTitle(String.format(context.getString(R.string.title_4_topic_complete_long), nTrends > 0 ? "" + nTrends : extraData));
                        data.setAnalyticTag(context.getString(R.string.anl_4_topic_complete_long));
                        data.setNotificationAction(productLink);
                        SlingTaskHelper.scheduleBotTopicNotification(context, data, 1006);
                    }
                    break;
                case 5:
                    if (!SubscriptionController.getInstance().isPaidUser()) {
                        notificationData.setTitle(context.getString(R.string.title_5_topic_complete_long));
                        notificationData.setAnalyticTag(context.getString(R.string.anl_5_topic_complete_long));
                        notificationData.setNotificationAction(catalogue_payment_link);
                        SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1006);
                    }
                    // This one is scheduled for every user, paid or not, and links to the home
                    // screen.
                    CatalogueContentNotificationData data = new CatalogueContentNotificationData(catalogueId, categoryId, productId);
                    data.setTitle(context.getString(R.string.title_5_topic_complete_short));
                    data.setAnalyticTag(context.getString(R.string.anl_5_topic_complete_short));
                    data.setNotificationAction("https://link.chatapp.example/home");
                    SlingTaskHelper.scheduleBotTopicNotification(context, data, 1005);


                    break;
                case 6:
                    notificationData.setTitle(String.format(context.getString(R.string.title_6_topic_complete_short), topicName));
                    notificationData.setAnalyticTag(context.getString(R.string.anl_6_topic_complete_short));
                    notificationData.setNotificationAction(StringUtils.isEmpty(topicName) ? productLink : topicLink);
                    SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1005);
                    break;
                case 7:
                    notificationData.setTitle(context.getString(R.string.title_7_topic_complete_short));
                    notificationData.setAnalyticTag(context.getString(R.string.anl_7_topic_complete_short));
                    notificationData.setNotificationAction(topicLink);
                    SlingTaskHelper.scheduleBotTopicNotification(context, notificationData, 1005);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run before any method that reads trend, context or userBotScript. It reuses the stored
     * record for this user, script and topic, or inserts a new one with a fresh unique session id
     * and the current time.
     */
    public void startBot(Trend trend, int catalogueId, Context context) {
        registerEventListener();
        this.context = context;
        this.trend = trend;
        this.catalogueId = catalogueId;

        final String userName = SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", "");

        UserBotScript oldBotScript = UserBotScriptManager.getInstance().findScript(userName, trend.getBotFileName(), trend.getTrendId());
        if (oldBotScript == null) {
            userBotScript = new UserBotScript(userName, trend.getBotFileName(), trend.getTrendId()
                    , StringUtils.generateUniqueId(), System.currentTimeMillis());
            UserBotScriptManager.getInstance().insertScript(userBotScript);
        } else {
            //Existing Bot
            resumedFromExisting = true;
            userBotScript = oldBotScript;
        }
    }

    /**
     * Registers this instance on channel 3 with the argument 1000; subscribeToEvents makes the
     * same call.
     */
    public void registerEventListener() {
        EventCenter
                .getInstance()
                .getChannel(3).register(this, 1000);

    }

    /**
     * Sound stays on until the user turns it off.
     */
    public boolean shouldPlayChatSound() {
        return SettingsManager.getInstance().getBoolean("SHOULD_PLAY_CHAT_SOUND", true);
    }

    public boolean isBotEnded() {
        return (userBotScript != null && userBotScript.getProgressStatus() == 3);
    }

    public boolean isExpertEnabledForUser() {
        return CatalogueController.getInstance().isExpertChatEnabled();
    }

    public boolean isFirstTopicPending() {
        return CatalogueController.getInstance().isMeaningEnabled();
    }

    public boolean isResumedFromExisting() {
        return resumedFromExisting;
    }


    /**
     * Expects {tag, answer}. The key is wrapped in angle brackets to match tokens in bubble text,
     * and a repeated tag overwrites the earlier answer.
     */
    public void addPlaceholder(String[] answerList) {
        placeholders.put("<" + answerList[0] + ">", answerList[1]);
    }

    /**
     * Checks the stored download state of a script file and whether the existing file can be used
     * @param fileName script file name
     * @param shouldReUse true to also take a pending re-download request into account, which is cleared
     * @return true if the downloaded file can be used; otherwise its download record is deleted
     */
    public boolean prepareScript(String fileName, boolean shouldReUse) {

        // Example: with shouldReUse true, a file that exists with a COMPLETED record but a pending
        // re-download flag is not reused. The flag is cleared and the download record deleted, so
        // the caller downloads again. With shouldReUse false the flag is ignored and stays set.
        String emptyScriptsDirPath = StoragePaths.getAppDir() + File.separator + "bots" + File.separator + "scripts";
        String emptyScriptFileName = new File(emptyScriptsDirPath) + File.separator + fileName;
        File scriptFile = new File(emptyScriptFileName);

        boolean downloadCompleted = scriptFile.exists() && DownloadedBotScriptManager.getInstance().getDownloadState(fileName) ==
                DownloadState.COMPLETED.ordinal();
        boolean forceReDownload = DownloadedBotScriptManager.getInstance().isReDownloadRequired(fileName);

        boolean canReUse = downloadCompleted;

        if (shouldReUse) {
            canReUse = downloadCompleted && !forceReDownload;
            if (forceReDownload) {
                DownloadedBotScriptManager.getInstance().setReDownloadRequired(fileName, false);
            }
        }
        if (!canReUse) {
            DownloadedBotScriptManager.getInstance().deleteDownloadedScript(fileName);
        }
        return canReUse;
    }

    public void subscribeToEvents() {
        EventCenter
                .getInstance()
                .getChannel(3).register(this, 1000);
    }

    /**
     * Users with a group language can open any script; for others it depends on the script name
     * check.
     */
    public boolean isScriptAccessible(String scriptName) {
        if (GroupController.getInstance().hasGroupLanguage(UserSessionManager.getInstance().getUserName())) {
            return true;
        }
        return StringUtils.isValidName(scriptName, true);
    }

    /**
     * Encrypts the file in place. It reads the downloaded plain text, joins the lines with no
     * separators, and rewrites the same path with the cipherKey ciphertext. Only encryption
     * failures log a failure event; other errors, such as a missing file, are only logged.
     */
    public void decryptScriptFile(String fileName) {
        String filePath = BotFilePaths.scriptPath(fileName);
        final File fileObj = new File(filePath);
        BufferedReader in;
        try {
            if (fileName.contains("_ENCODING_UNICODE")) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(fileObj), "ENCODING_UNICODE"));
            }
            else {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(fileObj)));
            }

            String strLine;
            String fileString = "";
            while ((strLine = in.readLine()) != null) {
                fileString += strLine;
            }
            in.close();

            // Converting String Bot data and encrypting it and saving it in file.
            byte[] message = fileString.getBytes();
            // The original is deleted before the ciphertext is written, so the write creates a
            // fresh file at the same path.
            boolean deleted = fileObj.delete();

            File file = new File(filePath);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false));
            message = EncryptionUtils.encrypt(cipherKey, message);
            out.write(message);
            out.flush();
            out.close();
        }
        catch (EncryptionException ee) {
            Logger.log(Log.ERROR, "BotController", "e: " + ee.getMessage());
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put(FirebaseStorylineController.reasonKey, "Decryption Error");
            if (StringUtils.isNotBlank(getScriptName())) {
                eventData.put(FirebaseStorylineController.rootFileKey, getScriptName());
            }
            FirebaseStorylineController.getInstance().logEventWithData(FirebaseStorylineController.botFailedEvent, eventData);
        }
        catch (Exception e) {
            Logger.log(Log.ERROR, "BotController", "e: " + e.getMessage());
        }
    }

    public boolean hasExpertOffer() {
        return CatalogueController.getInstance().isTranslationEnabled();
    }

    /**
     * Returns the first loaded bubble with this id and file whose isOfBot flag equals mayBeBot, or
     * null. Bubbles without a file id never match.
     */
    public BotChatConversation findKnownBubble(long id, String botFile, boolean mayBeBot) {

        BotChatConversation foundConversation = null;

        if(scriptBubbles.isEmpty()) {
            return null;
        }

        for (BotChatConversation scriptBubble: scriptBubbles) {
            if (scriptBubble.getFileId() != null && scriptBubble.getId() == id && botFile.equals(scriptBubble.getFileId()) && scriptBubble.isOfBot() == mayBeBot) {
                foundConversation = scriptBubble;
                break;
            }
        }
        return foundConversation;
    }

    /**
     * Rebuilds scriptBubbles from disk for a resumed session: the root file plus every name in the
     * record's comma list. The bubbles are appended, not replaced. Files missing on disk are
     * skipped. A file that fails to decode or parse is skipped with a stack trace, so the
     * remaining files still load.
     */
    public void loadDownloadedScripts(Trend trend) {
        HashSet<String> fileSets = new HashSet<>();
        fileSets.add(trend.getBotFileName());

        UserBotScript userBotScript = getInstance().getUserBotScript();
        String usedFiles = userBotScript != null ? userBotScript.getFilesDownloaded() : null;

        if (usedFiles != null) {
            fileSets.addAll(Arrays.asList(usedFiles.split(",")));
        }
        setFilesInUse(fileSets);

        for (String name : fileSets) {
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            File fileObj = new File(BotFilePaths.scriptPath(name));
            if (fileObj.exists()) {
                try {
                    BotScript script = JsonUtils.fromJson(BotController.decodeScriptContent(fileObj.getPath()), BotScript.class);
                    scriptBubbles.addAll(new ArrayList<>(Arrays.asList(script.getBubbles(name))));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public BotScriptScores getBotScores() {
        return scores;
    }

    /**
     * Rebuilds tag answers from a resumed history by pairing each tagged bubble with the text of
     * the bubble after it. The bounds exclude the last two positions: with 4 bubbles, only indexes
     * 0 and 1 can record a pair.
     */
    public void buildPlaceholders(ArrayList<BotChatConversation> resumableBubbles) {
        for ( int j = 0; j < resumableBubbles.size() - 1; j++) {
            BotChatConversation bubble = resumableBubbles.get(j);
            if (!StringUtils.isEmpty(bubble.getTag())) {
                if (j < resumableBubbles.size() - 2) {
                    BotChatConversation nextBubble = resumableBubbles.get(j + 1);
                    BotController.getInstance().addPlaceholder(new String[]{bubble.getTag(), nextBubble.getText()});
                }
            }
        }
    }

    /**
     * Stored as text; defaults to 15 when unset.
     */
    public float getChatFontSize() {
        return Float.parseFloat(SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", "15"));
    }

    /**
     * Turns the record's comma list of id-file entries, e.g. 12-lesson_a, into loaded bubbles and
     * makes them the resume stack. Entries that no longer resolve show a support toast, log an
     * event and are left out. An empty stored list changes nothing. scriptBubbles must already be
     * loaded.
     */
    public void resumeBubbles(Trend topic) {

        ArrayList<BotChatConversation> resumableBubbles = new ArrayList<>();
        UserBotScript script = getUserBotScript();
        String bubbleIds = script != null ? script.getResumableBubbles() : null;

        if (bubbleIds != null) {
            String[] bubbles = bubbleIds.split(",");

            if (bubbles.length == 1 && StringUtils.isEmpty(bubbles[0])) {
                return;
            }

            for (String lastBubble : bubbles) {
                BotChatConversation conversation = BotController.getInstance().findKnownBubble(Long.valueOf(lastBubble.split("-")[0]), lastBubble.split("-")[1], true);
                if (conversation != null) {
                    resumableBubbles.add(conversation);
                }
                else {
                    UiUtils.showToastResource(R.string.error_error_occured_contact_support, Toast.LENGTH_SHORT);

                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put(FirebaseStorylineController.resumeBubblesKey, bubbleIds);

                    if (topic.getBotFileName() != null) {
                        eventData.put(FirebaseStorylineController.rootFileKey, topic.getBotFileName());
                    }
                    FirebaseStorylineController.getInstance().logEventWithData(FirebaseStorylineController.resumeBubbleNullEvent, eventData);
                }
            }
            setResumableBubbles(resumableBubbles);
        }
    }

    /**
     * Loads assets/fonts/<type>.ttf named by the server's country configuration. Returns null when
     * any level is missing or the type is blank.
     */
    public Typeface loadChatFont(Context context) {
        ServerConfiguration config = CommunicationController.getInstance().getServerConfiguration();
        if (config != null) {
            SlingCountryConfiguration countryConfiguration = config.getSlingCountryConfiguration();
            if (countryConfiguration != null) {
                String fontType = countryConfiguration.getFontType();
                if(StringUtils.isNotBlank(fontType)) {
                    return FontLoader.loadTypeface(context.getAssets(), "fonts/" + fontType + ".ttf");
                }
            }
        }
        return null;
    }

    /**
     * Starts from empty scores and keeps the stored ones for this session when present;
     * userBotScript must be set.
     */
    public void loadScores() {
        scores = new BotScriptScores();
        BotScriptScores scriptScores = BotScriptScoresManager.getInstance().getScores(getSessionId());

        if (scriptScores != null) {
            scores = scriptScores;
        }
    }

    /**
     * Offline calls return before the file is even recorded as in use. The stored state ordinal
     * chooses the action: 0 and 3 download, 1 does nothing, and 2 reuses the file through
     * prepareScript or downloads it again.
     */
    public void loadScriptFile(String scriptFileName, String rootFileName) {
        if (!NetworkUtils.isConnected()) {
            return;
        }
        filesInUse.add(scriptFileName);

        int downloadStateOrdinal = DownloadedBotScriptManager.getInstance().getDownloadState(scriptFileName);
        Logger.log(Log.DEBUG, "BotController", "loading script " + scriptFileName + " for root " +rootFileName + " | stateValue " + downloadStateOrdinal);
        switch (downloadStateOrdinal) {
            case 0:
                downloadScript(scriptFileName, rootFileName);
                break;
            case 1:
                break;

            case 2:
                // use the file on the device if it can be reused
                boolean reuse = prepareScript(scriptFileName, true);
                if (reuse) {
                    handleScriptDownloadComplete(scriptFileName, false);
                }
                else {
                    downloadScript(scriptFileName, rootFileName);
                }
                break;
            case 3:
                downloadScript(scriptFileName, rootFileName);
                break;
        }
    }

    /**
     * Returns one pending entry without removing it; the HashSet's order decides which.
     */
    public BubbleTranslation popTranslation() {
        if (pendingTranslations != null && !pendingTranslations.isEmpty()) {
            return pendingTranslations.iterator().next();
        }
        return null;
    }

    /**
     * Walks the chapters in order and starts searching only after the source topic is met, even
     * across chapters. The first later bot topic that is unlocked and has no completed record
     * (status 3) wins. For topics A, B, C where B is done, source A gives C.
     */
    public Trend findNextIncompleteTrend(Trend source, int catalogueId) {
        final String userName = SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", "");

        boolean startLookup = false;
        ArrayList<Chapter> chapters = ChapterController.getInstance().getChapters(source.getProductId());
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            List<Trend> trendList = CatalogueController.getInstance().getTrends(chapter.getChapterId());

            if (trendList != null) {
                for (int j = 0; j < trendList.size(); j++) {
                    Trend candidate = trendList.get(j);
                    if (candidate.getTrendId() == source.getTrendId()) {
                        startLookup = true;
                    }
                    else if (startLookup && candidate.isBotTrend() && !candidate.isTrendLocked()) {

                        UserBotScript oldScript = UserBotScriptManager.getInstance().findScript(userName, candidate.getBotFileName(), candidate.getTrendId());
                        boolean completed = oldScript != null && (oldScript.getProgressStatus() == 3);

                        if (!completed) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the last element, so nested branches return in last-in, first-out order; null when the
     * stack is empty.
     */
    public BotChatConversation popResumeBubble() {
        BotChatConversation conversation = null;

        if (!resumeStack.isEmpty()) {
            conversation = resumeStack.get(resumeStack.size() - 1);
            resumeStack.remove(resumeStack.size() - 1);
        }

        return conversation;
    }

    /**
     * Returns right after removing, so the loop never continues over the changed set.
     */
    public BubbleTranslation removeTranslation(long bubbleId) {
        for (BubbleTranslation translation: pendingTranslations) {
            if (translation.getBubbleId() == bubbleId) {
                pendingTranslations.remove(translation);
                return translation;
            }
        }
        return null;
    }

    /**
     * Chooses a journey from the answer stored under the reason tag. The third answer splits on
     * the correct-answer count compared with JourneyController.CATALOGUE_TYPE_JOURNEY. Any other
     * answer, or none, gives null.
     */
    public String getRecommendedJourneyTag() {
        String tag = null;
        if (!placeholders.isEmpty()) {
            String place = placeholders.get("<reason>");
            if (StringUtils.isNotBlank(place)) {
                if (place.equalsIgnoreCase("To speak fluently in a job interview.")) {
                    tag = JourneyController.INTERVIEW_PREP_TITLE;
                }
                else if (place.equalsIgnoreCase("To speak confidently at work.")) {
                    tag = JourneyController.BUSINESS_ENGLISH_INTERMEDIATE_TITLE;
                }
                else if (place.equalsIgnoreCase("To improve my overall English Communication")) {
                    boolean engInter = scores.getCorrectAnswersCount() >= JourneyController.CATALOGUE_TYPE_JOURNEY;
                    tag = engInter ? JourneyController.ENGLISH_INTERMEDIATE_TITLE : JourneyController.ENGLISH_FOUNDATION_TITLE;
                }
            }
        }
        Logger.log(Log.DEBUG, "BotController", "getRecommendedJourneyCatalogueTag " + tag);
        return tag;
    }

    public void addTranslation(BubbleTranslation translation) {
        pendingTranslations.add(translation);
    }

    /**
     * Returns an empty string rather than null when no session is open, so callers can call
     * methods on the result without a null check.
     */
    public String getScriptName() {
        return userBotScript != null ? userBotScript.getScriptName() : "";
    }

    /**
     * Deletes the script files linked from branching bubbles along with their download records. It
     * also deletes the media files of audio, image and gif bubbles along with their queued
     * messages. Deletion results are not checked.
     */
    public void deleteMediaFiles(ArrayList<BotChatConversation> conversations) {
        for (BotChatConversation conversation: conversations) {
            if (conversation.isEntryPointForNewTest() || conversation.isEntryPointForNewBot()) {
                new File(BotFilePaths.scriptPath(conversation.getNextFileName())).delete();
                DownloadedBotScriptManager.getInstance().deleteDownloadedScript(conversation.getNextFileName());
            }

            if (conversation.getResponseType() == ActivityType.Audio) {
                new File(BotFilePaths.audioPath(conversation.getMediaUrl())).delete();
                MessageQueueManager.getInstance().deleteByFileName(conversation.getMediaUrl());
            }
            if (conversation.getResponseType() == ActivityType.Image || conversation.getResponseType() == ActivityType.Gif) {
                new File(BotFilePaths.imagePath(conversation.getMediaUrl())).delete();
                MessageQueueManager.getInstance().deleteByFileName(conversation.getMediaUrl());
            }
        }
    }

    /**
     * Saves the scores first, because resetSession replaces them, then deletes the user script
     * record and clears the session. An open session is required.
     */
    public void endSession() {
        BotScriptScoresManager.getInstance().saveScores(userBotScript.getSessionId(), scores);
        UserBotScriptManager.getInstance().deleteScript(BotController.getInstance().getUserBotScript());
        BotController.getInstance().resetSession();
    }

    /**
     * Next id -7 stops the flow in handleEndNavigation. The practice answer (-5) is added under
     * the same four conditions as in addLastHandoffBubbles.
     */
    public BotChatConversation buildSessionEndedBubble(int delay) {
        BotChatConversation cmdSession = new BotChatConversation(-7L,
                getResString(R.string.bot_cmd_session_ended), -7,
                ActivityType.Command, true);
        cmdSession.setVisibility(ShowFrequency.always);

        boolean practiceEnabled = isExpertEnabledForUser() && trend.isRegularTopic() && trend.isExpertEnabled() && CatalogueController.getInstance().hasUnlockedEnoughBots();
        if (practiceEnabled) {
            Answer practiceAnswer = new Answer(-5L, "Practice with Expert", ItemType.Text, -5, 0,
                    false, false, false);
            practiceAnswer.setVisibility(ShowFrequency.never);
            cmdSession.addAnswer(practiceAnswer);
        }
        cmdSession.setDelay(delay);
        return cmdSession;
    }

    /**
     * Example: 3 correct and 2 wrong answers turn <correct>/<total> into 3/5, and <incorrect> into
     * 2.
     */
    public String replaceScoreTokens(String chatBubbleText) {
        int wrongAnswers = BotController.getInstance().getBotScores().getWrongAnswersCount();
        int correctAnswers = BotController.getInstance().getBotScores().getCorrectAnswersCount();
        if (chatBubbleText.contains("<total>")) {
            chatBubbleText = chatBubbleText.replace("<total>", String.valueOf(correctAnswers + wrongAnswers));
        }
        if (chatBubbleText.contains("<correct>")) {
            chatBubbleText = chatBubbleText.replace("<correct>", String.valueOf(correctAnswers));
        }
        if (chatBubbleText.contains("<incorrect>")) {
            chatBubbleText = chatBubbleText.replace("<incorrect>", String.valueOf(wrongAnswers));
        }
        return chatBubbleText;
    }

    /**
     * Requires an open session.
     */
    public long getSessionId() {
        return userBotScript.getSessionId();
    }

    /**
     * This is where some text that has placeholders or tags with it, is converted into text
     * by filling up the tags with the available actual texts. The tags are provided by the script.
     */
    public String replacePlaceholders(String bubbleText) {
        // Each space-separated word is cut down to letters, digits and angle brackets before
        // lookup, so <level>, matches the <level> key. The replace then changes every occurrence
        // in the text. A tag with any other character, such as an underscore, never matches.
        String[] words = bubbleText.split(" ");
        for (String token : words) {
            String strippedToken = token.replaceAll("[^a-zA-Z0-9<>]","");
            if (placeholders.containsKey(strippedToken)) {
                bubbleText = bubbleText.replace(strippedToken, placeholders.get(strippedToken));
            }
        }
        return bubbleText;
    }
}

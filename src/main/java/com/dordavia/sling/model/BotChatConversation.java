/*
 * Models one chat bubble in a bot conversation, either a bot message or a user reply, with its
 * text, media, answer options, scoring data and links to the next bubble. Instances are built by
 * Gson from script JSON through the SerializedName fields, from a database Cursor row, from an
 * Answer the user picked, or directly with ids and text. Most constructors chain to the
 * three-argument one. Every constructor that takes a fileId routes it through setFileId, so
 * scriptName is derived from it. Changing UI state such as registration, playback and download
 * status is kept next to the script data.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.BotStateManager;
import com.dordavia.sling.types.ActivityType;
import com.dordavia.sling.types.DownloadState;
import com.dordavia.sling.types.ItemType;
import com.dordavia.sling.types.RegistrationStatus;
import com.dordavia.sling.types.ShowFrequency;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class BotChatConversation.
 */
public class BotChatConversation {

    @SerializedName("id")
    private long id;
    @SerializedName("timeStamp")
    private long timeStamp;

    @SerializedName("text")
    private String text;

    @SerializedName("answers")
    private ArrayList<Answer> answers = new ArrayList<>();
    @SerializedName("responseType")
    private ActivityType responseType;
    @SerializedName("answerType")
    private ItemType answerType;

    @SerializedName("from")
    private String from = UtterApp.appContext.getResources().getString(R.string.lbl_name_bot);
    @SerializedName("mediaUrl")
    private String mediaUrl;
    @SerializedName("score")
    private int score;
    @SerializedName("optionsCount")
    private int optionsCount;
    /**
     * Set only by the Answer constructor, where it is true for ScoreText answers, and by the
     * scored-reply constructor.
     */
    private boolean isScoredBubble;
    @SerializedName("nextBubbleId")
    private int nextBubbleId;

    @SerializedName("fileId")
    private String fileId;

    @SerializedName("questionsCount")
    private int questionsCount;
    /**
     * Filled from the JSON key filename, from the nextFileName database column, or from an Answer.
     */
    @SerializedName("filename")
    private String nextFileName;
    /**
     * Has no setter; setFileId derives it from the part of fileId before the separator.
     */
    private String scriptName;

    /**
     * Registration state of the Bubble.
     */
    private RegistrationStatus bubbleState = RegistrationStatus.unregistered;
    @SerializedName("isExitPoint")
    private boolean isExitPoint;
    private boolean isEntryPointForNewTest;
    private boolean isEntryPointForNewBot;
    @SerializedName("delay")
    private long delay;

    @SerializedName("nextErrorBubbleId")
    private int nextErrorBubbleId;

    private ShowFrequency visibility = ShowFrequency.always;
    private BotStateManager.PlaybackState audioPlayState;
    private DownloadState audioDownloadState;
    @SerializedName("groupid")
    private int groupid;

    @SerializedName("correctResponses")
    private ArrayList<String> correctResponses;
    @SerializedName("acceptedIncorrectResponses")
    private ArrayList<String> acceptedIncorrectResponses;
    @SerializedName("tag")
    private String tag;
    @SerializedName("thumbnail")
    private String thumbnail;
    @SerializedName("youtubeID")
    private String youtubeID;
    @SerializedName("assumedCorrectResponse")
    private String assumedCorrectResponse;
    private String scoreBasedNextBubblesId;
    private int testStartBubbleId;

    public boolean isCustomBubble() {
        return isCustomBubble;
    }

    /**
     * Set only by the two constructors that take an isCustomBubble argument; all others leave it
     * false.
     */
    private boolean isCustomBubble;

    private boolean isLoadedFromDB;

    private BubbleTranslation bubbleTranslation;

    /**
     * Instantiates a new bot chat conversation.
     *
     * @param id   the id
     * @param text the text
     */
    public BotChatConversation(long id, String text, ActivityType responseType) {
        super();
        this.id = id;
        this.text = text;
        this.responseType = responseType;
    }

    /**
     * answers can hold null after setAnswers(null), so the list is recreated before the add.
     */
    public void addAnswer(Answer answer) {
        if (answers == null)
            answers = new ArrayList<>();
        answers.add(answer);
    }

    public ArrayList<String> getAcceptedIncorrectResponses() {
        return acceptedIncorrectResponses;
    }

    public ItemType getAnswerType() {
        return answerType;
    }

    /**
     * When answers is null this hands back a new empty list that is not stored, so items added to
     * that result are lost; addAnswer keeps them.
     */
    public ArrayList<Answer> getAnswers() {
        if (answers == null)
            return new ArrayList<>();
        return answers;
    }

    public String getAssumedCorrectResponse() {
        return assumedCorrectResponse;
    }

    public BotStateManager.PlaybackState getAudioPlayState() {
        return audioPlayState;
    }

    public RegistrationStatus getBubbleState() {
        return bubbleState;
    }

    public BubbleTranslation getBubbleTranslation() {
        return bubbleTranslation;
    }

    public ArrayList<String> getCorrectResponses() {
        return correctResponses;
    }

    public long getDelay() {
        return delay;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFrom() {
        return from;
    }

    public int getGroupid() {
        return groupid;
    }

    public long getId() {
        return id;
    }

    /**
     * Only id, text, from and score go into the map; id is boxed as Long and score as Integer.
     */
    public HashMap<String, Object> getMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("text", text);
        map.put("from", from);
        map.put("score", score);

        return map;
    }

    /**
     * Backed by the audioDownloadState field, which the Cursor constructor fills from its integer
     * code.
     */
    public DownloadState getMediaDownloadState() {
        return audioDownloadState;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public int getNextErrorBubbleId() {
        return nextErrorBubbleId;
    }

    public String getNextFileName() {
        return nextFileName;
    }

    public int getNextId() {
        return nextBubbleId;
    }

    /**
     * Counts the current answers, so a null or empty list gives 0.
     */
    public int getOptionsCount() {
        if (answers != null)
            return answers.size();
        return 0;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public ActivityType getResponseType() {
        return responseType;
    }

    public int getScore() {
        return score;
    }

    public String getScoreBasedNextBubblesId() {
        return scoreBasedNextBubblesId;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getTag() {
        return tag;
    }

    public int getTestStartBubbleId() {
        return testStartBubbleId;
    }

    public String getText() {
        return text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public ShowFrequency getVisibility() {
        return visibility;
    }

    // Video
    public String getYoutubeID() {
        return youtubeID;
    }

    public boolean isEntryPointForNewBot() {
        return isEntryPointForNewBot;
    }

    public boolean isEntryPointForNewTest() {
        return isEntryPointForNewTest;
    }

    public boolean isExitPoint() {
        return isExitPoint;
    }

    public boolean isLoadedFromDB() {
        return isLoadedFromDB;
    }

    /**
     * A null state, possible after setBubbleState(null), counts as new in the same way as
     * unregistered.
     */
    public boolean isNewBubble() {
        return bubbleState == null || bubbleState == RegistrationStatus.unregistered;
    }

    public boolean isOfBot() {
        // Case-insensitive match on the sender name, so a reply built with from "User" returns
        // false.
        return from.equalsIgnoreCase(UtterApp.appContext.getResources().getString(R.string.lbl_name_bot));
    }

    public boolean isScoredBubble() {
        return isScoredBubble;
    }

    /**
     * True when there is at least one answer option or the response type is Input; an empty answer
     * list with any other type needs no input.
     */
    public boolean requiresUserInput() {
        return (answers != null && !answers.isEmpty()) || responseType == ActivityType.Input;

    }

    public void setAnswers(ArrayList<Answer> answers) {
        this.answers = answers;
    }

    public void setAudioPlayState(BotStateManager.PlaybackState audioPlayState) {
        this.audioPlayState = audioPlayState;
    }

    public void setBubbleState(RegistrationStatus bubbleState) {
        this.bubbleState = bubbleState;
    }

    public void setBubbleTranslation(BubbleTranslation bubbleTranslation) {
        this.bubbleTranslation = bubbleTranslation;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
        // Blank ids leave scriptName as it was. Example: "lesson1##42" splits on
        // BotScript.SEPARATOR into ["lesson1", "42"], giving scriptName "lesson1". An id without
        // the separator yields itself as s[0]. An id of just "##" splits to an empty array, so the
        // length check skips it.
        if (StringUtils.isNotBlank(fileId)) {
            String[] s = fileId.split(BotScript.SEPARATOR);
            if (s.length > 0) {
                this.scriptName = s[0];
            }
        }
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setLoadedFromDB(boolean isLoadedFromDB) {
        this.isLoadedFromDB = isLoadedFromDB;
    }

    public void setMediaDownloadState(DownloadState audioDownloadState) {
        this.audioDownloadState = audioDownloadState;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setOptionsCount(int optionsCount) {
        this.optionsCount = optionsCount;
    }

    public void setResponseType(ActivityType responseType) {
        this.responseType = responseType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setVisibility(ShowFrequency visibility) {
        this.visibility = visibility;
    }

    public boolean startsNewBranch() {
        return isEntryPointForNewTest || isEntryPointForNewBot;
    }

    @Override
    public String toString() {
        return getId() + ". " + getText() + " --> " + getNextId() + " --> registerd " + bubbleState;
    }

    /**
     * itemType becomes answerType, and fileId goes through setFileId so scriptName is filled as
     * well.
     */
    public BotChatConversation(long id, String text, ActivityType responseType, int nextBubbleId, String from,
                               ItemType itemType, String fileId) {
        this(id, text, responseType);
        this.nextBubbleId = nextBubbleId;
        this.from = from;
        answerType = itemType;
        setFileId(fileId);
    }

    public BotChatConversation(Answer answer) {
        // Turns a chosen Answer into a user bubble: a Recording answer gets the Audio response
        // type and every other answer type gets None, and the sender is fixed to "User".
        this(answer.getId(), answer.getText(),
                (answer.getAnswerType() == ItemType.Recording) ? ActivityType.Audio : ActivityType.None,
                answer.getNextId(), "User", answer.getAnswerType(), answer.getFileId());

        // Copies the answer's scoring and branching data so later steps can follow its links to
        // the next test, bot or file.
        score = answer.getScore();
        isEntryPointForNewTest = answer.isEntryPointForNewTest();
        questionsCount = answer.getQuestionsCount();
        nextFileName = answer.getNextFileName();
        isEntryPointForNewBot = answer.isEntryPointForNewBot();
        scoreBasedNextBubblesId = answer.getScoreBasedNextBubblesId();
        testStartBubbleId = answer.getTestStartBubbleId();
        isScoredBubble = answer.getAnswerType() == ItemType.ScoreText;
        visibility = answer.getVisibility();
    }

    public BotChatConversation(long id, String text, int nextBubbleId, String fileId, boolean isScoredBubble,
                               int score) {
        // answerType is always ScoreText here, even when isScoredBubble is false, and the
        // timestamp is the current time.
        this(id, text, ActivityType.None, nextBubbleId, "User", ItemType.ScoreText, fileId);
        this.score = score;
        this.timeStamp = System.currentTimeMillis();
        this.isScoredBubble = isScoredBubble;

    }

    public BotChatConversation(long id, String text, int nextBubbleId, String fileId) {
        // Plain text reply from the user, stamped with the current time.
        this(id, text, ActivityType.None, nextBubbleId, "User", ItemType.Text, fileId);
        this.timeStamp = System.currentTimeMillis();

    }

    public BotChatConversation(long id, String text, ActivityType responseType, boolean isCustomBubble) {
        this(id, text, responseType);
        this.isCustomBubble = isCustomBubble;

    }

    public BotChatConversation(long id, String text, int nextBubbleId, ActivityType responseType,
                               boolean isCustomBubble) {
        this(id, text, responseType);
        this.nextBubbleId = nextBubbleId;
        this.isCustomBubble = isCustomBubble;

    }

    /**
     * Skips the main constructor chain, so text, responseType and nextBubbleId stay null, null and
     * 0; only fileId, scriptName and the field defaults are set.
     */
    public BotChatConversation(long id, String fileId) {
        super();
        this.id = id;
        setFileId(fileId);
    }

    public BotChatConversation(Cursor cursor) {
        // Columns are looked up by name, so the row must contain every column read below. The
        // sender comes from the bubbleFrom column and replaces the resource default.
        this.id = cursor.getLong(cursor.getColumnIndex("id"));
        this.text = cursor.getString(cursor.getColumnIndex("text"));
        this.from = cursor.getString(cursor.getColumnIndex("bubbleFrom"));

        setFileId(cursor.getString(cursor.getColumnIndex("fileId")));
        this.timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));

        // Stored codes map as 0 None, 1 Tap, 2 Image, 3 Audio, 4 Input, 7 Gif and 8 Video; any
        // other code matches no case and leaves responseType null.
        switch (cursor.getInt(cursor.getColumnIndex("responseType"))) {
            case 0:
                this.responseType = ActivityType.None;
                break;
            case 1:
                this.responseType = ActivityType.Tap;
                break;
            case 2:
                this.responseType = ActivityType.Image;
                break;
            case 3:
                this.responseType = ActivityType.Audio;
                break;
            case 4:
                this.responseType = ActivityType.Input;
                break;
            case 7:
                this.responseType = ActivityType.Gif;
                break;
            case 8:
                this.responseType = ActivityType.Video;
                break;
        }

        this.score = cursor.getInt(cursor.getColumnIndex("score"));
        this.mediaUrl = cursor.getString(cursor.getColumnIndex("mediaUrl"));
        this.nextBubbleId = cursor.getInt(cursor.getColumnIndex("nextBubbleId"));
        this.nextFileName = cursor.getString(cursor.getColumnIndex("nextFileName"));

        // Unlike responseType, any unknown answerType code falls back to Text.
        switch (cursor.getInt(cursor.getColumnIndex("answerType"))) {
            case 0:
                this.answerType = ItemType.Text;
                break;
            case 1:
                this.answerType = ItemType.ScoreText;
                break;
            case 2:
                this.answerType = ItemType.Image;
                break;
            case 3:
                this.answerType = ItemType.Audio;
                break;
            case 4:
                this.answerType = ItemType.SpeechRec;
                break;
            case 5:
                this.answerType = ItemType.Recording;
                break;
            default:
                this.answerType = ItemType.Text;
                break;
        }

        // Flags are stored as integers, and only 1 counts as true.
        this.isEntryPointForNewBot = cursor.getInt(cursor.getColumnIndex("isEntryPointForNewBot")) == 1;
        this.isEntryPointForNewTest = cursor.getInt(cursor.getColumnIndex("isEntryPointForNewTest")) == 1;

        // Codes 0 to 3 map to NOT_STARTED, IN_PROGRESS, COMPLETED and ERROR; any other value
        // leaves the state null.
        switch (cursor.getInt(cursor.getColumnIndex("audioDownloadState"))) {
            case 0:
                audioDownloadState = DownloadState.NOT_STARTED;
                break;
            case 1:
                audioDownloadState = DownloadState.IN_PROGRESS;
                break;
            case 2:
                audioDownloadState = DownloadState.COMPLETED;
                break;
            case 3:
                audioDownloadState = DownloadState.ERROR;
                break;
        }

        tag = cursor.getString(cursor.getColumnIndex("tag"));
        thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
        youtubeID = cursor.getString(cursor.getColumnIndex("youtubeID"));

    }

}

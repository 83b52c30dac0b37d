/*
 * Turns one Trend plus progress, score and list-position data into display values for a topic row.
 * Lock state, icon, text colour, lock badge and completion icon are resolved once in the
 * constructor and afterwards only read through getters. The topicListType argument picks between
 * two locking rules: type 0 uses the trend's own lock flag with an optional bypass, and any other
 * type derives locking from progress and sequential unlocking. A null progress status becomes -1,
 * so later integer comparisons never unbox null.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.R;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.util.UiUtils;

public class TopicViewModel {

    /**
     * Only 1 (started) and 3 (completed) affect icons and hasBeenAttempted; -1 and any other value
     * count as not attempted.
     */
    private static final int UNKNOWNTOPICPROGRESSSTATUS = -1;
    private static final int STARTEDTOPICPROGRESSSTATUS = 1;
    private static final int COMPLETEDTOPICPROGRESSSTATUS = 3;

    private boolean isBotTopic;
    private boolean isLive;
    private boolean isLocked;
    private boolean isLearnBot;
    private boolean isSequentiallyUnlocked;
    private boolean isTestBot;
    boolean isFirstTopicInChaptersList;
    boolean isLastTopicInChaptersList;

    private int completionIconResId;
    private int lockedIconResId;
    private int liveTutorsCount;
    private int textColorResId;
    private int topicIconResId;
    private int topicId;

    private Integer progressStatus;

    private String name;

    private UserReports userTopicScore;

    public TopicViewModel(int topicListType, boolean canBypassLocked, Trend trend, int liveTutorsCount, Integer progressStatus, UserReports userTopicScore, boolean isSequentiallyUnlocked, boolean isFirstTopicInChaptersList, boolean isLastTopicInChaptersList) {
        boolean showLockedState;
        // Default icon, kept when the trend is neither a test bot nor a learn bot.
        topicIconResId = R.drawable.topic_bot_unlocked_v;

        this.topicId = trend.getTrendId();
        this.name = trend.getTrendTopic();
        this.isLocked = trend.isTrendLocked();
        this.isBotTopic = trend.isBotTrend();
        // A topic counts as live exactly when it is not a bot trend.
        this.isLive = !trend.isBotTrend();
        this.isTestBot = trend.getIsTestBot() == 1;
        this.isLearnBot = trend.getIsLearnBot() == 1;
        this.liveTutorsCount = liveTutorsCount;
        this.progressStatus = progressStatus == null ? UNKNOWNTOPICPROGRESSSTATUS : progressStatus;
        this.userTopicScore = userTopicScore;
        this.isSequentiallyUnlocked = isSequentiallyUnlocked;
        this.isFirstTopicInChaptersList = isFirstTopicInChaptersList;
        this.isLastTopicInChaptersList = isLastTopicInChaptersList;

        switch (topicListType) {
            case 0:
                // The trend's lock is shown only when the caller cannot bypass it.
                showLockedState = isLocked() && !canBypassLocked;

                if (isTestBot()) {
                    this.topicIconResId = showLockedState ? R.drawable.topic_test_locked_v : R.drawable.topic_test_unlocked_v;
                } else if (isLearnBot()) {
                    this.topicIconResId = showLockedState ? R.drawable.topic_bot_locked_v : R.drawable.topic_bot_unlocked_v;
                }
                this.textColorResId = showLockedState ? R.color.grey_4 : R.color.black;
                // A locked topic that can be bypassed gets the crown badge, and a locked topic
                // that cannot be bypassed gets the lock badge. An unlocked trend gets -1, meaning
                // no badge.
                this.lockedIconResId = isLocked() ? canBypassLocked ? R.drawable.ic_crown_red_v : R.drawable.topic_lock_v : -1;
                break;
            default:
                // Replaces the trend's lock flag: the topic is locked unless it was started,
                // completed or sequentially unlocked. For example, status -1 with
                // isSequentiallyUnlocked false gives locked, while status 1 gives unlocked. This
                // mode never shows a badge.
                this.isLocked = !hasBeenAttempted() && !isSequentiallyUnlocked() ? true : false;
                if (isTestBot()) {
                    this.topicIconResId = isLocked() ? R.drawable.topic_test_locked_v : R.drawable.topic_test_unlocked_v;
                } else if (isLearnBot()) {
                    this.topicIconResId = isLocked() ? R.drawable.topic_bot_locked_v : R.drawable.topic_bot_unlocked_v;
                }
                this.textColorResId = isLocked() ? R.color.grey_4 : R.color.black;
                this.lockedIconResId = -1;
                break;
        }

        // Locked topics get -1, meaning no completion icon. Unlocked topics with a status other
        // than 1 or 3 keep completionIconResId at its default of 0.
        if (isLocked()) {
            this.completionIconResId = -1;
        } else {
            switch (getProgressStatus()) {
                case STARTEDTOPICPROGRESSSTATUS:
                    this.completionIconResId = R.drawable.ic_topic_started_v;
                    break;
                case COMPLETEDTOPICPROGRESSSTATUS:
                    this.completionIconResId = R.drawable.ic_topic_completed_v;
                    break;
            }
        }
    }

    public int getCompletionIconResId() {
        return completionIconResId;
    }

    public int getLiveTutorsCount() {
        return liveTutorsCount;
    }

    public int getLockedIconResId() {
        return lockedIconResId;
    }

    public String getName() {
        return this.name;
    }

    public Integer getProgressStatus() {
        return this.progressStatus;
    }

    public String getTestScore() {
        if (isBotTopic() && userTopicScore != null) {
            // Shows the normalized right count, formatted by UiUtils.formatFloat, as a score out
            // of ten. Non-bot topics and a missing score give null.
            return String.format("Score %s/10", UiUtils.formatFloat(userTopicScore.getRightCountNormalized()));
        }
        return null;
    }

    public int getTextColorResId() {
        return textColorResId;
    }

    public int getTopicIconResId() {
        return topicIconResId;
    }

    public int getTopicId() {
        return topicId;
    }

    public UserReports getTopicScore() {
        return userTopicScore;
    }

    public boolean hasBeenAttempted() {
        // Both comparisons unbox progressStatus, which the constructor always makes non-null.
        return progressStatus == COMPLETEDTOPICPROGRESSSTATUS || progressStatus == STARTEDTOPICPROGRESSSTATUS;
    }

    public boolean isBotTopic() {
        return isBotTopic;
    }

    public boolean isFirstTopicInChaptersList() {
        return isFirstTopicInChaptersList;
    }

    public boolean isLastTopicInChaptersList() {
        return isLastTopicInChaptersList;
    }

    public boolean isLearnBot() {
        return isLearnBot;
    }

    public boolean isLiveTopic() {
        return isLive;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isSequentiallyUnlocked() {
        return isSequentiallyUnlocked;
    }

    public boolean isTestBot() {
        return isTestBot;
    }

}

/*
 * Builds the launcher's dynamic shortcuts and carries out the one a user picks.
 * updateDynamicShortcuts replaces the whole dynamic set with getShortcuts, which offers shortcuts
 * only to a logged-in user and chooses them from subscription, catalogue progress and classroom
 * state. Every built shortcut opens ScrCatalogue in a cleared task with its id in the
 * slingShortcut extra. handleShortcutIntent reads that extra, logs the choice to the storyline
 * controller and Firebase Analytics, then opens the matching screen.
 */
package com.dordavia.sling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.DeviceProgressTracker;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;
import com.dordavia.sling.model.catalogue.TopicInfo;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrMyPlan;
import com.dordavia.sling.ui.ScrSeeAllPVC;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import core.framework.common.logging.Logger;

public class ShortcutHelper {

    private static final ShortcutHelper instance = new ShortcutHelper();

    /**
     * Public and mutable, and read only when a shortcut is built, so a change takes effect on the
     * next updateDynamicShortcuts.
     */
    public String startTopicLabel = "Start Topic";
    public String joinClassroomLabel = "Join Classroom";
    public String expertChatLabel = "Expert Chat";

    public static ShortcutHelper getInstance() {
        return instance;
    }

    /**
     * setDynamicShortcuts replaces every existing dynamic shortcut, so one no longer offered, for
     * example after logout, disappears; below API 25 nothing happens.
     */
    public void updateDynamicShortcuts(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            shortcutManager.setDynamicShortcuts(getShortcuts(context));
        }
    }

    /**
     * Login is read from the USER_LOGGED_IN setting. Example: a logged-in subscriber with expert
     * chat enabled, unlock count 3 and progress 5 gets Start Topic, Expert Chat and, if chats
     * exist, Join Classroom; with progress 2 Expert Chat is left out. A logged-out user gets an
     * empty list.
     */
    public List<ShortcutInfo> getShortcuts(Context context) {
        List<ShortcutInfo> shortcutInfos = new ArrayList<>();
        SettingsManager settingsManager = SettingsManager.getInstance();
        if (settingsManager.getBoolean("USER_LOGGED_IN", false)) {
            shortcutInfos.add(buildStartTopicShortcut(context));

            boolean isSubscriber = SubscriptionController.getInstance().hasStoreSubscription();
            // Chat unlocks once active catalogue progress reaches the unlock count, equality
            // included.
            boolean isAllowedChat = CatalogueController.getInstance().getUnlockExpertBotCount()
                            <= CatalogueController.getInstance().getActiveCatalogueProgress();

            boolean isExpertBotEnabled = CatalogueController.getInstance().isExpertChatAndLiveChatEnabled()
                    && isSubscriber && isAllowedChat;

            if (isExpertBotEnabled) {
                shortcutInfos.add(buildExpertChatShortcut(context));
            }

            if (PublicVideoChatController.getInstance().hasChats()) {
                shortcutInfos.add(buildJoinClassroomShortcut(context));
            }
        }

        return shortcutInfos;
    }

    /**
     * Returns null below API 25, where ShortcutInfo is unavailable; the intent is built
     * regardless.
     */
    private ShortcutInfo buildStartTopicShortcut(Context context) {
        ShortcutInfo shortcutInfo = null;
        // NEW_TASK with CLEAR_TASK starts ScrCatalogue in a fresh task, dropping any screens left
        // from before.
        Intent intent = new Intent(context, ScrCatalogue.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("slingShortcut", "SHORTCUT_START_TOPIC")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutInfo = new ShortcutInfo.Builder(context, "SHORTCUT_START_TOPIC")
                    .setShortLabel(startTopicLabel)
                    .setLongLabel(startTopicLabel)
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_starttopic))
                    .setIntent(intent)
                    .build();
        }

        return shortcutInfo;
    }

    /**
     * Same shape as the start-topic builder, with its own id, label and icon.
     */
    private ShortcutInfo buildExpertChatShortcut(Context context) {
        ShortcutInfo shortcutInfo = null;
        Intent intent = new Intent(context, ScrCatalogue.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("slingShortcut", "SHORTCUT_EXPERT_CHAT")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutInfo = new ShortcutInfo.Builder(context, "SHORTCUT_EXPERT_CHAT")
                    .setShortLabel(expertChatLabel)
                    .setLongLabel(expertChatLabel)
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_expert))
                    .setIntent(intent)
                    .build();
        }

        return shortcutInfo;
    }

    private ShortcutInfo buildJoinClassroomShortcut(Context context) {
        ShortcutInfo shortcutInfo = null;
        Intent intent = new Intent(context, ScrCatalogue.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("slingShortcut", "SHORTCUT_JOIN_CLASSROOM")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutInfo = new ShortcutInfo.Builder(context, "SHORTCUT_JOIN_CLASSROOM")
                    .setShortLabel(joinClassroomLabel)
                    .setLongLabel(joinClassroomLabel)
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_classroom))
                    .setIntent(intent)
                    .build();
        }

        return shortcutInfo;
    }

    /**
     * Does nothing for null extras or an empty id. Any id is logged to both sinks before the
     * switch, and an unknown id opens nothing. The switch also handles SHORTCUT_BUY_PREMIUM and
     * SHORTCUT_REPORT_ISSUE, which getShortcuts never builds.
     */
    public void handleShortcutIntent(Bundle intentExtras, Context context) {
        if (intentExtras != null) {
            String selectedShortcut = intentExtras.getString("slingShortcut");
            if (!StringUtils.isEmpty(selectedShortcut)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(FirebaseStorylineController.shortcutKey, selectedShortcut);
                FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.shortcutSelectedEvent, map);

                Bundle bundle = new Bundle();
                // The user name from UserSessionManager is sent as utter_user_id with the shortcut
                // type.
                bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
                bundle.putString("shortcut_type", selectedShortcut);
                FirebaseAnalytics.getInstance(context).logEvent("app_shortcut_selected", bundle);

                switch (selectedShortcut) {
                    case "SHORTCUT_EXPERT_CHAT":
                        Logger.log(Log.INFO, "ShortcutHelper", "Expert Chat shortcut selected");
                        LiveChatController.getInstance().openLiveChat(context, "EXPERT CHAT", "", "Utter live chat from catalogue");
                        break;
                    case "SHORTCUT_BUY_PREMIUM":
                        Logger.log(Log.INFO, "ShortcutHelper", "Buy Premium shortcut selected");
                        ScrMyPlan.launch(context, context.getString(R.string.anl_payment_options_from_shortcut), 2);
                        break;
                    case "SHORTCUT_JOIN_CLASSROOM":
                        Logger.log(Log.INFO, "ShortcutHelper", "Classroom shortcut selected");
                        // Takes the first active chat in list order; stays empty when none is
                        // active.
                        String chatId = "";
                        ArrayList<PublicVideoChat> chats = PublicVideoChatController.getInstance().getChatList();
                        for (int i=0; i<chats.size(); i++) {
                            if (chats.get(i).isActiveChat()) {
                                chatId = chats.get(i).getId();
                                break;
                            }
                        }

                        // Opens the chat directly only with an active chat and a complete profile;
                        // otherwise the list of classrooms is shown.
                        if (StringUtils.isNotBlank(chatId) && LoginController.getInstance().isCurrentUserProfileComplete()) {
                            PublicVideoChatController.getInstance().openPublicChat(context, chatId);
                        } else {
                            ScrSeeAllPVC.launch(context);
                        }

                        break;
                    case "SHORTCUT_REPORT_ISSUE":
                        Logger.log(Log.INFO, "ShortcutHelper", "Report Issue shortcut selected");
                        SupportReporter.getInstance().reportIssue(context, "Help from Settings");
                        break;
                    case "SHORTCUT_START_TOPIC":
                        Logger.log(Log.INFO, "ShortcutHelper", "Start topic shortcut selected");
                        // Acts only for a subscription catalogue; otherwise this case opens
                        // nothing. The casts below require context to be an Activity.
                        if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {
                            DeviceProgressTrackerResponse topicProgress = DeviceProgressTracker.getInstance().getProgress(
                                    UserSessionManager.getInstance().getUserName(),
                                    CatalogueController.getInstance().getCurrentCatalogue().getCatalogueId());
                            // Resumes the topic saved in device progress for this user and
                            // catalogue; with no saved progress the catalogue's first topic
                            // starts. A missing trend or topic shows an error toast.
                            if (topicProgress != null) {
                                int topicId = topicProgress.getTopicId();
                                Trend trend = CatalogueController.getInstance().getTrend(topicId);
                                if (trend != null) {
                                    ScrBotChatConversation.start((Activity) context, trend, false);
                                } else {
                                    UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
                                }
                            } else {
                                TopicInfo topicInfo = CatalogueController.getInstance().getFirstTopicInfo();
                                if (topicInfo != null) {
                                    Trend trend = topicInfo.getTopic();
                                    ScrBotChatConversation.start((Activity) context, trend, false);
                                } else {
                                    UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
                                }
                            }

                        }

                        break;
                }
            }
        }
    }
}

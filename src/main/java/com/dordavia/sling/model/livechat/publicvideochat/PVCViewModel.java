/*
 * Display row for a list of public video chats: either a chat item built from a PublicVideoChat or
 * a bare row that carries only a view type, such as VIEW_TYPE_SEE_ALL. The item constructor copies
 * the chat's fields and then derives status flags, whether a state label shows, the label's text,
 * background and color resources, and whether a premium tag shows. All derived values are fixed at
 * construction except the premium tag, which initShowPremiumTag can recompute later.
 */
package com.dordavia.sling.model.livechat.publicvideochat;

import android.content.Context;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.LiveChatController;

import java.util.List;

public class PVCViewModel {

    public static final int VIEW_TYPE_PVC_ITEM = 0;
    public static final int VIEW_TYPE_SEE_ALL = 1;

    private long creationTS;
    private long streamTS;
    /**
     * Assigned the same list object the chat holds, not a copy.
     */
    private List<Integer> reminderIntervals;
    private long sortKey;
    private String id;
    private int status;
    private String title;
    private String thumbnailUrl;
    private long endTimeStamp;
    private boolean showPremiumTag;

    /**
     * The state resources below start as the upcoming ones. Rows that are neither active nor
     * upcoming keep them, and so do view-type-only rows.
     */
    private boolean isShowStateView;
    private int stateTextRes = R.string.lbl_pvc_state_upcoming;
    private int stateTextBgRes = R.drawable.pvc_state_txt_bg_upcoming_with_stroke;
    private int stateTextColorRes = R.color.grey_4;
    private int viewType = VIEW_TYPE_PVC_ITEM;
    boolean isUpcoming;
    boolean isActive;
    boolean isLocked;
    boolean isPremiumChat;

    /**
     * Leaves every data field at its default (null, 0 or false), so only getViewType and the
     * default resources mean anything on such a row.
     */
    public PVCViewModel(int viewType) {
        this.viewType = viewType;
    }

    public PVCViewModel(PublicVideoChat pvc, boolean isUserPremium) {
        this.creationTS = pvc.getCts();
        this.streamTS = pvc.getSts();
        this.reminderIntervals = pvc.getRi();
        this.sortKey = pvc.getSk();
        this.id = pvc.getId();
        this.status = pvc.getStatus();
        this.title = pvc.getTitle();
        this.thumbnailUrl = pvc.gettUrl();
        this.endTimeStamp = pvc.getEts();
        this.isPremiumChat = pvc.isPremiumChat();
        // Must run first, because the next two calls read isActive and isUpcoming, which are all
        // false until this sets them.
        initStatusFlags();
        initShowStateView();
        initStateTextAndBgRes();
        initShowPremiumTag(isUserPremium);
    }

    private void initShowStateView() {
        // Only active or upcoming chats show the state label; a locked chat (status 3) shows none.
        this.isShowStateView = (isActive() || isUpcoming()) ? true : false;
    }

    private void initStateTextAndBgRes() {
        // Active is checked first; since the status flags come from distinct values they never
        // both hold.
        if (isActive()) {
            this.stateTextRes = R.string.lbl_pvc_state_active;
            this.stateTextBgRes = R.drawable.pvc_state_txt_bg_active;
            this.stateTextColorRes = R.color.primary;
        } else if (isUpcoming()) {
            this.stateTextRes = R.string.lbl_pvc_state_upcoming;
            this.stateTextBgRes = R.drawable.pvc_state_txt_bg_upcoming_with_stroke;
            this.stateTextColorRes = R.color.grey_4;
        }
    }

    private void initStatusFlags() {
        // Status 5 marks upcoming, 1 active and 3 locked; any other value sets no flag. For
        // example, status 1 gives isActive true, a visible label with the active text and
        // background, and the primary color.
        this.isUpcoming = (getStatus() == 5);
        this.isActive = (getStatus() == 1);
        this.isLocked = (getStatus() == 3);
    }

    public long getCreationTS() {
        return creationTS;
    }

    public long getStreamTS() {
        return streamTS;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getSortKey() {
        return sortKey;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPremiumChat() {
        return isPremiumChat;
    }

    public long getEndTimeStamp() {
        return endTimeStamp;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isUpcoming() {
        return isUpcoming;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getStateTextRes() {
        return stateTextRes;
    }

    public int getStateBgRes() {
        return stateTextBgRes;
    }

    public boolean isShowStateView() {
        return isShowStateView;
    }

    public int getViewType() {
        return viewType;
    }

    public List<Integer> getReminderIntervals() {
        return reminderIntervals;
    }

    public int getStateTextColorRes() {
        return stateTextColorRes;
    }

    /**
     * Formats the broadcastTS passed by the caller rather than any stored timestamp, and inserts
     * the relative time into the lbl_streamed_live format string.
     */
    public String getLockedStateText(Context context, long broadcastTS) {
        String relativeTimeAgo = LiveChatController.getInstance().formatRelativeTimeAgo(context, broadcastTS);
        return String.format(context.getResources().getString(R.string.lbl_streamed_live), relativeTimeAgo);
    }

    public void initShowPremiumTag(boolean isPremiumUser) {
        // The tag shows only for a premium chat seen by a non-premium user. A premium chat with a
        // premium user gives false, and so does a free chat with any user.
        this.showPremiumTag = (isPremiumChat() && !isPremiumUser);
    }

    public boolean showPremiumTag() {
        return showPremiumTag;
    }
}

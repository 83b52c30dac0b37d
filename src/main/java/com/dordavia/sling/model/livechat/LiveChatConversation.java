/*
 * Realtime Database model of one message in a live chat, with its text, type, timestamps, media
 * details, correction state and action state mapped as bean properties. The local id and list
 * position are marked @Exclude. Several helpers consult the current session: getfromUser falls
 * back to the session user name, and isMine compares the sender against it. getLocalMediaPath uses
 * isMine to pick the sent or received folder, then asks LiveChatController for the media type.
 * Type codes 1 to 5 enable both badges and corrections.
 */
package com.dordavia.sling.model.livechat;

import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.google.firebase.database.Exclude;

import java.util.List;

public class LiveChatConversation {
    @Exclude
    String id;

    private String text;
    /**
     * A position kept only on the client; it is excluded along with its accessors.
     */
    @Exclude
    int pos;
    private int type;
    private long creationTS;
    private int mediaStatus;
    private boolean actnTkn;
    private String actnLbl;
    private String mediaPath;
    private String deletedBy;
    private String fromUser;
    private String fdn;
    private String toChat;
    /**
     * May be null until setBadges is called; nothing here creates an empty list.
     */
    private List<Integer> badges;
    private int praised;
    private String suggestedText;
    private int status;
    private int chatFrom;
    private int cmd;
    private long duration;
    private boolean isAutoCorrected;
    private String correctedText;
    private int action;
    private int correctIncorrectStatus;
    private String actnVal;
    private boolean wordCorrectionDisabled;

    /**
     * Firebase object mapping builds instances through this no-argument constructor before filling
     * in the properties.
     */
    public LiveChatConversation() {

    }


    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets only text, type and creation time; every other field keeps its Java default.
     */
    public LiveChatConversation(String text, int type, long createdTimestamp) {
        this.text = text;
        this.type = type;
        this.creationTS = createdTimestamp;
    }

    public String getText() {
        return text;
    }

    @Exclude
    public int getPos() {
        return pos;
    }

    @Exclude
    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreationTS() {
        return creationTS;
    }

    public void setCreationTS(long creationTS) {
        this.creationTS = creationTS;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getId() {
        return id;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public void setfromUser(String from) {
        this.fromUser = from;
    }

    /**
     * Returns the stored sender when set; otherwise it returns the session user name, or the
     * literal "error" when that is also null. Example: fromUser null and session name "user1"
     * gives "user1".
     */
    public String getfromUser() {
        if (fromUser != null) {
            return fromUser;
        }
        String userName = UserSessionManager.getInstance().getUserName();
        return (userName == null) ? "error" : userName;
    }

    public String getFdn() {
        return fdn;
    }

    public void setFdn(String fdn) {
        this.fdn = fdn;
    }

    public String getToChat() {
        return toChat;
    }

    public void setToChat(String toChat) {
        this.toChat = toChat;
    }

    public List<Integer> getBadges() {
        return badges;
    }

    public void setBadges(List<Integer> badges) {
        this.badges = badges;
    }

    public int getPraised() {
        return praised;
    }

    public void setPraised(int praised) {
        this.praised = praised;
    }

    public boolean isActnTkn() {
        return actnTkn;
    }

    public void setActnTkn(boolean actTkn) {
        this.actnTkn = actTkn;
    }

    public String getActnLbl() {
        return actnLbl;
    }

    public void setActnLbl(String actnLbl) {
        this.actnLbl = actnLbl;
    }

    public String getSuggestedText() {
        return suggestedText;
    }

    public void setSuggestedText(String suggestedText) {
        this.suggestedText = suggestedText;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getChatFrom() {
        return chatFrom;
    }

    public void setChatFrom(int chatFrom) {
        this.chatFrom = chatFrom;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isAutoCorrected() {
        return isAutoCorrected;
    }

    public void setAutoCorrected(boolean autoCorrected) {
        isAutoCorrected = autoCorrected;
    }

    public String getCorrectedText() {
        return correctedText;
    }

    public void setCorrectedText(String correctedText) {
        this.correctedText = correctedText;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getActnVal() {
        return actnVal;
    }

    public void setActnVal(String actnVal) {
        this.actnVal = actnVal;
    }

    public int getCorrectIncorrectStatus() {
        return correctIncorrectStatus;
    }

    public void setCorrectIncorrectStatus(int correctIncorrectStatus) {
        this.correctIncorrectStatus = correctIncorrectStatus;
    }

    public boolean isWordCorrectionDisabled() {
        return wordCorrectionDisabled;
    }

    public void setWordCorrectionDisabled(boolean wordCorrectionDisabled) {
        this.wordCorrectionDisabled = wordCorrectionDisabled;
    }

    /**
     * Returns null when StringUtils.isEmpty reports the media path empty. Otherwise the path is
     * built from the folder isMine chooses (SENT for own messages, RECEIVED for others), the media
     * type LiveChatController maps from this message's type, and the stored media path.
     */
    @Exclude
    public String getLocalMediaPath() {
        if (StringUtils.isEmpty(getMediaPath())) {
            return null;
        } else {
            return StoragePaths.getMediaFilePath(
                    isMine() ? StoragePaths.FolderType.SENT : StoragePaths.FolderType.RECEIVED,
                    LiveChatController.getInstance().getMediaType(this.getType()), getMediaPath()
            );
        }
    }

    /**
     * A case-insensitive match of the sender against the session name. A message with no fromUser
     * falls back to the session name, so it counts as mine whenever that name is set. When the
     * session name is null, the result is false.
     */
    @Exclude
    public boolean isMine() {
        return getfromUser().equalsIgnoreCase(UserSessionManager.getInstance().getUserName());
    }

    /**
     * Accepts exactly the type codes 1 through 5; for example, type 3 gives true and 0 or 6 gives
     * false.
     */
    @Exclude
    public boolean isBadgesSupported() {
        int type = getType();
        return type == 1 || type == 2 || type == 3 || type == 4 || type == 5;
    }

    /**
     * Uses the same 1-to-5 type set as isBadgesSupported, so changing one set without the other
     * makes the two diverge.
     */
    @Exclude
    public boolean isCorrectionSupported() {
        int type = getType();
        return type == 1 || type == 2 || type == 3 || type == 4 || type == 5;
    }
}

/*
 * Firestore model of one live chat, made of short-named public fields plus @Exclude helpers that
 * derive state from them. Most helpers test the status code: isActiveChat checks 1, isClosedChat
 * 2, isLockedChat 3 and isUpcomingChat 5, and isSendMessageEnabled accepts 1 or 5. Identity rests
 * on the locally held id, which both equals and hashCode use. compareTo orders chats by locked
 * state first and then by sort key.
 */
package com.dordavia.sling.model.livechat;

import com.google.firebase.firestore.Exclude;

import java.io.Serializable;
import java.util.HashMap;

public class LiveChat implements Serializable, Comparable<LiveChat> {
    /**
     * Not mapped, so it is null until setId is called; equals and hashCode depend on it.
     */
    @Exclude
    String id;

    public String title;
    public String lmt;
    public long lmts;
    public int type;
    public long cts;
    public long ats;
    public long sk;
    public int status;
    public boolean premium;
    public int lmf;
    public boolean autoGrade;
    public int ftm;
    public boolean p;
    public String lmfu;
    public String cf;

    /**
     * Keyed by string with Boolean values; none of the helpers here read these maps.
     */
    public HashMap<String, Boolean> tutors;
    public HashMap<String, Boolean> learners;
    public HashMap<String, Boolean> typingTutors;

    @Exclude
    public boolean isUpcomingChat() {
        return getStatus() == 5;
    }

    /**
     * True for status 1 or 5 and false otherwise; for example, status 2 or 3 gives false.
     */
    @Exclude
    public boolean isSendMessageEnabled() {
        return this.isActiveChat() || this.isUpcomingChat();
    }

    /**
     * Reads the p field, not premium; the two flags are stored separately.
     */
    @Exclude
    public boolean isPremiumChat() {
        return p;
    }

    public boolean isP() {
        return p;
    }

    public void setP(boolean p) {
        this.p = p;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getLmfu() {
        return lmfu;
    }

    public void setLmfu(String lmfu) {
        this.lmfu = lmfu;
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLmt() {
        return lmt;
    }

    public void setLmt(String lmt) {
        this.lmt = lmt;
    }

    public long getLmts() {
        return lmts;
    }

    public void setLmts(long lmts) {
        this.lmts = lmts;
    }

    // An unset type (0) is treated as type 1.
    public int getType() {
        return type == 0 ? 1 : type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Exclude
    public boolean isActiveChat() {
        return getStatus() == 1;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public HashMap<String, Boolean> getTutors() {
        return this.tutors;
    }

    public void setTutors(HashMap<String, Boolean> tutors) {
        this.tutors = tutors;
    }

    public HashMap<String, Boolean> getLearners() {
        return this.learners;
    }

    public void setLearners(HashMap<String, Boolean> learners) {
        this.learners = learners;
    }

    public HashMap<String, Boolean> getTypingTutors() {
        return typingTutors;
    }

    public void setTypingTutors(HashMap<String, Boolean> typingTutors) {
        this.typingTutors = typingTutors;
    }

    public long getCts() {
        return cts;
    }

    public void setCts(long cts) {
        this.cts = cts;
    }

    public long getAts() {
        return ats;
    }

    public void setAts(long ats) {
        this.ats = ats;
    }

    public long getSk() {
        return sk;
    }

    public void setSk(long sk) {
        this.sk = sk;
    }

    public int getFtm() {
        return this.ftm;
    }

    public void setFtm(int ftm) {
        this.ftm = ftm;
    }

    public boolean isAutoGrade() {
        return autoGrade;
    }

    public void setAutoGrade(boolean autoGrade) {
        this.autoGrade = autoGrade;
    }

    public int getLmf() {
        return lmf;
    }

    public void setLmf(int lmf) {
        this.lmf = lmf;
    }

    /**
     * Goes through getType, so an unset type of 0 also counts as private.
     */
    @Exclude
    public boolean isPrivate() {
        return getType() == 1;
    }

    @Exclude
    public boolean isClosedChat() {
        return getStatus() == 2;
    }

    @Exclude
    public boolean isLockedChat() {
        return getStatus() == 3;
    }

    /**
     * The test is strictly greater than 1: ftm 1 gives false, 2 gives true.
     */
    @Exclude
    public boolean isFreeTrialMinutesAvailable() {
        return getFtm() > 1;
    }

    /**
     * Ids are compared with String.equals, and a null argument gives false. The argument must be a
     * LiveChat, and this chat's id must be non-null.
     */
    @Override
    @Exclude
    public boolean equals(Object object) {
        boolean sameId = false;
        if (object != null) {
            sameId = this.getId().equals(((LiveChat) object).getId());
        }
        return sameId;
    }

    /**
     * Hashes only the id, which matches equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Example: an unlocked chat with sk 10 against a locked one with sk 5 gives
     * Boolean.compare(false, true) = -1, so the unlocked chat comes first. Two locked chats with
     * sk 3 and 7 put 7 first, and two unlocked chats with sk 2 and 9 put 2 first.
     */
    @Override
    public int compareTo(LiveChat other) {
        // Locked chats sort after all other chats.
        if (this.isLockedChat() != other.isLockedChat()) {
            return Boolean.compare(this.isLockedChat(), other.isLockedChat());
        }
        // Locked chats of the same status sort in reverse order of their sort key.
        if (this.getStatus() == other.getStatus() && other.isLockedChat()) {
            return Long.compare(other.getSk(), this.getSk());
        }
        return Long.compare(this.getSk(), other.getSk());
    }

    public String getCf() {
        return cf;
    }

    public void setCf(String cf) {
        this.cf = cf;
    }
}

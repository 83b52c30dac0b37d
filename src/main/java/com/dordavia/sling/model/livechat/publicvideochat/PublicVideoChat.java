/*
 * Data model of one public video chat, extending LiveChat with five fields of its own. Its
 * overrides read and write fields that LiveChat declares. Instances arrive in the list of
 * RespGetPublicVideoChatList, and PVCViewModel's constructor turns each one into a display row by
 * reading sts, ri, sk, id, status, title, tUrl, ets, cts and the premium chat flag.
 */
package com.dordavia.sling.model.livechat.publicvideochat;

import com.dordavia.sling.model.livechat.LiveChat;

import java.util.HashMap;
import java.util.List;

public class PublicVideoChat extends LiveChat {

    /**
     * PVCViewModel copies this into its streamTS.
     */
    private long sts;

    /**
     * PVCViewModel keeps this very list as reminderIntervals; it stays null unless set or filled
     * by parsing.
     */
    private List<Integer> ri;

    /**
     * PVCViewModel copies this into its endTimeStamp.
     */
    private long ets;

    /**
     * PVCViewModel copies this into its thumbnailUrl.
     */
    private String tUrl;

    /**
     * Reachable only through getsUrl and setsUrl; PVCViewModel does not read it.
     */
    private String sUrl;

    public long getSts() {
        return sts;
    }

    public List<Integer> getRi() {
        return ri;
    }

    /**
     * The overrides from here on only get or set the fields inherited from LiveChat; only getType
     * adds logic.
     */
    @Override
    public long getSk() {
        return sk;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public long getEts() {
        return ets;
    }

    public String gettUrl() {
        return tUrl;
    }

    public String getsUrl() {
        return sUrl;
    }

    @Override
    public long getCts() {
        return cts;
    }

    @Override
    public void setCts(long cts) {
        this.cts = cts;
    }

    public void setSts(long sts) {
        this.sts = sts;
    }

    public void setRi(List<Integer> ri) {
        this.ri = ri;
    }

    @Override
    public void setSk(long sk) {
        this.sk = sk;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setTypingTutors(HashMap<String, Boolean> typingTutors) {
        this.typingTutors = typingTutors;
    }

    @Override
    public HashMap<String, Boolean> getTypingTutors() {
        return typingTutors;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    public void setEts(long ets) {
        this.ets = ets;
    }

    public void settUrl(String tUrl) {
        this.tUrl = tUrl;
    }

    public void setsUrl(String sUrl) {
        this.sUrl = sUrl;
    }

    @Override
    public void setAts(long ats) {
        this.ats = ats;
    }

    @Override
    public void setCf(String cf) {
        this.cf = cf;
    }

    @Override
    public void setFtm(int ftm) {
        this.ftm = ftm;
    }

    @Override
    public void setLmf(int lmf) {
        this.lmf = lmf;
    }

    @Override
    public void setLmfu(String lmfu) {
        this.lmfu = lmfu;
    }

    @Override
    public void setLmt(String lmt) {
        this.lmt = lmt;
    }

    @Override
    public void setLmts(long lmts) {
        this.lmts = lmts;
    }

    @Override
    public void setLearners(HashMap<String, Boolean> learners) {
        this.learners = learners;
    }

    @Override
    public void setP(boolean p) {
        this.p = p;
    }

    @Override
    public void setAutoGrade(boolean autoGrade) {
        this.autoGrade = autoGrade;
    }

    @Override
    public void setTutors(HashMap<String, Boolean> tutors) {
        this.tutors = tutors;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public long getAts() {
        return ats;
    }

    @Override
    public String getCf() {
        return cf;
    }

    @Override
    public int getFtm() {
        return ftm;
    }

    @Override
    public int getLmf() {
        return lmf;
    }

    @Override
    public String getLmfu() {
        return lmfu;
    }

    @Override
    public String getLmt() {
        return lmt;
    }

    @Override
    public long getLmts() {
        return lmts;
    }

    @Override
    public HashMap<String, Boolean> getLearners() {
        return learners;
    }

    @Override
    public boolean isP() {
        return p;
    }

    @Override
    public boolean isAutoGrade() {
        return autoGrade;
    }

    @Override
    public HashMap<String, Boolean> getTutors() {
        return tutors;
    }

    @Override
    public void setPremium(boolean isPremium) {
        this.premium = isPremium;
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    // an unset type (0) is reported as type 1
    @Override
    public int getType() {
        return this.type == 0 ? 1 : this.type;
    }
}

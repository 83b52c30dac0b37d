/*
 * Bundles a user's subscription flags (free-session info seen, tried first session, plan expired),
 * held as ints, with a plan response string. The constructor sets all five values. The fields are
 * declared between the accessors, which Java allows.
 */
package com.dordavia.sling.model;

public class UserSubscriptionStatus {


    private String userName;

    public void setIsFreeSessionsInfoSeen(int isFreeSessionsInfoSeen) {
        this.isFreeSessionsInfoSeen = isFreeSessionsInfoSeen;
    }

    public void setIsTriedForFirstSession(int isTriedForFirstSession) {
        this.isTriedForFirstSession = isTriedForFirstSession;
    }

    public void setIsPlanExpired(int isPlanExpired) {
        this.isPlanExpired = isPlanExpired;
    }

    public void setPlanResponseString(String planResponseString) {
        this.planResponseString = planResponseString;
    }

    /**
     * setName and getName read and write userName; no accessor carries that field name.
     */
    public void setName(String userName) {
        this.userName = userName;
    }

    public UserSubscriptionStatus(String userName, int isFreeSessionsInfoSeen, int isTriedForFirstSession, int isPlanExpired, String planResponseString) {
        this.userName = userName;
        this.isFreeSessionsInfoSeen = isFreeSessionsInfoSeen;
        this.isTriedForFirstSession = isTriedForFirstSession;
        this.isPlanExpired = isPlanExpired;
        this.planResponseString = planResponseString;
    }

    public int getIsFreeSessionsInfoSeen() {
		return isFreeSessionsInfoSeen;
	}

    private int isFreeSessionsInfoSeen;

	public int getIsPlanExpired() {
		return isPlanExpired;
	}

    private int isPlanExpired;

	public int getIsTriedForFirstSession() {

		return isTriedForFirstSession;
	}
    private int isTriedForFirstSession;

    public String getName() {
		return userName;
	}

	public String getPlanResponseString() {
		return planResponseString;
	}

    /**
     * Kept as the raw string passed in; this class does not parse it.
     */
    private String planResponseString;


}

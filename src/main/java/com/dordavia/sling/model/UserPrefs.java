/*
 * Keeps one user's in-memory preferences: translation language and whether it was set, whether
 * free-session info was seen, paid status now and ever, chat history availability, a share-dialog
 * flag and a post-payment bot count. Only the name is set at construction; every other field
 * starts at its Java default.
 */
package com.dordavia.sling.model;

public class UserPrefs {
	
	private String name;
	/**
	 * Read and written through getIsDefaultTranslationLanguageSet and
	 * setIsDefaultTranslationLanguageSet, whose names differ from this field; it is held as an
	 * int, not a boolean.
	 */
	private int isTranslationLanguageSet;
	private int isFreeSessionsInfoSeen;
	private String translationLanguageCode;
	private boolean isPaidUser;
	private boolean isPaidUserEver;
	private boolean isLiveChatHistoryAvailable = false;
	private boolean showShareDialog = false;
	private int postPaymentBotCount;

	public UserPrefs(String name) {
		this.name = name;
	}
	public int getIsDefaultTranslationLanguageSet() {
		return isTranslationLanguageSet;
	}
	public int getIsFreeSessionsInfoSeen() {
		return isFreeSessionsInfoSeen;
	}
	public String getName() {
		return name;
	}
	public int getPostPaymentBotCount() {
		return postPaymentBotCount;
	}
	public String getTranslationLanguageCode() {
		return translationLanguageCode;
	}
	public boolean isLiveChatHistoryAvailable() {
		return isLiveChatHistoryAvailable;
	}
	public boolean isPaidUser() {
		return isPaidUser;
	}
	public boolean isPaidUserEver() {
		return isPaidUserEver;
	}
	public void setIsDefaultTranslationLanguageSet(int isDefaultTranslationLanguageSet) {
		this.isTranslationLanguageSet = isDefaultTranslationLanguageSet;
	}
	public void setIsFreeSessionsInfoSeen(int isFreeSessionsInfoSeen) {
		this.isFreeSessionsInfoSeen = isFreeSessionsInfoSeen;
	}
	public void setLiveChatHistoryAvailable(boolean isLiveChatHistoryAvailable) {
		this.isLiveChatHistoryAvailable = isLiveChatHistoryAvailable;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPaidUser(boolean isPaidUser) {
		this.isPaidUser = isPaidUser;
	}
	public void setPaidUserEver(boolean isPaidUserEver) {
		this.isPaidUserEver = isPaidUserEver;
	}
	public void setPostPaymentBotCount(int postPaymentBotCount) {
		this.postPaymentBotCount = postPaymentBotCount;
	}
	public void setShowShareDialog(boolean showShareDialog) {
		this.showShareDialog = showShareDialog;
	}
	public void setTranslationLanguageCode(String translationLanguageCode) {
		this.translationLanguageCode = translationLanguageCode;
	}
	/**
	 * Getter for showShareDialog; it has no get or is prefix and shares the field's name.
	 */
	public boolean showShareDialog() {
		return showShareDialog;
	}
}

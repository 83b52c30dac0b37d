/*
 * Request body with a user name and a profile picture action code, serialized by Gson under
 * "userName" and "profilePicAction".
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UpdateUserProfilePic {

	/**
	 * These are the action codes for profilePicAction, though the constructor and setter accept
	 * any int without checking it against them.
	 */
	public static final int PROFILE_PIC_REMOVE = 0;

	public static final int PROFILE_PIC_UPDATE = 1;

	@SerializedName("userName")
	private String userName;

	@SerializedName("profilePicAction")
	private int profilePicAction;

	public UpdateUserProfilePic(String userName, int profilePicAction) {
		super();
		this.userName = userName;
		this.profilePicAction = profilePicAction;
	}

	/**
	 * @return the profilePicAction
	 */
	public int getProfilePicAction() {
		return profilePicAction;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param profilePicAction
	 *            the profilePicAction to set
	 */
	public void setProfilePicAction(int profilePicAction) {
		this.profilePicAction = profilePicAction;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
}

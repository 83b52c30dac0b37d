package com.dordavia.sling.model;

/**
 * Whether user has a valid session with provided session ID in request<br>
 */
public class SessionValidityResponse {

	/**
	 * Key for the session ID value; it matches the name of the sessionId field.
	 */
	public static final String KEY_SESSION_ID = "sessionId";
	private long sessionId;

	/**
	 * Status is kept as a raw int and is separate from the validity flag below.
	 */
	private int sessionStatus;

	private boolean validity;

	/**
	 * @return the sessionId
	 */
	public long getSessionId() {
		return sessionId;
	}

	/**
	 * @return the sessionStatus
	 */
	public int getSessionStatus() {
		return sessionStatus;
	}

	/**
	 * @return the validity
	 */
	public boolean isValid() {
		return validity;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @param sessionStatus
	 *            the sessionStatus to set
	 */
	public void setSessionStatus(int sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	/**
	 * @param validity
	 *            the validity to set
	 */
	public void setValidity(boolean validity) {
		this.validity = validity;
	}
}

package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body whose JSON keys match the field names; ids and counts are sent as given, with no
 * range checks here.
 */
public class UpdateUserLiveSessionCountRequest {

	@SerializedName("catalogueId")
	private int catalogueId;

	@SerializedName("productId")
	private int productId;

	/**
	 * Sent as the value given; this class does not add to or subtract from any earlier count.
	 */
	@SerializedName("liveSessionCount")
	private int liveSessionCount;

	@SerializedName("planId")
	private int planId;

	@SerializedName("userName")
	private String userName;

	/**
	 * Argument order is catalogueId, productId, liveSessionCount, planId; all are ints, so swapped
	 * values still compile.
	 */
	public UpdateUserLiveSessionCountRequest(int catalogueId, int productId, int liveSessionCount, int planId, String userName) {
		super();
		this.catalogueId = catalogueId;
		this.productId = productId;
		this.liveSessionCount = liveSessionCount;
		this.planId = planId;
		this.userName = userName;
	}

	/**
	 * @return the catalogueId
	 */
	public int getCatalogueId() {
		return catalogueId;
	}

	/**
	 * @return the liveSessionCount
	 */
	public int getLiveSessionCount() {
		return liveSessionCount;
	}

	/**
	 * @return the planId
	 */
	public int getPlanId() {
		return planId;
	}

	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param catalogueId
	 *            the catalogueId to set
	 */
	public void setCatalogueId(int catalogueId) {
		this.catalogueId = catalogueId;
	}

	/**
	 * @param liveSessionCount
	 *            the liveSessionCount to set
	 */
	public void setLiveSessionCount(int liveSessionCount) {
		this.liveSessionCount = liveSessionCount;
	}

	/**
	 * @param planId
	 *            the planId to set
	 */
	public void setPlanId(int planId) {
		this.planId = planId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(int productId) {
		this.productId = productId;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
}

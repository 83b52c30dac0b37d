package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A chapter item grouping its trends; isCategory returns true here, while Trend returns false.
 */
public class TrendCategory implements Item {

	/**
	 * chapterId is an int here while Trend stores it as a long; larger values would not fit.
	 */
	@SerializedName("chapterId")
	private int chapterId;

	@SerializedName("chapterName")
	private String chapterName;

	@SerializedName("sortKey")
	private int sortKey;

	/**
	 * Starts as true for every new instance.
	 */
	boolean isEnabled = true;
	@SerializedName("topics")
	private ArrayList<Trend> trends;

	/**
	 * @return the chapterId
	 */
	public int getChapterId() {
		return chapterId;
	}

	/**
	 * @return the chapterName
	 */
	public String getChapterName() {
		return chapterName;
	}

	/**
	 * @return isEnabled
	 */
	public boolean getEnabled() {
		return isEnabled;
	}

	/**
	 * @return the sortKey
	 */
	public int getSortKey() {
		return sortKey;
	}

	/**
	 * @return the trends
	 */
	public ArrayList<Trend> getTrends() {
		// Returns the stored list itself, or null when the JSON had no topics.
		return trends;
	}

	/**
	 * @param chapterId
	 *            the chapterId to set
	 */
	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	/**
	 * @param chapterName
	 *            the chapterName to set
	 */
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	/**
	 * @param isEnabled
	 *            the isEnabled to set
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * @param sortKey
	 *            the sortKey to set
	 */
	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * @param trends
	 *            the trends to set
	 */
	public void setTrends(ArrayList<Trend> trends) {
		this.trends = trends;
	}

	@Override
	public boolean isCategory() {
		return true;
	}
}

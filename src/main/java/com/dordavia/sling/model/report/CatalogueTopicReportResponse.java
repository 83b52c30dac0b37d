/*
 * Root of a nested topic report read by Gson. It holds a catalogue id and a list of
 * CategoryTopicReportListItem; each item holds ProductTopicReportResponse entries, then
 * TopicsItem, then per-session TopicReportsItem. A missing key yields 0 for the id and null for
 * the list.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatalogueTopicReportResponse {

	@SerializedName("catalogueId")
	private int catalogueId;

	@SerializedName("categoryTopicReportList")
	private List<CategoryTopicReportListItem> categoryTopicReportList;

	public int getCatalogueId() {
		return catalogueId;
	}

	public List<CategoryTopicReportListItem> getCategoryTopicReportList() {
		return categoryTopicReportList;
	}

	public void setCatalogueId(int catalogueId) {
		this.catalogueId = catalogueId;
	}

	public void setCategoryTopicReportList(
			List<CategoryTopicReportListItem> categoryTopicReportList) {
		this.categoryTopicReportList = categoryTopicReportList;
	}

}

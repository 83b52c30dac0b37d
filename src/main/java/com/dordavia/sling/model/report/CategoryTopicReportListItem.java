/*
 * One category level of the topic report. It holds a category id and the list of
 * ProductTopicReportResponse entries under "productTopicReportList". It sits inside
 * CatalogueTopicReportResponse's list; an absent list key gives null, and an absent id gives 0.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryTopicReportListItem {

	@SerializedName("categoryId")
	private int categoryId;

	@SerializedName("productTopicReportList")
	private List<ProductTopicReportResponse> productTopicReportList;

	public int getCategoryId() {
		return categoryId;
	}

	public List<ProductTopicReportResponse> getProductTopicReportList() {
		return productTopicReportList;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setProductTopicReportList(
			List<ProductTopicReportResponse> productTopicReportList) {
		this.productTopicReportList = productTopicReportList;
	}

}

/*
 * Product level of the topic report, holding a list of TopicsItem. It repeats the catalogueId and
 * categoryId that its enclosing CatalogueTopicReportResponse and CategoryTopicReportListItem
 * already carry. Nothing checks that the repeated ids match their parents, so code that trusts one
 * copy should pick one source consistently.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductTopicReportResponse {

	@SerializedName("catalogueId")
	private int catalogueId;

	@SerializedName("categoryId")
	private int categoryId;

	@SerializedName("productId")
	private int productId;

	@SerializedName("topics")
	private List<TopicsItem> topics;

	public int getCatalogueId() {
		return catalogueId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getProductId() {
		return productId;
	}

	public List<TopicsItem> getTopics() {
		return topics;
	}

	public void setCatalogueId(int catalogueId) {
		this.catalogueId = catalogueId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setTopics(List<TopicsItem> topics) {
		this.topics = topics;
	}

}

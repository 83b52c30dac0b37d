/*
 * Holds summary text plus the positions of points within it to highlight, which Gson serializes
 * under summaryText and highlightedPointIndices.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlanSummary {
    @SerializedName("summaryText")
    private String summaryText;
    @SerializedName("highlightedPointIndices")
    private ArrayList<Integer> highlightedPointIndices = new ArrayList<>();

    public PlanSummary(String summaryText, ArrayList<Integer> mHighlightedPointIndices) {
        this.summaryText = summaryText;
        // Stores the given list itself and replaces the empty default, so passing null makes
        // getHighlightedPointIndices return null.
        highlightedPointIndices = mHighlightedPointIndices;
    }

    public ArrayList<Integer> getHighlightedPointIndices() {
        return highlightedPointIndices;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setHighlightedPointIndices(ArrayList<Integer> highlightedPointIndices) {
        this.highlightedPointIndices = highlightedPointIndices;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }
}

/*
 * Turns one Plan into display data for a plan list. At construction it parses the plan's JSON
 * summary into lines, each marked highlighted or not, then asks the SubscriptionController
 * singleton's catalogue configuration whether this plan is the default and the most popular one.
 * Both steps happen only in the constructor, so replacing the plan through setPlan leaves summary
 * points and flags describing the earlier plan.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.CatalogueConfiguration;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSummary;

import java.util.ArrayList;
import java.util.Collections;

public class PlanItemViewModel {
    private boolean hasSummaryPoints;
    private boolean isDefault;
    private boolean isMostPopular;
    private Plan plan;
    private String planSummary;
    private ArrayList<SummaryPoint> summaryPoints;

    /**
     * One summary line plus whether it is emphasised; as a non-static inner class each instance is
     * tied to its PlanItemViewModel.
     */
    public class SummaryPoint {
        boolean isHighlighted;
        String point;

        public SummaryPoint(String point, boolean isHighlighted) {
            this.point = point;
            this.isHighlighted = isHighlighted;
        }

        public int getHighlightColor() {
            // Returns a colour resource id, not a resolved colour value.
            return isHighlighted() ? R.color.primary : R.color.grey_4;
        }

        public String getPoint() {
            return this.point;
        }

        public boolean isHighlighted() {
            return this.isHighlighted;
        }

        public void setPoint(String point) {
            this.point = point;
        }
    }

    public PlanItemViewModel(Plan plan) {
        this.hasSummaryPoints = false;
        this.summaryPoints = new ArrayList<>();
        this.plan = plan;
        this.planSummary = plan.getSummary();
        initSummaryPoints();
        initIsDefaultAndMostPopularPlan();
    }

    private void initIsDefaultAndMostPopularPlan() {
        CatalogueConfiguration catalogueConfiguration = SubscriptionController.getInstance().getCatalogueConfiguration();
        // Without a configuration both flags keep their default false.
        if (catalogueConfiguration != null) {
            setDefault(this.plan.getPlanId() == catalogueConfiguration.getDefaultPlanId());
            setMostPopular(this.plan.getPlanId() == catalogueConfiguration.getMostPopularPlanId());
        }
    }

    private void initSummaryPoints() {
        // An empty summary leaves summaryPoints empty and hasSummaryPoints false.
        if (!StringUtils.isEmpty(this.planSummary)) {
            PlanSummary summary = JsonUtils.fromJson(this.planSummary, PlanSummary.class);
            if (summary != null) {
                ArrayList<String> lines = new ArrayList<>();
                // Splits on newline characters, and String.split drops trailing empty strings;
                // summary text "A\nB\nC" gives three points with indices 0, 1 and 2.
                Collections.addAll(lines, summary.getSummaryText().split("\\n"));
                ArrayList<Integer> highlightedPointIndices = summary.getHighlightedPointIndices();
                boolean isHighlighted = false;
                // A line is highlighted when its index is listed in highlightedPointIndices
                for (int i = 0; i < lines.size(); i++) {
                    // Linear search of the highlighted indices for i: with indices [0, 2] and
                    // three lines, points 0 and 2 are highlighted and point 1 is not.
                    int j = 0;
                    while (true) {
                        if (j >= highlightedPointIndices.size()) {
                            isHighlighted = false;
                            break;
                        } else if (i == highlightedPointIndices.get(j).intValue()) {
                            isHighlighted = true;
                            break;
                        } else {
                            j++;
                        }
                    }
                    this.summaryPoints.add(new SummaryPoint(lines.get(i), isHighlighted));
                }
                // With no lines the loop never runs and isHighlighted is still false, so this is
                // true exactly when at least one point was added.
                this.hasSummaryPoints = this.summaryPoints.size() > 0 ? true : isHighlighted;
            }
        }
    }

    public Plan getPlan() {
        return this.plan;
    }

    public ArrayList<SummaryPoint> getSummaryPoints() {
        return this.summaryPoints;
    }

    public boolean hasSummaryPoints() {
        return this.hasSummaryPoints;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public boolean isMostPopular() {
        return this.isMostPopular;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setMostPopular(boolean isMostPopular) {
        this.isMostPopular = isMostPopular;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }
}

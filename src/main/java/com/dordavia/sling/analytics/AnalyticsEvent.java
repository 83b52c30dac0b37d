/*
 * Holds an analytics event's category, action, label and screen name. The nested Builder collects
 * these values, and build passes the builder to the private constructor, which copies those four
 * fields into final fields. The values cannot change after that.
 */
package com.dordavia.sling.analytics;

import java.util.ArrayList;

public class AnalyticsEvent {
    private final String category;
    private final String action;
    private final String label;
    private final String screenName;

    public String getAction() {
        return this.action;
    }

    public String getCategory() {
        return this.category;
    }

    public String getLabel() {
        return this.label;
    }

    public String getScreenName() {
        return screenName;
    }

    private AnalyticsEvent(AnalyticsEvent.Builder builder) {
        this.category = builder.category;
        this.action = builder.action;
        this.label = builder.label;
        this.screenName = builder.screenName;
    }

    public static class Builder {
        private String category;
        private String action;
        private String label;
        private ArrayList<CustomDimension> customDimensions;
        private String screenName;

        public AnalyticsEvent build() {
            return new AnalyticsEvent(this);
        }

        /**
         * Creates the list on the first call, so a builder that never adds a dimension keeps it
         * null. A repeated index is appended as another entry rather than replacing the earlier
         * one.
         */
        public Builder addCustomDimension(int index, String value) {
            if (this.customDimensions == null) {
                this.customDimensions = new ArrayList<>();

            }
            this.customDimensions.add(new CustomDimension(index, value));
            return this;
        }

        public AnalyticsEvent.Builder setScreenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder(String category, String action, String label) {
            this.category = category;
            this.action = action;
            this.label = label;
        }

        /**
         * Leaves every field null; setScreenName is the only setter, so an event built this way
         * can carry only a screen name.
         */
        public Builder() {
        }
    }
}

/*
 * One is created by AnalyticsEvent.Builder.addCustomDimension for each call.
 */
package com.dordavia.sling.analytics;

public class CustomDimension {

    public CustomDimension(int index, String value) {

    }
}

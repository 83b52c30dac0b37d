package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.Item;

/**
 * The title row over a group of the user report: type 0 for the topics that need improvement, 1
 * for the proficient ones.
 */
public class UserReportFeedbackTitle implements Item {
    private String title;
    private int type;

    public UserReportFeedbackTitle(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean isCategory() {
        return true;
    }
}

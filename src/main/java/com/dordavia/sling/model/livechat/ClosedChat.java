/*
 * Serializable Firestore model of a closed chat that stores a title, a timestamp and an active
 * flag, with the document id held locally.
 */
package com.dordavia.sling.model.livechat;

import com.google.firebase.firestore.Exclude;

import java.io.Serializable;

public class ClosedChat implements Serializable {
    @Exclude
    String id;
    private String title;
    private long ats;
    private boolean isActive;

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String titleText) {
        this.title = titleText;
    }

    public long getAts() {
        return ats;
    }

    public void setAts(long ats) {
        this.ats = ats;
    }

    public boolean getIsActive() {
        return this.isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }
}

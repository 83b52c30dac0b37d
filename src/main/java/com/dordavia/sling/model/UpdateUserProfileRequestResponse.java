/*
 * Carries a profile update: display name, full name, email and user name, plus two lists of field
 * keys that mark which fields to update and which to delete. The add methods append a key only if
 * it is absent, so each list holds any given string at most once.
 */
package com.dordavia.sling.model;

import java.util.ArrayList;
import java.util.List;

public class UpdateUserProfileRequestResponse {
    private String displayName;
    private String fullName;
    private String email;
    private String userName;

    public static final String KEY_DISPLAY_NAME = "KEY_DISPLAY_NAME";
    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_FULL_NAME = "KEY_FULL_NAME";

    private List<String> isToBeUpdated = new ArrayList<>();

    private List<String> isToBeDeleted = new ArrayList<>();

    /**
     * A linear contains check runs before each add. Calling it twice with KEY_EMAIL leaves a
     * single entry, and entries keep their insertion order.
     */
    public void addIsToBeDeleted(String field) {
        if (!isToBeDeleted.contains(field))
            isToBeDeleted.add(field);
    }

    public void addIsToBeUpdated(String field) {
        if (!isToBeUpdated.contains(field))
            isToBeUpdated.add(field);
    }


    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Returns the live list rather than a copy, so a caller's edits change this object's state.
     */
    public List<String> getIsToBeDeleted() {
        return isToBeDeleted;
    }

    public List<String> getIsToBeUpdated() {
        return isToBeUpdated;
    }

    public String getUserName() {
        return userName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Replaces the list outright, and both add methods then work on the new list. Passing null
     * makes later add calls throw NullPointerException.
     */
    public void setIsToBeDeleted(List<String> isToBeDeleted) {
        this.isToBeDeleted = isToBeDeleted;
    }

    public void setIsToBeUpdated(List<String> isToBeUpdated) {
        this.isToBeUpdated = isToBeUpdated;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

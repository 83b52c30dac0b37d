/*
 * Pairs an action name with an arbitrary value for a conversation update.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class ConversationUpdateAction {
    @SerializedName("action") private String mAction;
    /**
     * This is typed as Object, so Gson writes whatever runtime type is stored. On reading, it
     * comes back as a generic type such as a map, list, number or string.
     */
    @SerializedName("value") private Object mValue;

    public ConversationUpdateAction(String action, Object value) {
        mAction = action;
        mValue = value;
    }

    public String getAction() {
        return mAction;
    }

    public Object getValue() {
        return mValue;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void setValue(Object value) {
        mValue = value;
    }
}

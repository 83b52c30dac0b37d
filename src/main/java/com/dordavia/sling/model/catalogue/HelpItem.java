/*
 * Bundles one help entry: a message resource id, a condition string and a lock flag, read back
 * through getMessageRes, getCondition and isLocked.
 */
package com.dordavia.sling.model.catalogue;

public class HelpItem {
    int msgRes;
    String condition;
    boolean showLock;

    public HelpItem(int msgRes, String condition, boolean showLock) {
        this.msgRes = msgRes;
        this.condition = condition;
        this.showLock = showLock;
    }

    public String getCondition() {
        return condition;
    }

    public int getMessageRes() {
        return msgRes;
    }

    public boolean isLocked() {
        return showLock;
    }
}

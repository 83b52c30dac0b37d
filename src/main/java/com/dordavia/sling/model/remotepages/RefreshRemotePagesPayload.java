/*
 * Mutable holder for two lists of integer ids, appIds and groupIds, with bare getters and setters.
 * Nothing is copied or checked, so null or duplicate ids pass through unchanged.
 */
package com.dordavia.sling.model.remotepages;

import java.util.List;

public class RefreshRemotePagesPayload {


    List<Integer> appIds;
    List<Integer> groupIds;

    public List<Integer> getAppIds() {
        return appIds;
    }

    public List<Integer> getGroupIds() {
        return groupIds;
    }

    public void setAppIds(List<Integer> appIds) {
        this.appIds = appIds;
    }

    public void setGroupIds(List<Integer> groupIds) {
        this.groupIds = groupIds;
    }
}

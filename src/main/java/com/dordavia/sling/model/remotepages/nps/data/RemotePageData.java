/*
 * Pairs a string id with one RemotePage and, optionally, a RemotePageNPSExtras. The constructor
 * sets only the id and the page, so the extras stay null until setRemotePageClientUserData is
 * called. Callers of getRemotePageClientUserData must handle that null.
 */
package com.dordavia.sling.model.remotepages.nps.data;

import com.dordavia.sling.model.remotepages.nps.wire.RemotePage;

public class RemotePageData {
    String id;
    RemotePage remotePage;
    /**
     * Null after construction; only the setter fills it.
     */
    RemotePageNPSExtras remotePageClientUserData;

    public RemotePageData(String id, RemotePage remotePage) {
        this.id = id;
        this.remotePage = remotePage;
    }

    public String getId() {
        return id;
    }

    public RemotePage getRemotePage() {
        return remotePage;
    }

    public RemotePageNPSExtras getRemotePageClientUserData() {
        return remotePageClientUserData;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRemotePage(RemotePage remotePage) {
        this.remotePage = remotePage;
    }

    public void setRemotePageClientUserData(RemotePageNPSExtras remotePageClientUserData) {
        this.remotePageClientUserData = remotePageClientUserData;
    }
}

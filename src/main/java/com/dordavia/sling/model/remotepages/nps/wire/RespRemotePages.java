/*
 * Top-level Gson response that carries the "remotePages" JSON array as a list of RemotePage. The
 * list is null, not empty, when the key is absent, so callers must null-check before iterating.
 */
package com.dordavia.sling.model.remotepages.nps.wire;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RespRemotePages {

    @SerializedName("remotePages")
    private java.util.List<RemotePage> remotePages;

    public List<RemotePage> getRemotePages() {
        return remotePages;
    }

    public void setRemotePages(List<RemotePage> remotePages) {
        this.remotePages = remotePages;
    }
}

/*
 * Gson wrapper holding two LiveChatServerConfiguration sets under the keys archive and live.
 * Either getter returns null if its key is absent.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LiveChatServerConfigurations {
	@SerializedName("archive")
	private LiveChatServerConfiguration archive;

	@SerializedName("live")
	private LiveChatServerConfiguration live;

	public LiveChatServerConfiguration getArchive() {
		return archive;
	}

	public LiveChatServerConfiguration getLive() {
		return live;
	}

    public void setArchive(LiveChatServerConfiguration archive) {
        this.archive = archive;
    }

    public void setLive(LiveChatServerConfiguration live) {
        this.live = live;
    }
}

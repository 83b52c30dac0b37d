/*
 * Groups a chat server configuration and a country configuration under the JSON keys
 * "chatServerConfiguration" and "slingCountryConfiguration". Both are set by the constructor or by
 * Gson, and the class has getters but no setters.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class ServerConfiguration {

    @SerializedName("chatServerConfiguration")
    private ChatServerConfiguration chatServerConfiguration;

    @SerializedName("slingCountryConfiguration")
    private SlingCountryConfiguration slingCountryConfiguration;

    /**
     * Keeps the chat and country configuration references as given. A null argument leaves the
     * matching getter returning null.
     */
    public ServerConfiguration(ChatServerConfiguration chatServerConfiguration,
                               UtterStorageConfiguration utterStorageConfiguration,
                               SlingCountryConfiguration slingCountryConfiguration) {
        this.chatServerConfiguration = chatServerConfiguration;
        this.slingCountryConfiguration = slingCountryConfiguration;
    }

    public ChatServerConfiguration getChatServerConfiguration() {
        return chatServerConfiguration;
    }

    public SlingCountryConfiguration getSlingCountryConfiguration() {
        return slingCountryConfiguration;
    }
}

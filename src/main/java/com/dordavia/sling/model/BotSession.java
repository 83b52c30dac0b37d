/*
 * Pairs a bot session conversation with an optional rating request, serialized under the keys
 * botSession and ratingRequest; the one-argument constructor leaves the rating null.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BotSession implements Serializable {
    @SerializedName("botSession")
    BotSessionConversation botSessionConversation;

    @SerializedName("ratingRequest")
    Rating rating;

    public BotSession(BotSessionConversation sessionConversation, Rating rating) {
        this.botSessionConversation = sessionConversation;
        this.rating = rating;
    }

    public BotSession(BotSessionConversation sessionConversation) {
        this.botSessionConversation = sessionConversation;
    }
}

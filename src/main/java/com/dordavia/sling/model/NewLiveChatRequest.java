/*
 * Builds the body for opening a live chat, which Gson maps to JSON; the constructor copies its
 * arguments, turns the tag list into an array and wraps the bot file name in a metadata object
 * serialized under metaData.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NewLiveChatRequest {

  @SerializedName("learnerId") String userName;
  @SerializedName("initialMessage") LiveChatConversation initialMessage;
  @SerializedName("premium") boolean isPremium;
  @SerializedName("cf") String comingFrom;
  @SerializedName("tags") String[] tags;
  @SerializedName("title") String title;
  @SerializedName("metaData") NewLiveChatRequestMetaData newLiveChatRequestMetaData;

  public NewLiveChatRequest(String userName, LiveChatConversation initialMessage, boolean isPremium,
      String comingFrom, ArrayList<String> tags, String title, String botFileName) {
    this.userName = userName;
    this.initialMessage = initialMessage;
    this.isPremium = isPremium;
    this.comingFrom = comingFrom;
    // A null tag list stays null, so Gson leaves the tags key out by default; an empty list
    // becomes an empty array.
    this.tags = tags == null ? null : tags.toArray(new String[0]);
    this.title = title;
    this.newLiveChatRequestMetaData = new NewLiveChatRequestMetaData(botFileName);
  }
}

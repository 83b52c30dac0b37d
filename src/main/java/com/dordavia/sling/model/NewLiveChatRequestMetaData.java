/*
 * Holds the nested metaData object of a new live chat request, which carries only the bot file
 * name.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class NewLiveChatRequestMetaData {

  @SerializedName("botFileName") String botFileName;

  public NewLiveChatRequestMetaData(String botFileName) {
    this.botFileName = botFileName;
  }
}

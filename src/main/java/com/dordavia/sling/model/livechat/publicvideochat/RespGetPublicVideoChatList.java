/*
 * Gson response wrapper whose JSON "chats" array becomes a list of PublicVideoChat; the list stays
 * null when the key is absent.
 */
package com.dordavia.sling.model.livechat.publicvideochat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RespGetPublicVideoChatList {
    
    @SerializedName("chats")
    List<PublicVideoChat> publicVideoChats;

    public List<PublicVideoChat> getPublicVideoChats() {
        return publicVideoChats;
    }
}

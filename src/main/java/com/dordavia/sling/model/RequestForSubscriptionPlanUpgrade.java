/*
 * Builds the request body for an outgoing text message that Gson turns into JSON under the keys
 * "subid", "pwd", "sender", "sendto", "msgtext" and "msgtype". The caller supplies only the
 * recipient and the text. The constructor fills the other four fields from the class constants.
 * Getters and setters cover the five string fields, and the message type is fixed once built.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class RequestForSubscriptionPlanUpgrade {

    /**
     * These four constants are the only source for subid, pwd, sender and msgtype. Every instance
     * starts with identical values until a setter overrides the strings.
     */
    private static final String SUB_ID = "YOUR_SUB_ID";
    private static final String PWD = "YOUR_PASSWORD";
    private static final String SENDER = "YOUR_SENDER_ID";
    private static final int MSG_TYPE = 0;

    @SerializedName("subid") private String subid;
    @SerializedName("pwd") private String pwd;
    @SerializedName("sender") private String sender;
    @SerializedName("sendto") private String sendto;
    @SerializedName("msgtext") private String msgtext;
    /**
     * Has no getter or setter, so it always serializes as MSG_TYPE, which is 0.
     */
    @SerializedName("msgtype") private int msgtype;

    /**
     * subscriptionNumber becomes "sendto" and message becomes "msgtext". Both are stored as
     * passed, including null.
     */
    public RequestForSubscriptionPlanUpgrade(String subscriptionNumber, String message){
        subid = SUB_ID;
        pwd = PWD;
        sender = SENDER;
        this.sendto = subscriptionNumber;
        this.msgtext = message;
        this.msgtype = MSG_TYPE;
    }

    public String getMsgtext() {
        return msgtext;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSender() {
        return sender;
    }

    public String getSendto() {
        return sendto;
    }

    public String getSubid() {
        return subid;
    }

    public void setMsgtext(String msgtext) {
        this.msgtext = msgtext;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSendto(String sendto) {
        this.sendto = sendto;
    }

    public void setSubid(String subid) {
        this.subid = subid;
    }
}

/*
 * Holds chat server connection settings. Host, service name, port and domain come from the
 * serialized keys through Gson. resourceName, packetReplyTimeout and sendPresence start from local
 * defaults, and setters can replace any of them.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class ChatServerConfiguration {
    @SerializedName("serverIp")
    private String customServer;
    @SerializedName("serviceName")
    private String serviceName;
    @SerializedName("serverPort")
    private int port;
    @SerializedName("serverDomain")
    private String domain;

    private String resourceName = "Smack-Android";
    private int packetReplyTimeout = 500;
    private boolean sendPresence = true;

    public String getCustomServer() {
        return customServer;
    }

    public String getDomain() {
        return domain;
    }

    public int getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    public int getPort() {
        return port;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isSendPresence() {
        return sendPresence;
    }

    public void setCustomServer(String customServer) {
        this.customServer = customServer;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPacketReplyTimeout(int packetReplyTimeout) {
        this.packetReplyTimeout = packetReplyTimeout;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}

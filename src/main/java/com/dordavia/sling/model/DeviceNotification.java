/*
 * Plain holder for the text of one device notification (its title, body and ticker line) plus an
 * int type. The constructor takes the type first, then the three strings in title, content, ticker
 * order.
 */
package com.dordavia.sling.model;

public class DeviceNotification {
    /**
     * These fields are package-private, so other classes in this package can read and write them
     * without the accessors.
     */
    String contentText;
    String contentTitle;
    String tickerText;
    int type;

    public String getContentText() {
        return contentText;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getTickerText() {
        return tickerText;
    }

    public int getType() {
        return type;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public void setType(int type) {
        this.type = type;
    }

    public DeviceNotification(int type, String contentTitle, String contentText, String tickerText) {
        this.type = type;
        this.contentTitle = contentTitle;
        this.contentText = contentText;
        this.tickerText = tickerText;
    }
}

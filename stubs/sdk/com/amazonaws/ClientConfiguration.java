/*
 * Holds only time-outs; the SDK class also has proxy and retry settings.
 */
package com.amazonaws;

/** Stand-in for the AWS SDK's ClientConfiguration: the S3 stand-in's time-outs. */
public class ClientConfiguration {

    private int connectionTimeout = 15_000;
    private int socketTimeout = 15_000;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}

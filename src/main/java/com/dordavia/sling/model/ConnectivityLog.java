/*
 * Records one connectivity event: when it happened, over which medium, with which status and with
 * which connection type. Medium and status are held as enums. They can also be built from ordinals
 * through the index constructor and read back as ordinals through the int getters, so an entry can
 * be stored as plain numbers and rebuilt. toString joins the formatted time and the three values
 * into one comma-separated line.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.TimeUtils;

public class ConnectivityLog {
    public long ts;
    public int connType;
    public ConnectionMedium connMedium;
    public ConnectionStatus connStatus;

    public enum ConnectionMedium {
        CONN_MEDIUM_SMACK,
        CONN_MEDIUM_INTERNET;

        @Override
        public String toString() {
            String toString;
            switch (this) {
                case CONN_MEDIUM_INTERNET:
                    toString = "Internet";
                    break;
                case CONN_MEDIUM_SMACK:
                    toString = "smack";
                    break;
                default:
                    toString = "unknown";
                    break;
            }
            return toString;
        }
    }

    public enum ConnectionStatus {
        CONN_STATUS_CONNECTED,
        CONN_STATUS_DISCONNECTED,
        CONN_STATUS_RECONNECTED;

        @Override
        public String toString() {
            String toString;
            switch (this) {
                case CONN_STATUS_CONNECTED:
                    toString = "connected";
                    break;
                case CONN_STATUS_DISCONNECTED:
                    toString = "disconnected";
                    break;
                case CONN_STATUS_RECONNECTED:
                    toString = "reconnected";
                    break;
                default:
                    toString = "unknown";
                    break;
            }
            return toString;
        }
    }

    public ConnectivityLog(long ts, int connMediumIndex, int connType, int connStatusIndex) {
        this.ts = ts;
        // The indices are enum ordinals: medium 1 gives CONN_MEDIUM_INTERNET and status 2 gives
        // CONN_STATUS_RECONNECTED. An index outside the enum throws
        // ArrayIndexOutOfBoundsException, and reordering either enum changes what stored ordinals
        // mean.
        this.connMedium = ConnectionMedium.values()[connMediumIndex];
        this.connStatus = ConnectionStatus.values()[connStatusIndex];
        this.connType = connType;
    }

    public ConnectivityLog(long ts, ConnectionMedium connMedium, int connType, ConnectionStatus connStatus) {
        this.ts = ts;
        this.connMedium = connMedium;
        this.connStatus = connStatus;
        this.connType = connType;
    }

    /**
     * Returns the ordinal rather than the enum, which is the same value the index constructor
     * expects back.
     */
    public int getConnMedium() {
        return connMedium.ordinal();
    }

    public int getConnStatus() {
        return connStatus.ordinal();
    }

    public int getConnType() {
        return connType;
    }

    public long getTs() {
        return ts;
    }

    public void setConnMedium(ConnectionMedium connMedium) {
        this.connMedium = connMedium;
    }

    public void setConnStatus(ConnectionStatus connectionStatus) {
        this.connStatus = connectionStatus;
    }

    public void setConnType(int connType) {
        this.connType = connType;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    @Override
    public String toString() {
        // Produces the timestamp, medium, status and type name separated by " , ", with the
        // timestamp in dd_MM_HH_mm_ss_SSS form. A null medium or status throws
        // NullPointerException here.
        return TimeUtils.formatMillis("dd_MM_HH_mm_ss_SSS", this.ts) + " , " + this.connMedium.toString() + " , " + this.connStatus.toString() + " , " + NetworkUtils.getConnectionTypeName(-1, this.connType);
    }
}

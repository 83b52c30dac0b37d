/*
 * Six named connection states, declared in this order.
 */
package com.dordavia.sling.util;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    CONFLICT,
    RECONNECTED
}

/*
 * Five presence states: unavailable, available, in session, offline and error.
 */
package com.dordavia.sling.util;

public enum PresenceStatus {
    UNAVAILABLE, AVAILABLE, IN_SESSION, OFFLINE, ERROR;
}

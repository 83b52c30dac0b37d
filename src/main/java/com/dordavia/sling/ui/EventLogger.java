package com.dordavia.sling.ui;

import common.framework.core.event.EventCenter;

public class EventLogger {
    /**
     * Returns whatever notifyListeners returns for that event token.
     */
    public static int notifyEvent(int eventToken, int param1, Object obj) {
        return EventCenter.getInstance().forEvent(eventToken).notifyListeners(param1, obj);
    }
}

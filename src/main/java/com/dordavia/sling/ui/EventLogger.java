/*
 * Forwards param1 and obj to the listeners on the EventCenter channel numbered eventToken and
 * returns notifyListeners' result.
 */
package com.dordavia.sling.ui;

import core.framework.app.events.EventCenter;

public class EventLogger {
    public static int notifyEvent(int eventToken, int param1, Object obj) {
        return EventCenter.getInstance().getChannel(eventToken).notifyListeners(param1, obj);
    }
}

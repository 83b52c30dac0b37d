/*
 * Turns connection events from channel 15 into one callback, id 101 with a ConnectionState, for
 * the fragment that set it. Registration in onCreate is paired with removal in onDestroy, and the
 * callback always runs on the UI thread.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.util.ConnectionState;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

/**
 * A drawer screen whose fragment hears of connection changes (101) through the callback it sets:
 * ScrCatalogue and ScrHome.
 */
public class ConnectionAwareActivity extends NavigationMenuActivity {

    protected EventCallback eventListener;

    private final EventListener connectionListener = new EventListener() {
        @Override
        public int eventNotify(int eventId, final Object data) {
            // The four source ids all map to the single 101 callback, and the data must be a
            // ConnectionState or the cast in the posted runnable fails.
            if (eventId == 36 || eventId == 37 || eventId == 70 || eventId == 74) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the runnable runs, so a callback cleared after the post is
                        // not called.
                        if (eventListener != null) {
                            eventListener.onEvent(101, (ConnectionState) data);
                        }
                    }
                });
                return 2;
            }
            return 3;
        }
    };

    public void setEventListener(EventCallback listener) {
        eventListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventCenter.getInstance().getChannel(15).register(connectionListener, 1000);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the superclass teardown so that no further connection events reach
        // this activity.
        EventCenter.getInstance().getChannel(15).unregister(connectionListener);
        super.onDestroy();
    }
}

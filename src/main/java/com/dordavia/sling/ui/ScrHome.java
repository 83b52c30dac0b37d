package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.R;
import com.dordavia.sling.util.ConnectionState;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

/**
 * Course page: hosts ProductFragment for EXTRA_PRODUCT_ID and tells it of connection changes
 * (101).
 */
public class ScrHome extends NavigationMenuActivity {

    private EventCallback eventListener;

    private final EventListener connectionListener = new EventListener() {
        @Override
        public int eventNotify(int eventId, final Object data) {
            if (eventId == 36 || eventId == 37 || eventId == 70 || eventId == 74) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
        setContentView(R.layout.scr_home);
        EventCenter.getInstance().getChannel(15).register(connectionListener, 1000);

        if (savedInstanceState == null) {
            // Without extras the fragment finds no product (-1) and goes back.
            Bundle extras = getIntent().getExtras();
            ProductFragment fragment = new ProductFragment();
            fragment.setArguments(extras != null ? extras : new Bundle());
            loadFragment(fragment, R.id.flContainer);
        }
    }

    @Override
    protected void onDestroy() {
        EventCenter.getInstance().getChannel(15).unregister(connectionListener);
        super.onDestroy();
    }
}

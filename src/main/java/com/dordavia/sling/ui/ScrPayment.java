/*
 * Shows PaymentHistoryFragment and relays one kind of activity result to the listener most
 * recently set through setPaymentListener.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.R;

public class ScrPayment extends NavigationMenuActivity {

    private EventCallback paymentListener;

    public void setPaymentListener(final EventCallback paymentListener) {
        this.paymentListener = paymentListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request 6523 is forwarded, as event 89763 with the result
        // intent. Nothing is sent while no listener is set.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6523) {
                if (paymentListener != null) {
                    paymentListener.onEvent(89763, data);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_payment);

        loadFragment(new PaymentHistoryFragment(), R.id.flContainer);
    }
}

package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Stand-in for the Fortumo payment screen: it closes at once with billing status FAILED (see PaymentResponse). */
public class MpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(PaymentResponse.EXTRA_BILLING_STATUS, PaymentResponse.BILLING_STATUS_FAILED));
        finish();
    }
}

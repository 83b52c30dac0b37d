package mp;

import android.content.Intent;

/** Stand-in for the Fortumo SDK's PaymentResponse: what the stand-in payment screen returned. */
public class PaymentResponse {

    static final String EXTRA_BILLING_STATUS = "billing_status";
    static final int BILLING_STATUS_FAILED = 3;

    private final Intent data;

    public PaymentResponse(Intent data) {
        this.data = data == null ? new Intent() : data;
    }

    public int getBillingStatus() {
        return data.getIntExtra(EXTRA_BILLING_STATUS, BILLING_STATUS_FAILED);
    }

    public String getPaymentCode() {
        return data.getStringExtra("payment_code");
    }

    public long getMessageId() {
        return data.getLongExtra("message_id", 0);
    }

    public String getPriceAmount() {
        return data.getStringExtra("price_amount");
    }
}

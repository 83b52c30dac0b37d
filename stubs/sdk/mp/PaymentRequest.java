package mp;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Fortumo carrier-billing SDK (a billing service): the payment intent opens the
 * stand-in MpActivity, which answers that billing failed.
 */
public class PaymentRequest {

    private final String productName;

    private PaymentRequest(String productName) {
        this.productName = productName;
    }

    public Intent toIntent(Context context) {
        return new Intent(context, MpActivity.class).putExtra("product_name", productName);
    }

    public static class PaymentRequestBuilder {
        private String productName;

        public PaymentRequestBuilder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        /**
         * This stub ignores the service id and secret, which the Fortumo SDK uses to identify the
         * payment service.
         */
        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            return this;
        }

        public PaymentRequestBuilder setType(int type) {
            return this;
        }

        public PaymentRequestBuilder setIcon(int icon) {
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(productName);
        }
    }
}

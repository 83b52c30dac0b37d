package mp;

import android.content.Context;

/** Stand-in for the Fortumo carrier-billing SDK's MpUtils (see PaymentRequest). */
public final class MpUtils {

    private MpUtils() {
    }

    /** The stand-in sends no payment broadcasts. */
    public static void enablePaymentBroadcast(Context context, String permission) {
    }
}

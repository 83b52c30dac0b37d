/*
 * Describes one payment option to show, pairing a method id with icon and text resource ids and an
 * offer flag. The constants give the method ids; each value from 1 to 11 is used exactly once,
 * with FORTUMO declared out of numeric order at 4.
 */
package com.dordavia.sling.model.payment;

public class PaymentItem {
    public static final int PAYTM = 1;
    public static final int IN_APP = 2;
    public static final int COUPON = 3;
    public static final int ROBI = 5;
    public static final int OOREDOO_MYANMAR = 6;
    public static final int FORTUMO = 4;
    public static final int OOREDOO_KUWAIT = 7;
    public static final int RAZORPAY_CARDS = 8;
    public static final int RAZORPAY_WALLETS = 9;
    public static final int RAZORPAY_NET_BANKING = 10;
    public static final int RAZORPAY_UPI = 11;

    int paymentMethodIconResId;
    int paymentMethodTextResId;
    int paymentMethod;
    String offerText;
    boolean showOffertext;

    public PaymentItem(int paymentMethod, String offerText, int paymentMethodIconResId, int paymentMethodTextResId, boolean showOffertext) {
        this.paymentMethod = paymentMethod;
        this.offerText = offerText;
        this.paymentMethodIconResId = paymentMethodIconResId;
        this.paymentMethodTextResId = paymentMethodTextResId;
        this.showOffertext = showOffertext;
    }

    public int getPaymentMethodIconResId() {
        return paymentMethodIconResId;
    }

    /**
     * Returns the paymentMethod field, which holds one of the constants above when callers pass
     * them; the constructor does not check it.
     */
    public int getPaymentMethodId() {
        return paymentMethod;
    }

    public int getPaymentMethodTextResId() {
        return paymentMethodTextResId;
    }

    public boolean isShowOffertext() {
        return showOffertext;
    }
}

/*
 * Holder, filled by its constructor, for the live-chat payment screen: whether to show top-up
 * plans, whether payment is required, and an int for the payment instruction, taken in that
 * argument order.
 */
package com.dordavia.sling.model;

public class LiveChatPaymentUIInfo {
    int paymentInstructionRes;
    boolean isPaymentNecessary;
    boolean showTopupPlans;

    public int getPaymentInstruction() {
        return paymentInstructionRes;
    }

    public boolean isPaymentNecessary() {
        return isPaymentNecessary;
    }

    public boolean showTopupPlans() {
        return showTopupPlans;
    }

    public LiveChatPaymentUIInfo(boolean showTopupPlans, boolean isPaymentNecessary, int paymentInstructionRes) {
        this.showTopupPlans = showTopupPlans;
        this.isPaymentNecessary = isPaymentNecessary;
        this.paymentInstructionRes = paymentInstructionRes;
    }
}

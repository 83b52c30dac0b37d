/*
 * Wraps the list Gson reads from the paymentHistoryList key; the getter returns the stored list
 * itself, so a caller's changes show in this response, and the list is null if the key was absent.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PaymentHistoryResponse {
    @SerializedName("paymentHistoryList")
    private ArrayList<PaymentHistoryItem> paymentHistoryList;

    public PaymentHistoryResponse(ArrayList<PaymentHistoryItem> paymentHistoryList) {
        this.paymentHistoryList = paymentHistoryList;
    }

    public ArrayList<PaymentHistoryItem> getPaymentHistoryList() {
        return paymentHistoryList;
    }

    public void setPaymentHistoryList(ArrayList<PaymentHistoryItem> paymentHistoryList) {
        this.paymentHistoryList = paymentHistoryList;
    }
}

/*
 * Status and amount pair set once by the constructor and mapped to the JSON keys "status" and
 * "amount"; the amount is kept as a string.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class FirebasePaymentResult {
    @SerializedName("status")
    int status;
    @SerializedName("amount")
    String amount;

    public FirebasePaymentResult(int status, String amount) {
        this.status = status;
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }
}

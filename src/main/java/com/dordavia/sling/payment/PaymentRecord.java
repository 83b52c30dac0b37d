/*
 * Holds the details of one payment, with six constructors that each set a different subset of
 * fields: store purchase fields with or without a quantity, order and SKU only, a carrier billing
 * config, a carrier id, or a Fortumo config. Fields a constructor omits stay null and quantity
 * stays 0. No setters are defined, so the values are fixed once built.
 */
package com.dordavia.sling.payment;

import com.dordavia.sling.model.payment.CarrierBillingConfig;
import com.dordavia.sling.model.payment.FortumoConfig;

public class PaymentRecord
{

    private String orderId;
    private String paymentMethod;
    private String sku, purchaseToken;
    private String purchaseTime;
    private String paymentCode;
    private String carrierId;
    /**
     * Set only by the seven-argument constructor; records built any other way have 0.
     */
    private int quantity;
    private FortumoConfig fortumoConfig;
    private CarrierBillingConfig carrierBillingConfig;

    /**
     * Same as the seven-argument constructor but leaves quantity at 0.
     */
    public PaymentRecord(String orderId, String sku, String purchaseTime, String purchaseToken, String paymentCode, String paymentMethod) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.paymentCode = paymentCode;
        this.paymentMethod = paymentMethod;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public CarrierBillingConfig getCarrierBillingConfig() {
        return carrierBillingConfig;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public FortumoConfig getFortumoConfig() {
        return fortumoConfig;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public int getQuantity() {
        return quantity;
    }

    public PaymentRecord(String orderId, String sku, String purchaseTime, String purchaseToken, String paymentCode, String paymentMethod, int quantity) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.paymentCode = paymentCode;
        this.paymentMethod = paymentMethod;
        this.quantity = quantity;
    }

    /**
     * Sets only order id, SKU and method, so purchase time, token and payment code remain null.
     */
    public PaymentRecord(String orderId, String sku, String paymentMethod) {
        this.orderId = orderId;
        this.sku = sku;
        this.paymentMethod = paymentMethod;
    }

    /**
     * The three two-argument constructors differ only in the type of the first parameter, so a
     * bare null first argument does not compile; cast it to pick one.
     */
    public PaymentRecord(CarrierBillingConfig carrierBillingConfig, String paymentMethod) {
        this.carrierBillingConfig = carrierBillingConfig;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Sets only carrierId and paymentMethod, so getCarrierBillingConfig returns null for such a
     * record.
     */
    public PaymentRecord(String carrierId, String paymentMethod) {
        this.carrierId = carrierId;
        this.paymentMethod = paymentMethod;
    }

    public PaymentRecord(FortumoConfig fortumoConfig, String paymentMethod) {
        this.fortumoConfig = fortumoConfig;
        this.paymentMethod = paymentMethod;
    }
}

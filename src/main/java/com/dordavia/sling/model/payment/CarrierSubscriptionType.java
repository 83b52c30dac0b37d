package com.dordavia.sling.model.payment;

/**
 * The user's carrier subscription, as the carrier's header enrichment reports it in subsType.
 */
public enum CarrierSubscriptionType {
    PREPAID(1),
    POSTPAID(2),
    BLOCK(3);

    private final int value;

    CarrierSubscriptionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value, such as -1 before any report, counts as postpaid.
     */
    public static CarrierSubscriptionType get(int value) {
        for (CarrierSubscriptionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return POSTPAID;
    }
}

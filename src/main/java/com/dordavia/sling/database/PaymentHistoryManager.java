/*
 * Eagerly created singleton that forwards two calls to a single PaymentHistoryDao: saving one
 * payment history item and reading the full history.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.payment.PaymentHistoryItem;

import java.util.ArrayList;

public class PaymentHistoryManager {

    private PaymentHistoryDao dao;
    private static final PaymentHistoryManager instance = new PaymentHistoryManager();

    private PaymentHistoryManager() {
        this.dao = new PaymentHistoryDao();
    }

    public static PaymentHistoryManager getInstance() {
        return instance;
    }

    /**
     * The boolean is the DAO's result, passed back unchanged.
     */
    public boolean savePaymentHistoryItem(PaymentHistoryItem item) {
        return dao.savePayment(item);
    }

    public ArrayList<PaymentHistoryItem> getPaymentHistory() {
        return dao.getPaymentHistory();
    }

}

/*
 * Maps PaymentHistoryItem objects to and from rows of the payment_history table. savePayment
 * inserts one item. getPaymentHistory reads back the current session user's payments, newest
 * first. migrateAmountToDouble is a static schema migration that works on a SQLiteDatabase it is
 * given rather than the inherited db. It renames the old table, creates a new one with a REAL
 * amount column, copies each old row across through cursorToContentValues, and then drops the
 * renamed table.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordavia.sling.model.payment.PaymentHistoryItem;

import java.util.ArrayList;

import core.framework.common.logging.Logger;

public class PaymentHistoryDao extends BaseDao {

    /**
     * The keys here must match the column names that cursorToPaymentHistoryItem reads back, so a
     * new column has to be added in both places.
     */
    private static ContentValues toContentValues(PaymentHistoryItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userName", item.getUserName());
        contentValues.put("planId", item.getPlanId());
        contentValues.put("paymentMethodId", item.getPaymentMethodId());
        contentValues.put("transactionId", item.getTransactionId());
        contentValues.put("amount", item.getAmount());
        contentValues.put("currencyCode", item.getCurrencyCode());
        contentValues.put("orderId", item.getOrderId());
        contentValues.put("paymentMode", item.getPaymentMode());
        contentValues.put("paymentTS", item.getPaymentTS());
        contentValues.put("paymentStatus", item.getPaymentStatus());
        contentValues.put("paymentStatusCode", item.getPaymentStatusCode());
        contentValues.put("slingTxnId", item.getSlingTxnId());
        contentValues.put("catalogueId", item.getCatalogueId());
        contentValues.put("categoryId", item.getCategoryId());
        contentValues.put("productId", item.getProductId());
        return contentValues;
    }

    /**
     * Called only by the migration. It turns a row of the renamed old table into values for the
     * new table.
     */
    private static ContentValues cursorToContentValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userName", cursor.getString(cursor.getColumnIndex("userName")));
        contentValues.put("planId", cursor.getInt(cursor.getColumnIndex("planId")));
        contentValues.put("paymentMethodId", cursor.getInt(cursor.getColumnIndex("paymentMethodId")));
        contentValues.put("transactionId", cursor.getString(cursor.getColumnIndex("transactionId")));
        // The old amount is read with getInt and stored as a double, so a stored 199 becomes 199.0
        // in the new REAL column.
        contentValues.put("amount", (double) cursor.getInt(cursor.getColumnIndex("amount")));
        // currencyCode is not copied: every migrated row gets the fixed value INR, whatever the
        // old row held.
        contentValues.put("currencyCode", "INR");
        contentValues.put("orderId", cursor.getString(cursor.getColumnIndex("orderId")));
        contentValues.put("paymentMode", cursor.getString(cursor.getColumnIndex("paymentMode")));
        contentValues.put("paymentTS", cursor.getLong(cursor.getColumnIndex("paymentTS")));
        contentValues.put("paymentStatus", cursor.getString(cursor.getColumnIndex("paymentStatus")));
        contentValues.put("paymentStatusCode", cursor.getInt(cursor.getColumnIndex("paymentStatusCode")));
        contentValues.put("slingTxnId", cursor.getString(cursor.getColumnIndex("slingTxnId")));
        contentValues.put("catalogueId", cursor.getInt(cursor.getColumnIndex("catalogueId")));
        contentValues.put("categoryId", cursor.getInt(cursor.getColumnIndex("categoryId")));
        contentValues.put("productId", cursor.getInt(cursor.getColumnIndex("productId")));
        return contentValues;
    }

    /**
     * The steps run in a fixed order: rename, create, copy, drop. A failed rename, create or drop
     * is caught and logged, and the remaining steps still run. The copy and the drop both address
     * the renamed table by the name tempPaymentHistory.
     */
    public static void migrateAmountToDouble(SQLiteDatabase sqLiteDatabase) {
        //rename original table
        try {
            sqLiteDatabase.execSQL("ALTER TABLE payment_history  RENAME TO " + "tempPaymentHistory");
                Logger.log(Log.INFO, "PaymentHistoryData", "migrateForAmountInDouble : Payment History Original table renamed : ");
        } catch (Exception e) {
                Logger.log(Log.ERROR, "PaymentHistoryData", "migrateForAmountInDouble : Payment History Original table rename failed:" + e.getMessage());
        }
        //create new table
        try {
            // IF NOT EXISTS keeps an existing payment_history with its old schema, for example
            // when the rename above failed. orderId is NOT NULL and UNIQUE, so during the copy a
            // row with a null or repeated orderId is refused.
            String createTableQuery = "CREATE TABLE IF NOT EXISTS payment_history  ("
                    + " userName TEXT  , "
                    + "planId INTEGER  , "
                    + "paymentMethodId INTEGER  , "
                    + "transactionId TEXT  , "
                    + "amount REAL  , "
                    + "currencyCode TEXT  , "
                    + "orderId TEXT  NOT NULL  UNIQUE  , "
                    + "paymentMode TEXT  , "
                    + "paymentTS long  , "
                    + "paymentStatus TEXT  , "
                    + "paymentStatusCode INTEGER  , "
                    + "slingTxnId TEXT  , "
                    + "catalogueId INTEGER  , "
                    + "categoryId INTEGER  , "
                    + "productId INTEGER "
                    + ");";
            sqLiteDatabase.execSQL(createTableQuery);
                Logger.log(Log.INFO, "PaymentHistoryData", "migrateForAmountInDouble : Payment History Created new table : ");
        } catch (Exception e) {
                Logger.log(Log.ERROR, "PaymentHistoryData", "migrateForAmountInDouble : Payment History Created new table failed :" + e.getMessage());
        }
        //copy data from original table to the new table
        int newRowsAdded = 0;
        Cursor planData = sqLiteDatabase.rawQuery("SELECT * FROM " + "tempPaymentHistory", null);
        if (planData != null) {
            planData.moveToFirst();
            if (planData.getCount() > 0) {
                    Logger.log(Log.INFO, "PaymentHistoryData", "migrateForAmountInDouble : Payment History Old table rows : " + planData.getCount());
                // moveToFirst has already positioned the cursor, so the do-while copies the first
                // row before it advances.
                do {
                    try {
                        // The per-row try lets one failing row be logged without stopping the rest
                        // of the copy. SQLiteDatabase.insert returns -1 instead of throwing on a
                        // constraint conflict, which is why the row id is checked as well.
                        long row = sqLiteDatabase.insert("payment_history ", null, cursorToContentValues(planData));
                        if (row != -1)
                            newRowsAdded++;
                    } catch (Exception e) {
                            Logger.log(Log.ERROR, "PaymentHistoryData", "migrateForAmountInDouble : Payment History Error in getting plan row : " + e.getMessage());
                    }
                }
                while (planData.moveToNext());
                    Logger.log(Log.INFO, "PaymentHistoryData", "migrateForAmountInDouble : Payment History new table rows added : " + newRowsAdded);
            }
            planData.close();
        }
        //drop the original table
        String deleteTableQuery = "DROP TABLE " + "tempPaymentHistory";
        try {
            sqLiteDatabase.execSQL(deleteTableQuery);
                Logger.log(Log.ERROR, "PaymentHistoryData", "migrateForAmountInDouble : Dropping Payment History temp table succeeded :");
        } catch (Exception e) {
                Logger.log(Log.ERROR, "PaymentHistoryData", "migrateForAmountInDouble : Dropping Payment History temp table failed  :" + e.getMessage());
        }
    }

    /**
     * Arguments must follow the PaymentHistoryItem constructor's order. amount is read with
     * getDouble, which matches the REAL column the migration creates.
     */
    private static PaymentHistoryItem cursorToPaymentHistoryItem(Cursor cursor) {
        return new PaymentHistoryItem(cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("planId")),
                cursor.getInt(cursor.getColumnIndex("paymentMethodId")),
                cursor.getString(cursor.getColumnIndex("transactionId")),
                cursor.getDouble(cursor.getColumnIndex("amount")),
                cursor.getString(cursor.getColumnIndex("currencyCode")),
                cursor.getString(cursor.getColumnIndex("orderId")),
                cursor.getString(cursor.getColumnIndex("paymentMode")),
                cursor.getLong(cursor.getColumnIndex("paymentTS")),
                cursor.getString(cursor.getColumnIndex("paymentStatus")),
                cursor.getInt(cursor.getColumnIndex("paymentStatusCode")),
                cursor.getString(cursor.getColumnIndex("slingTxnId")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("productId")));
    }

    /**
     * Returns false when insert reports -1, for example when the row breaks a constraint such as a
     * unique orderId.
     */
    public boolean savePayment(PaymentHistoryItem paymentHistoryItem) {
        long row = db.insert("payment_history ", null, toContentValues(paymentHistoryItem));
        return row != -1;
    }

    /**
     * Filters on the current session user's name from UserSessionManager, not on a name passed in.
     * Results are sorted by paymentTS descending. An empty list is returned when the cursor is
     * null or nothing matches.
     */
    public ArrayList<PaymentHistoryItem> getPaymentHistory() {
        ArrayList<PaymentHistoryItem> paymentHistoryItems = new ArrayList<>();
        String[] args = {UserSessionManager.getInstance().getUserName()};
        Cursor paymentList = db.query(true, "payment_history ",
                null,
                "? = userName",
                args, null, null,
                "paymentTS DESC",
                null);
        if (paymentList != null) {
            if (paymentList.moveToFirst()) {
                do {
                    paymentHistoryItems.add(cursorToPaymentHistoryItem(paymentList));
                } while (paymentList.moveToNext());
            }
            paymentList.close();
        }
        return paymentHistoryItems;
    }
}

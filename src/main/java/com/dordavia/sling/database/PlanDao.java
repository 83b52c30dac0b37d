/*
 * Stores subscription plans in the SQLite plan table and reads them back, either alone or joined
 * with product_plan_mapping to select plans by product, type and availability. Incoming
 * PlanSubscription objects become rows through toContentValues and savePlan's replace. Each method
 * that returns Plan objects builds them through cursorToPlan, so both converters must use the same
 * column names. The two methods taking sortOrder wrap each Plan in a PlanItemViewModel and reorder
 * the list with PlanComparator. The static methods work on a database handle passed in, while the
 * instance methods use the db inherited from BaseDao.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSubscription;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import core.framework.common.logging.Logger;

/**
 * Data Access Object for the Plan table
 */
public class PlanDao extends BaseDao {

    /**
     * Empties the plan table through the handle the caller supplies rather than the inherited db;
     * a null where clause removes every row.
     */
    public static boolean deleteAllPlans(SQLiteDatabase db) {
        return db.delete("plan", null, null) != -1;
    }

    /**
     * Converts a subscription to content values
     */
    private static ContentValues toContentValues(PlanSubscription plan) {
        ContentValues contentValues = new ContentValues();

        // planId arrives as a string and must parse as a decimal int: parseInt throws
        // NumberFormatException on null or non-numeric text, and savePlan does not catch it.
        contentValues.put("planId", Integer.parseInt(plan.getPlanId()));
        contentValues.put("planName", plan.getPlanTitle());
        contentValues.put("planDescription", plan.getPlanDescription());
        contentValues.put("planValidity", plan.getPlanValidity());
        contentValues.put("planAmount", plan.getAmount());
        contentValues.put("noOfLiveSessions", plan.getMaxLiveSessions());
        contentValues.put("planTypeId", plan.getPlanType());
        contentValues.put("skuId", plan.getSkuId());
        contentValues.put("promotionalPlanAmount", plan.getPromotionalPlanAmount());
        contentValues.put("noOfBotSessions", plan.getMaxBotSessions());
        // A plan without a Fortumo config is stored with fortumoConfigId 0 rather than null.
        contentValues.put("fortumoConfigId", plan.getFortumoConfig() != null ? plan.getFortumoConfig().getFortumoConfigId() : 0);
        contentValues.put("offer", plan.getOffer());
        contentValues.put("summary", plan.getPlanSummary());
        // summary and sortKey are written here but not by the migration copy, so after a migration
        // they only get values again when plans are saved anew.
        contentValues.put("sortKey", plan.getSortKey());
        return contentValues;
    }

    /**
     * Copies one row of tempPlan into values for the rebuilt plan table. summary and sortKey are
     * not copied, so migrated rows get a null summary and the column default sortKey 0. Amounts
     * are read as double, so an old 9.99 arrives as 9.99.
     */
    private static ContentValues cursorToContentValues(Cursor cursor) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("planId", cursor.getInt(cursor.getColumnIndex("planId")));
        contentValues.put("planName", cursor.getString(cursor.getColumnIndex("planName")));
        contentValues.put("planDescription", cursor.getString(cursor.getColumnIndex("planDescription")));
        contentValues.put("planValidity", cursor.getInt(cursor.getColumnIndex("planValidity")));
        contentValues.put("planAmount", cursor.getDouble(cursor.getColumnIndex("planAmount")));
        contentValues.put("noOfLiveSessions", cursor.getInt(cursor.getColumnIndex("noOfLiveSessions")));
        contentValues.put("planTypeId", cursor.getInt(cursor.getColumnIndex("planTypeId")));
        contentValues.put("skuId", cursor.getString(cursor.getColumnIndex("skuId")));
        contentValues.put("promotionalPlanAmount", cursor.getDouble(cursor.getColumnIndex("promotionalPlanAmount")));
        contentValues.put("noOfBotSessions", cursor.getInt(cursor.getColumnIndex("noOfBotSessions")));
        contentValues.put("fortumoConfigId", cursor.getInt(cursor.getColumnIndex("fortumoConfigId")));
        contentValues.put("offer", cursor.getString(cursor.getColumnIndex("offer")));

        return contentValues;
    }

    /**
     * Converts cursor to intended object
     */
    private static Plan cursorToPlan(Cursor cursor) {
        // Columns are looked up by name, so this works for any query that returns the plan
        // columns, including the joins that select plan.*; the argument order must match the Plan
        // constructor, with summary and sortKey last.
        Plan plan = new Plan(
                cursor.getInt(cursor.getColumnIndex("planId")),
                cursor.getString(cursor.getColumnIndex("planName")),
                cursor.getString(cursor.getColumnIndex("planDescription")),
                cursor.getInt(cursor.getColumnIndex("planValidity")),
                cursor.getDouble(cursor.getColumnIndex("planAmount")),
                cursor.getInt(cursor.getColumnIndex("noOfLiveSessions")),
                cursor.getInt(cursor.getColumnIndex("planTypeId")),
                cursor.getString(cursor.getColumnIndex("skuId")),
                cursor.getDouble(cursor.getColumnIndex("promotionalPlanAmount")),
                cursor.getInt(cursor.getColumnIndex("noOfBotSessions")),
                cursor.getInt(cursor.getColumnIndex("fortumoConfigId")),
                cursor.getString(cursor.getColumnIndex("offer")),
                cursor.getString(cursor.getColumnIndex("summary")),
                cursor.getInt(cursor.getColumnIndex("sortKey"))
        );

        return plan;
    }

    /**
     * Rebuilds plan so that planAmount and promotionalPlanAmount become REAL. It renames the table
     * to tempPlan, creates the new table, copies the rows and drops tempPlan. The order matters:
     * rows are read from tempPlan only after the new plan table exists, and tempPlan is dropped
     * only after the copy. The rename, create and drop steps each catch and log their own
     * exception, so the next step still runs.
     */
    public static void migrate(SQLiteDatabase db) {
        String TEMP_PLAN_TABLE_NAME = "tempPlan";
        try {
            db.execSQL("ALTER TABLE plan RENAME TO " + TEMP_PLAN_TABLE_NAME);
            Logger.log(Log.INFO, "PlanData", "migrateForAmountInDouble : Plan Original table renamed : ");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "PlanData", "migrateForAmountInDouble : Plan Original table rename failed:" + e.getMessage());
        }

        // Recreate new table
        try {
            // Because of IF NOT EXISTS, if the rename above failed, the existing plan table is
            // left as it is and no new schema is created.
            db.execSQL("CREATE TABLE IF NOT EXISTS plan ( planId" + " INTEGER " + " PRIMARY KEY " + " , planName" + " TEXT " + " , planDescription" + " TEXT " + " , planValidity" + " INTEGER " + " , planAmount" + " REAL " + " , noOfLiveSessions" + " INTEGER " + " , planTypeId" + " INTEGER " + " , skuId" + " TEXT " + " , promotionalPlanAmount" + " REAL " + " , noOfBotSessions" + " INTEGER " + " , fortumoConfigId" + " INTEGER " + " , offer" + " TEXT " + " , summary" + " TEXT " + " , sortKey" + " INTEGER " + " DEFAULT 0" + ");");
            Logger.log(Log.INFO, "PlanData", "migrateForAmountInDouble : Plan Created new table : ");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "PlanData", "migrateForAmountInDouble : Plan Created new table failed :" + e.getMessage());
        }

        int plansInsertedOldTable = 0;

        // Migrate data from old table to new table
        Cursor oldTableCursor = db.rawQuery("SELECT * FROM " + TEMP_PLAN_TABLE_NAME, null);
        if (oldTableCursor != null) {
            // moveToFirst runs before the count check, so the do-while starts on the first row;
            // with zero rows the loop is never entered.
            oldTableCursor.moveToFirst();
            if (oldTableCursor.getCount() > 0) {
                Logger.log(Log.INFO, "PlanData", "migrateForAmountInDouble : Plan Old table rows : " + oldTableCursor.getCount());

                do {
                    try {
                        // If converting a row throws, the row is logged and skipped and the loop
                        // moves on. An insert that fails returns -1 and only leaves
                        // plansInsertedOldTable unchanged.
                        long success = db.insert("plan", null, PlanDao.cursorToContentValues(oldTableCursor));
                        if (success != -1)
                            plansInsertedOldTable++;
                    } catch (Exception ex) {
                        Logger.log(Log.ERROR, "PlanData", "migrateForAmountInDouble : Plan Error in getting plan row : " + ex.getMessage());
                    }
                } while (oldTableCursor.moveToNext());

                Logger.log(Log.INFO, "PlanData", "migrateForAmountInDouble : Plan new table rows added : " + plansInsertedOldTable);
            }

            oldTableCursor.close();
        }

        // Drop old table
        String DROP_TEMP_PLAN_TABLE = "DROP TABLE " + TEMP_PLAN_TABLE_NAME;

        try {
            // tempPlan is dropped whether or not every row was copied, so any rows that were not
            // copied are gone after this step.
            db.execSQL(DROP_TEMP_PLAN_TABLE);
            Logger.log(Log.ERROR, "PlanData", "migrateForAmountInDouble : Dropping plan temp table succeeded :");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "PlanData", "migrateForAmountInDouble : Dropping plan temp table failed  :" + e.getMessage());
        }
    }

    /**
     * Data access methods
     */
    public boolean savePlan(PlanSubscription plan) {
        // replace acts as INSERT OR REPLACE on the planId primary key: saving a plan whose id
        // already exists overwrites the whole row, and the result is -1 only when the write fails.
        return db.replace("plan", null, toContentValues(plan)) != -1;
    }

    /**
     * Instance counterpart of deleteAllPlans, working on the inherited db.
     */
    public boolean clearPlans() {
        return db.delete("plan", null, null) != -1;
    }

    public ArrayList<String> getSkuIds() {
        ArrayList<String> skuList = new ArrayList<>();
        // distinct=true collapses repeated sku ids and the where clause drops NULLs; empty or
        // whitespace-only ids still come back from SQL and are filtered out below.
        Cursor cursor = db.query(true, "plan", new String[]{"skuId"}, "skuId IS NOT NULL", null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String skuId = cursor.getString(cursor.getColumnIndex("skuId"));
                    if (StringUtils.isNotBlank(skuId))
                        skuList.add(skuId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return skuList;
    }

    public ArrayList<Plan> getPlansForProduct(int productId) {
        ArrayList<Plan> planList = new ArrayList<>();
        // Inner join of product_plan_mapping and plan for one product, limited to plan types 2, 3
        // and 4. Availability is not checked and there is no DISTINCT, so a plan mapped twice to
        // the product appears twice. productId is an int, so only a number is spliced into the
        // SQL.
        String str = " where product_plan_mapping.productId = " + productId +
                " AND product_plan_mapping.planId = plan.planId AND " +
                "( plan.planTypeId = 2 OR plan.planTypeId = 4 OR plan.planTypeId = 3) ;";
        String query = "select plan.* from product_plan_mapping, plan" + str;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    planList.add(cursorToPlan(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return planList;
    }

    public ArrayList<PlanItemViewModel> getAvailablePlanItems(String sortOrder) {
        ArrayList<PlanItemViewModel> planItemViewModelList = new ArrayList<>();
        // sortOrder is appended verbatim after ORDER BY planValidity, so it must be ASC, DESC or
        // empty. The Java sort below reorders the result, and because Collections.sort is stable,
        // sortOrder only decides the order of plans tied on sortKey, validity and amount.
        String planCreateStr = " where product_plan_mapping.planId = plan.planId AND product_plan_mapping.isAvailable = 1  ORDER BY planValidity " +
                sortOrder;
        // DISTINCT keeps a plan that is available under several products from appearing more than
        // once.
        String selectQuery = "select distinct plan.*" + " from product_plan_mapping, plan" + planCreateStr;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Plan plan = cursorToPlan(cursor);
                    PlanItemViewModel planItemViewModel = new PlanItemViewModel(plan);
                    planItemViewModelList.add(planItemViewModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!planItemViewModelList.isEmpty()) {
            // Example: plans with (sortKey 0, validity 7) and (sortKey 1, validity 30) come back
            // with the sortKey 1 plan first, whatever sortOrder was.
            Collections.sort(planItemViewModelList, new PlanComparator());
        }

        return planItemViewModelList;
    }

    public ArrayList<PlanItemViewModel> getPlanItemsByType(String sortOrder, int type) {
        ArrayList<PlanItemViewModel> planItemViewModelList = new ArrayList<>();
        // Same query as getAvailablePlanItems with an extra filter on one planTypeId; type is an
        // int, so only a number enters the SQL.
        String planCreateStr = " where product_plan_mapping.planId = plan.planId AND " +
                "product_plan_mapping.isAvailable = 1  AND plan.planTypeId = " + type + " ORDER BY planValidity " +
                sortOrder;
        String selectQuery = "select distinct plan.*" + " from product_plan_mapping, plan" + planCreateStr;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Plan plan = cursorToPlan(cursor);
                    PlanItemViewModel planItemViewModel = new PlanItemViewModel(plan);
                    planItemViewModelList.add(planItemViewModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!planItemViewModelList.isEmpty()) {
            Collections.sort(planItemViewModelList, new PlanComparator());
        }

        return planItemViewModelList;
    }

    public ArrayList<Plan> getAvailablePlans() {
        ArrayList<Plan> planList = new ArrayList<>();

        // Returns each available plan once, in SQLite's row order, since there is neither an ORDER
        // BY nor a Java sort.
        String selectQuery = "select distinct plan" + ".*" + " from product_plan_mapping, plan" +
                " where product_plan_mapping.planId = plan.planId AND product_plan_mapping.isAvailable = 1 ";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    planList.add(cursorToPlan(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return planList;
    }

    public ArrayList<Plan> getPlansByType(int type) {
        ArrayList<Plan> planList = new ArrayList<>();

        // Same as getAvailablePlans with an extra planTypeId filter, and likewise unsorted.
        String planCreateStr = " where product_plan_mapping.planId = plan.planId AND " +
                "product_plan_mapping.isAvailable = 1  AND plan.planTypeId = " + type;

        String selectQuery = "select distinct plan.*" + " from product_plan_mapping, plan" + planCreateStr;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    planList.add(cursorToPlan(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return planList;
    }

    public Plan getPlanById(int planId) {
        // planId is bound as a string argument, but it still matches the INTEGER column because
        // SQLite applies the column's integer affinity to the bound text.
        String selectFrom = "? = planId";
        String[] selectionArgs = {planId + ""};
        Cursor cursor = db.query(true, "plan", null, selectFrom, selectionArgs, null, null, null, null);
        // Stays null when no row has this id.
        Plan plan = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                plan = cursorToPlan(cursor);
            }
            cursor.close();
        }

        return plan;
    }

    public ArrayList<Plan> getPlansForProductAndType(int productId, int type) {
        ArrayList<Plan> planList = new ArrayList<>();

        // Like getPlansForProduct but for exactly one planTypeId; availability is not checked, and
        // duplicate mappings give duplicate entries.
        String str = " where product_plan_mapping.productId = " + productId +
                " AND product_plan_mapping.planId = plan.planId AND " +
                "plan.planTypeId = " + type + " ;";

        String selectQuery = "select plan.* from product_plan_mapping, plan" + str;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    planList.add(cursorToPlan(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return planList;
    }

    /**
     * The higher sortKey comes first. With equal sortKey, shorter validity comes first. With equal
     * sortKey and validity, the lower amount comes first.
     */
    class PlanComparator implements Comparator<PlanItemViewModel> {
        @Override
        public int compare(PlanItemViewModel o1, PlanItemViewModel o2) {
            // Example: with sortKey 5 against 2, Integer.compare(2, 5) is negative, so the sortKey
            // 5 plan sorts first. Two plans with sortKey 0 and validity 30 fall through to the
            // amount test, where 4.99 sorts before 9.99.
            if (o1.getPlan().getSortKey() != o2.getPlan().getSortKey())
                return Integer.compare(o2.getPlan().getSortKey(), o1.getPlan().getSortKey());
            if (o1.getPlan().getPlanValidity() != o2.getPlan().getPlanValidity())
                return Integer.compare(o1.getPlan().getPlanValidity(), o2.getPlan().getPlanValidity());
            return Double.compare(o1.getPlan().getPlanAmount(), o2.getPlan().getPlanAmount());
        }
    }
}

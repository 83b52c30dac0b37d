/*
 * Reads and writes trend rows in the topic table and answers counts over topic joined with
 * chapter, product, category and catalogue. Trends reach their product only through chapterId, so
 * product-level lookups go through the chapter table. Inserts come one at a time, or as a batch
 * under fixed catalogue, category, product and chapter ids. clearTrends empties the whole table.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;
import java.util.List;

public class TrendDao extends BaseDao {
    /**
     * Reads thirteen columns by name. isExpertEnabled becomes a boolean by comparing it with 1,
     * while the other flags stay ints.
     */
    private Trend cursorToTrend(Cursor cursor) {
        Trend trend = new Trend(cursor.getInt(cursor.getColumnIndex("trendId")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getLong(cursor.getColumnIndex("chapterId")),
                cursor.getString(cursor.getColumnIndex("topic")),
                cursor.getInt(cursor.getColumnIndex("isLockedTrend")),
                cursor.getInt(cursor.getColumnIndex("isLearnBot")),
                cursor.getInt(cursor.getColumnIndex("isTestBot")),
                cursor.getInt(cursor.getColumnIndex("isSeparator")),
                cursor.getString(cursor.getColumnIndex("botFileName")),
                cursor.getInt(cursor.getColumnIndex("sortKey")),
                (cursor.getInt(cursor.getColumnIndex("isExpertEnabled")) == 1));
        return trend;
    }

    public long insertTrend(Trend trend) {
        ContentValues row = new ContentValues();
        // A trendId of 0 or less is left out of the row rather than stored.
        if (trend.getTrendId() > 0)
            row.put("trendId", trend.getTrendId());
        row.put("catalogueId", trend.getCatalogueId());
        row.put("categoryId", trend.getCategoryId());
        row.put("productId", trend.getProductId());
        row.put("chapterId", trend.getChapterId());
        row.put("botFileName", trend.getBotFileName());
        row.put("isLockedTrend", trend.isLocked());
        row.put("isLearnBot", trend.getIsLearnBot());
        row.put("isTestBot", trend.getIsTestBot());
        row.put("isSeparator", trend.getIsSeparator());
        row.put("topic", trend.getTrendTopic());
        row.put("sortKey", trend.getSortKey());
        // Written as 1 or 0, which matches the == 1 check in cursorToTrend.
        row.put("isExpertEnabled", trend.isExpertEnabled() ? 1 : 0);

        // Returns -1 when the insert fails.
        long newRowId = db.insert("topic", null, row);

        return newRowId;
    }

    /**
     * The four ids come from the arguments and override any ids on each trend, so every row lands
     * under the same chapter.
     */
    public void insertTrends(int catalogueId, int categoryId, int productId, int chapterId, List<Trend> trendsList) {

        for (Trend trend : trendsList) {
            ContentValues row = new ContentValues();
            if (trend.getTrendId() > 0)
                row.put("trendId", trend.getTrendId());
            row.put("catalogueId", catalogueId);
            row.put("categoryId", categoryId);
            row.put("productId", productId);
            row.put("chapterId", chapterId);
            row.put("botFileName", trend.getBotFileName());
            row.put("isLockedTrend", trend.isLocked());
            row.put("isLearnBot", trend.getIsLearnBot());
            row.put("isTestBot", trend.getIsTestBot());
            row.put("isSeparator", trend.getIsSeparator());
            row.put("topic", trend.getTrendTopic());
            row.put("sortKey", trend.getSortKey());
            row.put("isExpertEnabled", trend.isExpertEnabled() ? 1 : 0);

            // Each row is inserted on its own and the result is not checked, so one failed row
            // does not stop the rest.
            db.insert("topic", null, row);
        }

    }

    public boolean clearTrends() {
        // A null where clause deletes every row. delete returns a count rather than -1, so the
        // result is true whenever the call returns.
        long id = db.delete("topic",
                null, null);
        return id != -1;
    }

    public ArrayList<Trend> getTrendsByChapter(long chapterId) {
        ArrayList<Trend> trends = new ArrayList<>();

        String selectQuery = "? = chapterId";
        String[] selectionArgs = new String[]{chapterId + ""};

        // Returns the distinct rows of one chapter, sorted by sortKey ascending, with the chapter
        // id bound as text.
        Cursor cursor = db.query(true, "topic", null,
                selectQuery, selectionArgs,
                null, null,
                "sortKey", null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    Trend item = cursorToTrend(cursor);
                    trends.add(item);
                } while (cursor.moveToNext());
                cursor.close();
                return trends;
            }
            cursor.close();
        }
        return trends;
    }

    public ArrayList<Trend> getTrendsByProduct(long productId) {
        ArrayList<Trend> trends = new ArrayList<>();

        // Joins topic to chapter to find every trend of the product. productId is concatenated as
        // a number, and the query has no ORDER BY.
        String query = "SELECT topic.* " +
                " FROM topic, chapter"
                + " WHERE topic.chapterId = chapter.chapterId"
                + " AND chapter.productId = " + productId;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    Trend item = cursorToTrend(cursor);
                    trends.add(item);
                } while (cursor.moveToNext());
                cursor.close();
                return trends;
            }
            cursor.close();
        }
        return trends;
    }

    public int countUnlockedTrendsInCatalogue(long catalogueId) {

        int unlockedTrendsInCatalogue = 0;

        // A trend is counted only when its chapter, product and category chain reaches the
        // catalogue and its isLockedTrend is 0. A trend whose chapter has no matching row is not
        // counted.
        String query = "SELECT count(trendId) " +
                " FROM topic, chapter, product, category"
                + " WHERE topic.chapterId = chapter.chapterId"
                + " AND chapter.productId = product.productId"
                + " AND category.categoryId = product.categoryId"
                + " AND topic.isLockedTrend = 0 "
                + " AND category.catalogueId = " + catalogueId;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                unlockedTrendsInCatalogue = cursor.getInt(0);
            }
            cursor.close();
        }
        return unlockedTrendsInCatalogue;
    }

    public Trend getTrendById(int trendId) {
        String selectQuery = "? = trendId";
        String[] selectionArgs = new String[]{trendId + ""};

        // Returns the first row for the id, or null when none matches.
        Cursor cursor = db.query(true, "topic", null,
                selectQuery, selectionArgs,
                null, null,
                null, null);

        Trend trend = null;
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                trend = cursorToTrend(cursor);
            }
            cursor.close();
        }

        return trend;
    }

    public int countTrendsInProduct(int productId) {

        int trendsCount = 0;

        // The subquery collects the product's chapter ids, and a trend is counted when its
        // chapterId is one of them. COUNT returns 0 when no trend qualifies.
        String query = "SELECT COUNT(trendId)" +
                " FROM topic"
                + " WHERE chapterId"
                + " in" + "(" + "SELECT chapterId"
                + " FROM chapter"
                + " WHERE productId = " + productId + ")";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                // COUNT yields a single row, so moving to the first row reads the count.
                cursor.moveToFirst();
                trendsCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return trendsCount;
    }

    public int sumTopicCountInCatalogue(int catalogueId, boolean additionalQualifierHasNoComingSoonProducts) {

        int topicsCount = 0;

        // Sums the stored productTopicCount of each product in the catalogue rather than counting
        // topic rows.
        String query = "SELECT SUM(product.productTopicCount)"
                + " FROM product, category, catalogue"
                + " WHERE product.categoryId = category.categoryId"
                + " AND category.catalogueId = catalogue.catalogueId"
                + " AND "
                + "catalogue.catalogueId = " + catalogueId;
        // When the flag is false, products whose productStatus equals the ordinal of COMINGSOON
        // are left out, so the column must hold enum ordinals. When the flag is true, every
        // product is summed.
        if (!additionalQualifierHasNoComingSoonProducts) {
            query += " AND product.productStatus != " + Product.ProductStatus.COMINGSOON.ordinal();
        }
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                topicsCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return topicsCount;
    }
}

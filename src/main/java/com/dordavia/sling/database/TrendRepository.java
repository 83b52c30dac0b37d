/*
 * Eagerly created singleton over one TrendDao. It drops null or empty input before saving and
 * otherwise forwards each call unchanged, returning the DAO's results.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.Trend;

import java.util.ArrayList;
import java.util.List;

public class TrendRepository {
    private static final TrendRepository instance = new TrendRepository();
    private TrendDao trendDao;

    private TrendRepository() {
        trendDao = new TrendDao();
    }

    public static TrendRepository getInstance() {
        return instance;
    }

    public void saveTrends(int catalogueId, int categoryId, int productId, int chapterId, List<Trend> trendsList) {
        // A null or empty list returns at once, so insertTrends is never handed one.
        if (trendsList == null || trendsList.isEmpty())
            return;

        trendDao.insertTrends(catalogueId, categoryId, productId, chapterId, trendsList);
    }

    public void saveTrend(Trend trend) {

        if (trend == null)
            return;

        // The row id from insertTrend is not passed on, so callers cannot tell when an insert
        // fails.
        trendDao.insertTrend(trend);
    }

    public boolean clearTrends() {
        return trendDao.clearTrends();
    }

    public ArrayList<Trend> getTrendsByChapter(long chapterId) {
        return trendDao.getTrendsByChapter(chapterId);
    }

    public ArrayList<Trend> getTrendsByProduct(int productId) {
        // The int product id widens to long for the DAO.
        return trendDao.getTrendsByProduct(productId);
    }

    public int countUnlockedTrendsInCatalogue(int catalogueId) {
        return trendDao.countUnlockedTrendsInCatalogue(catalogueId);
    }

    public Trend getTrendById(int trendId) {
        return trendDao.getTrendById(trendId);
    }

    public int countTrendsInProduct(int productId) {
        return trendDao.countTrendsInProduct(productId);
    }

    /**
     * The flag goes to the DAO's additionalQualifierHasNoComingSoonProducts: true sums every
     * product, and false leaves out coming-soon products.
     */
    public int sumTopicCountInCatalogue(int catalogueId, boolean filterHavingComingSoonProducts) {
        return trendDao.sumTopicCountInCatalogue(catalogueId, filterHavingComingSoonProducts);
    }
}

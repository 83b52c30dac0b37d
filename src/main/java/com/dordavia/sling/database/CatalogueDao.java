/*
 * Stores and reads catalogues, their per-catalogue configuration flags and each user's journey
 * progress in SQLite, and runs two one-off data migrations. Instance methods write model objects
 * into rows through the inherited db handle and rebuild them with the private read helpers, which
 * look up columns by name on whatever cursor the query produced. Catalogue lists are scoped to a
 * user by joining catalogue with user_catalogue, and journey rows join catalogue and
 * catalogue_configs for display fields. The two static migrations take a raw SQLiteDatabase. The
 * first reads the category, product, chapter and topic hierarchy in one transaction and rewrites
 * it in a second. The second copies per-user preference values into catalogue_configs and the
 * catalogue table, and a failed entity migration schedules a full catalogue fetch.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueConfigs;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.UserCatalogue;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import core.framework.common.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instance methods go through the db handle reached via BaseDao, while the two static migration
 * methods use only the SQLiteDatabase they are given, so they can run without an instance.
 */
public class CatalogueDao extends BaseDao {

    /**
     * Builds one row from the catalogue's getters and returns whatever db.insert reports for the
     * catalogue table.
     */
    public long insertCatalogue(Catalogue catalogue) {
        ContentValues contentValues = new ContentValues();
        // A non-positive id is left out of the row, so the stored id comes from the table
        // definition instead of being written as 0 or a negative value.
        if (catalogue.getCatalogueId() > 0) {
            contentValues.put("catalogueId", catalogue.getCatalogueId());
        }
        contentValues.put("catalogueType", catalogue.getCatalogueType());
        contentValues.put("catalogueName", catalogue.getCatalogueName());
        contentValues.put("catalogueDescription", catalogue.getCatalogueDescription());
        // Boolean getters are stored as 1 or 0; readCatalogue reads these columns back with
        // getInt, so the stored values must stay integers.
        contentValues.put("isPremiumCatalogue", catalogue.isPremiumCatalogue() ? 1 : 0);
        contentValues.put("isCoupon", catalogue.getIsCoupon());
        contentValues.put("imageURL", catalogue.getImageURL());
        contentValues.put("thumbnailURL", catalogue.getThumbnailURL());
        contentValues.put("logoURL", catalogue.getLogoURL());
        contentValues.put("categoryViewId", catalogue.getCategoryViewId());
        contentValues.put("isAllPaid", catalogue.isAllPaid() ? 1 : 0);
        contentValues.put("isCatalogueSubscription", catalogue.isCatalogueSubscription());
        contentValues.put("sortKey", catalogue.getSortKey());
        contentValues.put("isAutoBotDownload", catalogue.isAutoBotDownload() ? 1 : 0);
        contentValues.put("isBotsFetchListRequired", catalogue.isBotsFetchListRequired() ? 1 : 0);
        contentValues.put("unlockExpertBotCount", catalogue.getUnlockExpertBotCount());

        return db.insert("catalogue", null, contentValues);
    }

    /**
     * Maps each catalogue exactly as insertCatalogue does, one insert per element with no
     * enclosing transaction, and discards each insert's result; an empty list writes nothing.
     */
    public void insertCatalogues(List<Catalogue> catalogueList) {
        for (Catalogue catalogue : catalogueList) {
            ContentValues contentValues = new ContentValues();

            if (catalogue.getCatalogueId() > 0) {
                contentValues.put("catalogueId", catalogue.getCatalogueId());
            }
            contentValues.put("catalogueType", catalogue.getCatalogueType());
            contentValues.put("catalogueName", catalogue.getCatalogueName());
            contentValues.put("catalogueDescription", catalogue.getCatalogueDescription());
            contentValues.put("isPremiumCatalogue", catalogue.isPremiumCatalogue() ? 1 : 0);
            contentValues.put("isCoupon", catalogue.getIsCoupon());
            contentValues.put("imageURL", catalogue.getImageURL());
            contentValues.put("thumbnailURL", catalogue.getThumbnailURL());
            contentValues.put("logoURL", catalogue.getLogoURL());
            contentValues.put("categoryViewId", catalogue.getCategoryViewId());
            contentValues.put("isAllPaid", catalogue.isAllPaid() ? 1 : 0);
            contentValues.put("isCatalogueSubscription", catalogue.isCatalogueSubscription());
            contentValues.put("sortKey", catalogue.getSortKey());
            contentValues.put("isAutoBotDownload", catalogue.isAutoBotDownload() ? 1 : 0);
            contentValues.put("isBotsFetchListRequired", catalogue.isBotsFetchListRequired() ? 1 : 0);
            contentValues.put("unlockExpertBotCount", catalogue.getUnlockExpertBotCount());

            db.insert("catalogue", null, contentValues);
        }
    }

    /**
     * The row carries the catalogue id given by the configs object, so getCatalogueConfigs can
     * later find it by that id; every flag is written as 1 or 0 so readCatalogueConfigs can turn
     * it back into a boolean with == 1.
     */
    public long insertCatalogueConfigs(CatalogueConfigs configs) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("catalogueId", configs.getCatalogueId());
        contentValues.put("catalogueUpdateTS", configs.getCatalogueUpdateTS());
        contentValues.put("isExpertChatEnabled", configs.isExpertChatEnabled() ? 1 : 0);
        contentValues.put("isUtterLiveChatEnabled", configs.isUtterLiveChatEnabled() ? 1 : 0);
        contentValues.put("isShareDialogEnabled", configs.isShareDialogEnabled() ? 1 : 0);
        contentValues.put("isUtterNotificationsEnabled", configs.isUtterNotificationsEnabled() ? 1 : 0);
        contentValues.put("isTranslationEnabled", configs.isTranslationEnabled() ? 1 : 0);
        contentValues.put("isMeaningEnabled", configs.isMeaningEnabled() ? 1 : 0);
        contentValues.put("isJourneyEnabled", configs.isJourneyEnabled() ? 1 : 0);
        contentValues.put("isCertified", configs.isCertified() ? 1 : 0);
        contentValues.put("isSequentialUnlocking", configs.isSequentialUnlocking() ? 1 : 0);
        contentValues.put("isSequentialUnlocking", configs.isSequentialUnlocking() ? 1 : 0);

        contentValues.put("isAdMobsEnabled", configs.isAdMobsEnabled() ? 1 : 0);

        return db.insert("catalogue_configs", null, contentValues);
    }

    /**
     * Writes one journey row per catalogue, all sharing the same user name and explore catalogue
     * id, so a later getJourneyCatalogues(userName, exploreCatalogueId) call returns exactly this
     * set joined with catalogue data.
     */
    public void insertJourneyCatalogues(String userName, int exploreCatalogueId, List<JourneyCatalogue> catalogueList) {
        for (JourneyCatalogue catalogue : catalogueList) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("userName", userName);
            contentValues.put("exploreCatalogueId", exploreCatalogueId);
            contentValues.put("journeyCatalogueId", catalogue.getCatalogueId());
            contentValues.put("progress", catalogue.getProgress());
            contentValues.put("topicCount", catalogue.getTopicCount());
            // The fetched flag goes in as a Boolean; getFetchedJourneyIds later selects rows where
            // isJourneyFetched equals 1.
            contentValues.put("isJourneyFetched", catalogue.isJourneyFetched());

            // replace is used, so when a row conflicts with an existing one under the table's
            // unique keys the old row is removed and this one inserted in its place, instead of
            // the call failing.
            db.replace("user_explore_journey_catalogue", null, contentValues);
        }
    }

    /**
     * Counts catalogues that have a user_catalogue link for the given user and reports whether
     * there is at least one.
     */
    public boolean hasUserCatalogues(String userName) {
        // String.valueOf turns a null user name into the text "null", which sqlEscapeString then
        // quotes, so a null argument matches only rows whose userName is literally 'null'.
        String sql = "select count(catalogue.catalogueId) from catalogue,user_catalogue where catalogue.catalogueId = user_catalogue.catalogueId" +
                " AND user_catalogue.userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName));

        Cursor cursor = db.rawQuery(sql, null);
        int rows = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                rows = cursor.getInt(0);
            }
            cursor.close();
        }

        // A cursor with no rows leaves rows at 0, so a missing or empty result reads as false.
        return rows > 0;
    }

    /**
     * The id list is concatenated into the statement unchanged, so the caller must pass a complete
     * SQL list including parentheses; for example "(3,5)" gives "DELETE FROM catalogue WHERE
     * catalogueId IN (3,5) ; ".
     */
    public void deleteCatalogues(String catalogueIds) {
        String sql = "DELETE FROM catalogue WHERE catalogueId IN " + catalogueIds + " ; ";

        db.rawQuery(sql, null);
    }

    /**
     * Returns the catalogues linked to the session user's name, ordered by sortKey ascending, as a
     * new list that is empty when nothing matches.
     */
    public ArrayList<Catalogue> getUserCatalogues() {
        ArrayList<Catalogue> itemList = new ArrayList<>();
        String userName = UserSessionManager.getInstance().getUserName();

        // The inner join drops catalogue rows without a user_catalogue link, and selecting only
        // catalogue.* keeps the column set that readCatalogue expects.
        String sql = "select catalogue.* from catalogue,user_catalogue where catalogue.catalogueId = user_catalogue.catalogueId" +
                " AND user_catalogue.userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)) +
                " ORDER BY sortKey ASC ";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            // moveToFirst is false on an empty result, so the cursor is closed and the empty list
            // is returned.
            if (cursor.moveToFirst()) {
                do {
                    Catalogue item = readCatalogue(cursor);
                    itemList.add(item);
                } while (cursor.moveToNext());

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return itemList;
    }

    /**
     * Same query as getUserCatalogues with an added filter on isPremiumCatalogue = 1, the value
     * insertCatalogue writes for a premium catalogue.
     */
    public ArrayList<Catalogue> getPremiumCatalogues() {
        ArrayList<Catalogue> itemList = new ArrayList<>();
        String userName = UserSessionManager.getInstance().getUserName();

        String sql = "select catalogue.* from catalogue,user_catalogue where catalogue.catalogueId = user_catalogue.catalogueId" +
                " AND catalogue.isPremiumCatalogue = 1 " +
                "AND user_catalogue.userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)) +
                " ORDER BY sortKey ASC ";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Catalogue item = readCatalogue(cursor);
                    itemList.add(item);
                } while (cursor.moveToNext());

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return itemList;
    }

    /**
     * Returns the first catalogue row with the given id, or null when there is none, which is why
     * setBotsFetchListRequired requires the catalogue to exist.
     */
    public Catalogue getCatalogue(int catalogueId) {
        Catalogue item = null;

        String param = String.valueOf(catalogueId);
        String[] params = {param};

        // The id is passed as a bound argument rather than concatenated; the distinct flag
        // collapses identical rows before the first one is read.
        Cursor cursor = db.query(true, "catalogue", null, "? = catalogueId", params, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = readCatalogue(cursor);
            }
            cursor.close();
        }

        return item;
    }

    /**
     * Looks up a configs row the same way getCatalogue looks up a catalogue and returns null when
     * no row exists for the id.
     */
    public CatalogueConfigs getCatalogueConfigs(int catalogueId) {
        CatalogueConfigs item = null;

        String param = String.valueOf(catalogueId);
        String[] params = {param};

        Cursor cursor = db.query(true, "catalogue_configs", null, "? = catalogueId", params, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = readCatalogueConfigs(cursor);
            }
            cursor.close();
        }

        return item;
    }

    /**
     * Collects the journey catalogue ids already marked as fetched for one user and explore
     * catalogue; an empty list means none are marked.
     */
    public ArrayList<Integer> getFetchedJourneyIds(String userName, int exploreCatalogueId) {
        ArrayList<Integer> journeyIds = new ArrayList<>();

        String whereCondition = "userName=? AND exploreCatalogueId=? AND isJourneyFetched=?";

        String col_journeyCatalogueId = "journeyCatalogueId";

        String[] params = {userName, String.valueOf(exploreCatalogueId), "1"};
        String[] columns = {col_journeyCatalogueId};

        // Only the journeyCatalogueId column is requested and the query is distinct, so an id
        // stored in more than one matching row appears once in the list.
        Cursor cursor = db.query(true, "user_explore_journey_catalogue", columns, whereCondition, params, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    journeyIds.add(cursor.getInt(cursor.getColumnIndex(col_journeyCatalogueId)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return journeyIds;
    }

    /**
     * Returns the journey entry for one user, explore catalogue and journey catalogue combined
     * with its catalogue display fields, or null when no row matches.
     */
    public JourneyCatalogue getJourneyCatalogue(String userName, int exploreCatalogueId, int journeyCatalogueId) {
        JourneyCatalogue item = null;

        // The inner join with catalogue drops journey rows whose catalogue is not stored, while
        // the left join keeps rows with no catalogue_configs entry, leaving isCertified and
        // isSequentialUnlocking NULL for them.
        String sql = "SELECT user_explore_journey_catalogue.* " +
                " , catalogue.catalogueName " +
                " , catalogue.catalogueDescription " +
                " , catalogue.imageURL " +
                " , catalogue.isPremiumCatalogue " +
                " , catalogue.sortKey " +
                " , catalogue_configs.isCertified " +
                " , catalogue_configs.isSequentialUnlocking " +
        " FROM user_explore_journey_catalogue INNER JOIN catalogue ON user_explore_journey_catalogue.journeyCatalogueId = catalogue.catalogueId " +
                " LEFT JOIN catalogue_configs ON user_explore_journey_catalogue.journeyCatalogueId = catalogue_configs.catalogueId " +
                "WHERE user_explore_journey_catalogue.userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)) +
                " AND user_explore_journey_catalogue.journeyCatalogueId = " + journeyCatalogueId +
                " AND user_explore_journey_catalogue.exploreCatalogueId = " + exploreCatalogueId;

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read, so if several rows match, the others are
                // ignored.
                item = readJourneyCatalogue(cursor);
            }
            cursor.close();
        }

        return item;
    }

    /**
     * Returns every journey entry stored for the user under one explore catalogue, in the order
     * the query yields them, with the same joined display fields as getJourneyCatalogue; the list
     * is empty when nothing matches.
     */
    public ArrayList<JourneyCatalogue> getJourneyCatalogues(String userName, int exploreCatalogueId) {
        ArrayList<JourneyCatalogue> itemList = new ArrayList<>();

        String sql = "SELECT user_explore_journey_catalogue.* " +
                " , catalogue.catalogueName " +
                " , catalogue.catalogueDescription " +
                " , catalogue.imageURL " +
                " , catalogue.isPremiumCatalogue " +
                " , catalogue.sortKey " +
                " , catalogue_configs.isCertified " +
                " , catalogue_configs.isSequentialUnlocking " +
        " FROM user_explore_journey_catalogue INNER JOIN catalogue ON user_explore_journey_catalogue.journeyCatalogueId = catalogue.catalogueId " +
                " LEFT JOIN catalogue_configs ON user_explore_journey_catalogue.journeyCatalogueId = catalogue_configs.catalogueId " +
                "WHERE user_explore_journey_catalogue.userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)) +
                " AND user_explore_journey_catalogue.exploreCatalogueId = " + exploreCatalogueId;

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    JourneyCatalogue item = readJourneyCatalogue(cursor);
                    itemList.add(item);
                } while (cursor.moveToNext());

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return itemList;
    }

    /**
     * Column indexes are looked up by name on each call, so any query that selects catalogue.* can
     * be read here whatever its column order.
     */
    private Catalogue readCatalogue(Cursor cursor) {
        Catalogue item;

        int col_catalogueId = cursor.getColumnIndex("catalogueId");
        int col_catalogueType = cursor.getColumnIndex("catalogueType");
        int col_catalogueName = cursor.getColumnIndex("catalogueName");
        int col_catalogueDescription = cursor.getColumnIndex("catalogueDescription");
        int col_isPremiumCatalogue = cursor.getColumnIndex("isPremiumCatalogue");
        int col_isCoupon = cursor.getColumnIndex("isCoupon");
        int col_imageURL = cursor.getColumnIndex("imageURL");
        int col_thumbnailURL = cursor.getColumnIndex("thumbnailURL");
        int col_logoURL = cursor.getColumnIndex("logoURL");
        int col_categoryViewId = cursor.getColumnIndex("categoryViewId");
        int col_isAllPaid = cursor.getColumnIndex("isAllPaid");
        int col_isCatalogueSubscription = cursor.getColumnIndex("isCatalogueSubscription");
        int col_sortKey = cursor.getColumnIndex("sortKey");
        int col_isAutoBotDownload = cursor.getColumnIndex("isAutoBotDownload");
        int col_isBotsFetchListRequired = cursor.getColumnIndex("isBotsFetchListRequired");
        int col_unlockExpertBotCount = cursor.getColumnIndex("unlockExpertBotCount");

        // Most flag columns are passed to the constructor as raw integers, but isAutoBotDownload
        // is turned into a boolean here, so the two kinds of argument must keep this form if the
        // constructor changes.
        item = new Catalogue(cursor.getInt(col_catalogueId),
                cursor.getInt(col_catalogueType),
                cursor.getString(col_catalogueName),
                cursor.getString(col_catalogueDescription),
                cursor.getInt(col_isPremiumCatalogue),
                cursor.getInt(col_isCoupon),
                cursor.getString(col_imageURL),
                cursor.getString(col_thumbnailURL),
                cursor.getString(col_logoURL),
                cursor.getInt(col_categoryViewId),
                cursor.getInt(col_isAllPaid),
                cursor.getInt(col_isCatalogueSubscription),
                cursor.getInt(col_sortKey),
                cursor.getInt(col_isAutoBotDownload) == 1,
                cursor.getInt(col_isBotsFetchListRequired),
                cursor.getInt(col_unlockExpertBotCount));
        return item;
    }

    /**
     * Rebuilds a configs object from a catalogue_configs row, converting each flag column with ==
     * 1 so only a stored 1 becomes true.
     */
    private CatalogueConfigs readCatalogueConfigs(Cursor cursor) {
        CatalogueConfigs item;

        int col_catalogueId = cursor.getColumnIndex("catalogueId");
        int col_catalogueUpdateTS = cursor.getColumnIndex("catalogueUpdateTS");
        int col_isExpertChatEnabled = cursor.getColumnIndex("isExpertChatEnabled");
        int col_isUtterLiveChatEnabled = cursor.getColumnIndex("isUtterLiveChatEnabled");
        int col_isShareDialogEnabled = cursor.getColumnIndex("isShareDialogEnabled");
        int col_isUtterNotificationsEnabled = cursor.getColumnIndex("isUtterNotificationsEnabled");
        int col_isTranslationEnabled = cursor.getColumnIndex("isTranslationEnabled");
        int col_isMeaningEnabled = cursor.getColumnIndex("isMeaningEnabled");
        int col_isJourneyEnabled = cursor.getColumnIndex("isJourneyEnabled");
        int col_isCertified = cursor.getColumnIndex("isCertified");
        int col_isSequentialUnlocking = cursor.getColumnIndex("isSequentialUnlocking");

        int col_isAdMobsEnabled = cursor.getColumnIndex("isAdMobsEnabled");

        // The catalogue update timestamp is read with getLong, matching the long value written by
        // insertCatalogueConfigs and migrateCatalogConfigs.
        item = new CatalogueConfigs(cursor.getInt(col_catalogueId), cursor.getLong(col_catalogueUpdateTS), cursor.getInt(col_isExpertChatEnabled) == 1, cursor.getInt(col_isUtterLiveChatEnabled) == 1,
                cursor.getInt(col_isShareDialogEnabled) == 1, cursor.getInt(col_isUtterNotificationsEnabled) == 1, cursor.getInt(col_isTranslationEnabled) == 1, cursor.getInt(col_isMeaningEnabled) == 1,
                cursor.getInt(col_isJourneyEnabled) == 1, cursor.getInt(col_isCertified) == 1,cursor.getInt(col_isSequentialUnlocking) == 1,
                cursor.getInt(col_isAdMobsEnabled) == 1);
        return item;
    }

    /**
     * Reads the joined row built by the two journey queries, so it needs both the
     * user_explore_journey_catalogue columns and the catalogue and config columns those queries
     * select.
     */
    private JourneyCatalogue readJourneyCatalogue(Cursor cursor) {
        JourneyCatalogue item;

        int col_journeyCatalogueId = cursor.getColumnIndex("journeyCatalogueId");
        int col_catalogueName = cursor.getColumnIndex("catalogueName");
        int col_catalogueDescription = cursor.getColumnIndex("catalogueDescription");
        int col_imageURL = cursor.getColumnIndex("imageURL");
        int col_isPremiumCatalogue = cursor.getColumnIndex("isPremiumCatalogue");
        int col_sortKey = cursor.getColumnIndex("sortKey");
        int col_progress = cursor.getColumnIndex("progress");
        int col_topicCount = cursor.getColumnIndex("topicCount");
        int col_isJourneyFetched = cursor.getColumnIndex("isJourneyFetched");
        int col_isCertified = cursor.getColumnIndex("isCertified");
        int col_isSequentialUnlocking = cursor.getColumnIndex("isSequentialUnlocking");

        // A NULL flag from the left-joined configs table is read as 0 by getInt and so becomes
        // false; for example, a journey with no configs row is neither certified nor sequentially
        // unlocking.
        item = new JourneyCatalogue(cursor.getInt(col_journeyCatalogueId),
                cursor.getString(col_catalogueName),
                cursor.getString(col_catalogueDescription),
                cursor.getString(col_imageURL),
                cursor.getInt(col_isPremiumCatalogue) == 1,
                cursor.getInt(col_sortKey),
                cursor.getInt(col_progress),
                cursor.getInt(col_topicCount),
                cursor.getInt(col_isJourneyFetched) == 1,
                cursor.getInt(col_isCertified) == 1,
                cursor.getInt(col_isSequentialUnlocking) == 1);
        return item;
    }

    /**
     * The catalogue must already be stored, because getCatalogue returns null for an unknown id.
     * The flag is written to the stored row by an update, as a plain insert of the row would
     * conflict with it on catalogueId.
     */
    public void setBotsFetchListRequired(int catalogueId, boolean isRequired) {
        Catalogue catalogue = getCatalogue(catalogueId);
        // The flag is set on the loaded model and read back from it, so the value written is
        // whatever Catalogue reports after storing 1 or 0.
        catalogue.setIsBotsFetchListRequired(isRequired ? 1 : 0);
        ContentValues contentValues = new ContentValues();
        contentValues.put("isBotsFetchListRequired", catalogue.isBotsFetchListRequired() ? 1 : 0);
        db.updateRows("catalogue", contentValues, "catalogueId = ?", new String[]{String.valueOf(catalogueId)});
    }

    /**
     * Changes only the progress column of the journey row matched by explore id, journey id and
     * user name, and returns what the update call reports.
     */
    public long updateJourneyProgress(String userName, int exploreCatalogueId, int journeyCatalogueId, int progress) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("progress", progress);
        // The ids are ints and are concatenated directly, while the user name is quoted through
        // sqlEscapeString, which follows the same null-to-"null" rule as the queries.
        String clause = "exploreCatalogueId = " + exploreCatalogueId + " AND journeyCatalogueId = " + journeyCatalogueId +
                        " AND userName=" + DatabaseUtils.sqlEscapeString(String.valueOf(userName));
        return db.update("user_explore_journey_catalogue", null, contentValues, clause);
    }

    /**
     * Rewrites progress, topic count and fetched flag together for one journey row; passing
     * isFetched as true is what makes the id show up in getFetchedJourneyIds.
     */
    public long updateJourneyCatalogue(String userName, int exploreCatalogueId, int journeyCatalogueId, int progress, int topicCount, boolean isFetched) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("progress", progress);
        contentValues.put("topicCount", topicCount);
        contentValues.put("isJourneyFetched", isFetched);
        String clause = "exploreCatalogueId = " + exploreCatalogueId + " AND journeyCatalogueId = " + journeyCatalogueId +
                " AND userName=" + DatabaseUtils.sqlEscapeString(String.valueOf(userName));
        return db.update("user_explore_journey_catalogue", null, contentValues, clause);
    }

    /**
     * Reassigns the parent ids of every product, chapter and topic reachable from the category
     * table, so that each child carries the catalogue, category and product ids of the parent it
     * was found under. Products whose category has no row in category are neither read nor
     * rewritten.
     */
    public static void migrateCatalogueEntities(SQLiteDatabase db) {
        boolean isProductsFailed = false;
        boolean isTopicsFailed = false;
        ArrayList<Product> products = new ArrayList<>();
        ArrayList<Chapter> chapters = new ArrayList<>();
        ArrayList<Trend> trends = new ArrayList<>();
        try {
            // Phase one only reads and fills the three lists; committing this transaction changes
            // no data.
            db.beginTransaction();

            // migration logic
            List<HashMap<String, Integer>> categories = new ArrayList<>();
            // Each category is kept as a small map holding its categoryId and catalogueId, so the
            // product loop can take the catalogue id from the category rather than from the
            // product row.
            Cursor categoryCursor = db.rawQuery("SELECT " + "categoryId" + " , " + "catalogueId" + " FROM " + "category", null);
            if (categoryCursor != null) {
                if (categoryCursor.moveToFirst()) {
                    do {
                        int categoryId = categoryCursor.getInt(categoryCursor.getColumnIndex("categoryId"));
                        int catalogueId = categoryCursor.getInt(categoryCursor.getColumnIndex("catalogueId"));

                        HashMap<String, Integer> category = new HashMap<>();
                        category.put("categoryId", categoryId);
                        category.put("catalogueId", catalogueId);

                        categories.add(category);
                    } while (categoryCursor.moveToNext());
                    categoryCursor.close();
                    Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogueEntitiesIds : read all categories");
                }
                categoryCursor.close();
            }
            Logger.log(Log.DEBUG, "CatalogueData", "categories : ");
            Logger.log(Log.DEBUG, "CatalogueData", categories.toString());

            // Products are read one category at a time; for example, category 7 stored with
            // catalogueId 3 yields all products whose categoryId is 7.
            ArrayList<Product> productList = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                int catalogueId = categories.get(i).get("catalogueId");
                int categoryId = categories.get(i).get("categoryId");

                // The same temporary list is reused for each category, which is safe because
                // addAll below copies its elements into products before the next clear.
                productList.clear();
                String productSql = "SELECT product.* " +
                        " FROM product " +
                        "WHERE product.categoryId = " + categoryId;

                Cursor cursor = db.rawQuery(productSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Product item;

                            int col_productId = cursor.getColumnIndex("productId");
                            int col_catalogueId = cursor.getColumnIndex("catalogueId");
                            int col_categoryId = cursor.getColumnIndex("categoryId");
                            int col_productName = cursor.getColumnIndex("productName");
                            int col_productOverview = cursor.getColumnIndex("productOverview");
                            int col_imageURL = cursor.getColumnIndex("imageURL");
                            int col_thumbnailURL = cursor.getColumnIndex("thumbnailURL");
                            int col_logoURL = cursor.getColumnIndex("logoURL");
                            int col_isCertified = cursor.getColumnIndex("isCertified");
                            int col_isNew = cursor.getColumnIndex("isNew");
                            int col_isOneTapItem = cursor.getColumnIndex("isOneTapItem");
                            int col_productTopicCount = cursor.getColumnIndex("productTopicCount");
                            int col_sortKey = cursor.getColumnIndex("sortKey");
                            int col_productStatus = cursor.getColumnIndex("productStatus");

                            item = new Product(cursor.getInt(col_productId),
                                    cursor.getInt(col_catalogueId),
                                    cursor.getInt(col_categoryId),
                                    cursor.getString(col_productName),
                                    cursor.getString(col_productOverview),
                                    cursor.getString(col_imageURL),
                                    cursor.getString(col_thumbnailURL),
                                    cursor.getString(col_logoURL),
                                    cursor.getInt(col_isCertified),
                                    cursor.getInt(col_isNew),
                                    cursor.getInt(col_isOneTapItem),
                                    cursor.getInt(col_productTopicCount),
                                    cursor.getInt(col_sortKey),
                                    cursor.getInt(col_productStatus));
                            // The product's own catalogueId column is overwritten with the
                            // category's; continuing the example, a product under category 7 gets
                            // catalogueId 3 even if its row held another value.
                            item.setCatalogueId(catalogueId);
                            productList.add(item);
                        } while (cursor.moveToNext());

                        cursor.close();
                    } else {
                        cursor.close();
                    }
                }
                Logger.log(Log.DEBUG, "CatalogueData", productList.size() + " products : for category: " + categoryId);
                Logger.log(Log.DEBUG, "CatalogueData", productList.toString());
                // products accumulates the result across all categories and drives the chapter
                // loop.
                products.addAll(productList);
            }
            Logger.log(Log.DEBUG, "CatalogueData", "Final products *************************************** : " + products.size());
            Logger.log(Log.DEBUG, "CatalogueData", products.toString());
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogueEntitiesIds : read all products");

            List<Chapter> chapterList = new ArrayList<>();
            // Chapters are read per product found above, so they inherit ids only from products
            // that were reached through a category.
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                int catalogueId = product.getCatalogueId();
                int categoryId = product.getCategoryId();
                int productId = product.getProductId();

                chapterList.clear();
                String chapterSql = "SELECT chapter.* " +
                        " FROM chapter " +
                        "WHERE chapter.productId = " + productId;

                Cursor cursor = db.rawQuery(chapterSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Chapter item;

                            int col_chapterId = cursor.getColumnIndex("chapterId");
                            int col_catalogueId = cursor.getColumnIndex("catalogueId");
                            int col_categoryId = cursor.getColumnIndex("categoryId");
                            int col_productId = cursor.getColumnIndex("productId");
                            int col_chapterName = cursor.getColumnIndex("chapterName");
                            int col_sortKey = cursor.getColumnIndex("sortKey");

                            item = new Chapter(cursor.getInt(col_chapterId),
                                    cursor.getInt(col_catalogueId),
                                    cursor.getInt(col_categoryId),
                                    cursor.getInt(col_productId),
                                    cursor.getString(col_chapterName),
                                    cursor.getInt(col_sortKey));
                            // Catalogue and category ids come from the parent product; a chapter
                            // under that product therefore ends up with catalogueId 3 and
                            // categoryId 7.
                            item.setCatalogueId(catalogueId);
                            item.setCategoryId(categoryId);
                            chapterList.add(item);
                        } while (cursor.moveToNext());

                        cursor.close();
                    } else {
                        cursor.close();
                    }
                }
                Logger.log(Log.DEBUG, "CatalogueData", chapterList.size() + " chapters : for product: " + product);
                Logger.log(Log.DEBUG, "CatalogueData", chapterList.toString());
                chapters.addAll(chapterList);
            }
            Logger.log(Log.DEBUG, "CatalogueData", "Final chapters ***************************************: " + chapters.size());
            Logger.log(Log.DEBUG, "CatalogueData", chapters.toString());
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogueEntitiesIds : read all chapters");

            List<Trend> trendList = new ArrayList<>();
            // Topics are read per collected chapter and become Trend objects that phase two writes
            // back to the topic table.
            for (int i = 0; i < chapters.size(); i++) {
                Chapter chapter = chapters.get(i);
                int catalogueId = chapter.getCatalogueId();
                int categoryId = chapter.getCategoryId();
                int productId = chapter.getProductId();
                int chapterId = chapter.getChapterId();

                trendList.clear();
                String topicSql = "SELECT topic.* " +
                        " FROM topic " +
                        "WHERE topic.chapterId = " + chapterId;

                Cursor cursor = db.rawQuery(topicSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Trend item;

                            int col_trendId = cursor.getColumnIndex("trendId");
                            int col_catalogueId = cursor.getColumnIndex("catalogueId");
                            int col_categoryId = cursor.getColumnIndex("categoryId");
                            int col_productId = cursor.getColumnIndex("productId");
                            int col_chapterId = cursor.getColumnIndex("chapterId");
                            int col_topic = cursor.getColumnIndex("topic");
                            int col_isLockedTrend = cursor.getColumnIndex("isLockedTrend");
                            int col_isLearnBot = cursor.getColumnIndex("isLearnBot");
                            int col_isTestBot = cursor.getColumnIndex("isTestBot");
                            int col_isSeparator = cursor.getColumnIndex("isSeparator");
                            int col_botFileName = cursor.getColumnIndex("botFileName");
                            int col_sortKey = cursor.getColumnIndex("sortKey");
                            int col_isExpertEnabled = cursor.getColumnIndex("isExpertEnabled");

                            // chapterId is read with getLong here, whereas chapters use an int
                            // chapterId.
                            item = new Trend(cursor.getInt(col_trendId),
                                    cursor.getInt(col_catalogueId),
                                    cursor.getInt(col_categoryId),
                                    cursor.getInt(col_productId),
                                    cursor.getLong(col_chapterId),
                                    cursor.getString(col_topic),
                                    cursor.getInt(col_isLockedTrend),
                                    cursor.getInt(col_isLearnBot),
                                    cursor.getInt(col_isTestBot),
                                    cursor.getInt(col_isSeparator),
                                    cursor.getString(col_botFileName),
                                    cursor.getInt(col_sortKey),
                                    cursor.getInt(col_isExpertEnabled) == 1);
                            // All three parent ids come from the chapter, so a topic under the
                            // example chapter receives catalogueId 3, categoryId 7 and the
                            // chapter's productId.
                            item.setCatalogueId(catalogueId);
                            item.setCategoryId(categoryId);
                            item.setProductId(productId);
                            trendList.add(item);
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                    cursor.close();
                }
                Logger.log(Log.DEBUG, "CatalogueData", trendList.size() + " topics : for chapter: " + chapterId);
                Logger.log(Log.DEBUG, "CatalogueData", trendList.toString());
                trends.addAll(trendList);
            }
            Logger.log(Log.DEBUG, "CatalogueData", "Final topics ***************************************: " + trends.size());
            Logger.log(Log.DEBUG, "CatalogueData", trends.toString());
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogueEntitiesIds : read all topics");
            // Reached only when every read succeeded; an exception skips it and goes to the catch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.log(Log.ERROR, "CatalogueData", "Transaction failed : migrateCatalogueEntitiesIds: read entities " + e.getMessage());
            // A read failure sets this flag and leaves the lists with whatever was collected
            // before the exception, and phase two still writes those partial lists.
            isProductsFailed = true;
        } finally {
            db.endTransaction();
        }

        // Phase two rewrites every collected entity inside one transaction, so an exception rolls
        // back all of these writes together.
        try {
            db.beginTransaction();

            // migration logic: write the collected entities back
            for (Product product : products) {
                ContentValues values = new ContentValues();
                values.put("productId", product.getProductId());
                values.put("catalogueId", product.getCatalogueId());
                values.put("categoryId", product.getCategoryId());
                values.put("productName", product.getProductName());
                values.put("productOverview", product.getProductOverview());
                values.put("imageURL", product.getImageURL());
                values.put("thumbnailURL", product.getThumbnailURL());
                values.put("logoURL", product.getLogoURL());
                // The product getters return booleans here, and they are stored back as 1 or 0,
                // matching the integer columns read in phase one.
                values.put("isCertified", product.getIsCertified() ? 1 : 0);
                values.put("isNew", product.getIsNew() ? 1 : 0);
                values.put("isOneTapItem", product.getIsOneTapItem() ? 1 : 0);
                values.put("productTopicCount", product.getProductTopicCount());
                values.put("sortKey", product.getSortKey());
                values.put("productStatus", product.getProductStatus());
                // replace swaps out any existing row that conflicts with the new values, so a
                // product whose productId is already stored is overwritten with its reassigned
                // parent ids rather than causing a failure.
                db.replace("product", null, values);
            }
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogueEntitiesIds : wrote all products");

            for (Chapter chapter : chapters) {
                ContentValues values = new ContentValues();
                values.put("chapterId", chapter.getChapterId());
                values.put("catalogueId", chapter.getCatalogueId());
                values.put("categoryId", chapter.getCategoryId());
                values.put("productId", chapter.getProductId());
                values.put("chapterName", chapter.getChapterName());
                values.put("sortKey", chapter.getSortKey());
                db.replace("chapter", null, values);
            }
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogueEntitiesIds : wrote all chapters");

            for (Trend trend : trends) {
                ContentValues values = new ContentValues();
                values.put("trendId", trend.getTrendId());
                values.put("catalogueId", trend.getCatalogueId());
                values.put("categoryId", trend.getCategoryId());
                values.put("productId", trend.getProductId());
                values.put("chapterId", trend.getChapterId());
                values.put("botFileName", trend.getBotFileName());
                values.put("isLockedTrend", trend.isLocked());
                values.put("isLearnBot", trend.getIsLearnBot());
                values.put("isTestBot", trend.getIsTestBot());
                values.put("isSeparator", trend.getIsSeparator());
                values.put("topic", trend.getTrendTopic());
                values.put("sortKey", trend.getSortKey());
                values.put("isExpertEnabled", trend.isExpertEnabled() ? 1 : 0);
                db.replace("topic", null, values);
            }
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogueEntitiesIds : wrote all topics");

            // Commits the rewritten products, chapters and topics; without this call
            // endTransaction discards them.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.log(Log.ERROR, "CatalogueData", "Transaction failed : migrateCatalogueEntitiesIds: write entities " + e.getMessage());
            // A write failure sets the second flag, and either flag triggers the same recovery
            // below.
            isTopicsFailed = true;
        } finally {
            db.endTransaction();
        }

        // When either phase failed, a full catalogue fetch is requested with true, after 2000 ms,
        // instead of leaving partly migrated rows.
        if (isProductsFailed || isTopicsFailed) {
            // The no-argument Handler posts to the looper of the thread running this migration, so
            // that thread must have a looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.log(Log.ERROR, "CatalogueData", "local migration failed hence calling API for complete re-write ");
                    CatalogueController.getInstance().fetchCatalogues(true);
                }
            }, 2000);
        }
    }

    /**
     * For each user_catalogue link, copies the linked user's preference flags into a
     * catalogue_configs row for that catalogue and the user's subscription flag into the catalogue
     * row, all within one transaction.
     */
    public static void migrateCatalogConfigs(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            // All links are read into memory first, so the loop below does not keep a cursor open
            // on user_catalogue while it writes.
            List<UserCatalogue> userCatalogues = new ArrayList<>();
            Cursor catalogueCursor = db.rawQuery("SELECT user_catalogue.* " +
                    " FROM user_catalogue", null);
            if (catalogueCursor != null) {
                if (catalogueCursor.moveToFirst()) {
                    do {
                        UserCatalogue catalogue = new UserCatalogue(catalogueCursor.getString(catalogueCursor.getColumnIndex("userName")),
                                catalogueCursor.getInt(catalogueCursor.getColumnIndex("catalogueId")),
                                catalogueCursor.getInt(catalogueCursor.getColumnIndex("isCatalogueLocked")));
                        userCatalogues.add(catalogue);
                    } while (catalogueCursor.moveToNext());
                    catalogueCursor.close();
                }
                catalogueCursor.close();
            }
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogConfigs: read all userCatalogues : " + userCatalogues);

            for (UserCatalogue catalogue : userCatalogues) {
                // Preferences are found by matching user_prefs.name to the link's user name, and
                // only the first matching row is used.
                Cursor cursor = db.rawQuery("SELECT user_prefs.* " +
                        " FROM user_prefs" +
                        " WHERE user_prefs.name = ?", new String[]{String.valueOf(catalogue.getUserName())});
                if (cursor != null) {
                    // configs are only written for users that have stored preferences
                    if (cursor.moveToFirst()) {
                        // catalogueDataTS becomes the catalogue's update timestamp, and the chat,
                        // notification and share flags are copied one to one.
                        long catalogueDataTS = cursor.getLong(cursor.getColumnIndex("catalogueDataTS"));
                        boolean isExpertChatEnabled = cursor.getInt(cursor.getColumnIndex("isExpertChatEnabled")) == 1;
                        boolean isUtterLiveChatEnabled = cursor.getInt(cursor.getColumnIndex("isUtterLiveChatEnabled")) == 1;
                        boolean isUtterNotificationsEnabled = cursor.getInt(cursor.getColumnIndex("isUtterNotificationsEnabled")) == 1;
                        boolean isShareDialogEnabled = cursor.getInt(cursor.getColumnIndex("isShareDialogEnabled")) == 1;
                        boolean isUserCatalogueSubscription = cursor.getInt(cursor.getColumnIndex("isUserCatalogueSubscription")) == 1;
                        cursor.close();

                        ContentValues configValues = new ContentValues();
                        configValues.put("catalogueId", catalogue.getCatalogueId());
                        // Meaning and translation are switched on for every migrated catalogue
                        // regardless of the user's preferences.
                        configValues.put("isMeaningEnabled", 1);
                        configValues.put("isTranslationEnabled", 1);
                        configValues.put("catalogueUpdateTS", catalogueDataTS);
                        configValues.put("isExpertChatEnabled", isExpertChatEnabled ? 1 : 0);
                        configValues.put("isUtterLiveChatEnabled", isUtterLiveChatEnabled ? 1 : 0);
                        configValues.put("isUtterNotificationsEnabled", isUtterNotificationsEnabled ? 1 : 0);
                        configValues.put("isShareDialogEnabled", isShareDialogEnabled ? 1 : 0);

                        // replace keys the configs row by catalogue; when two users are linked to
                        // the same catalogue, the user processed later overwrites the earlier
                        // user's values.
                        long config_result = db.replace("catalogue_configs", null, configValues);
                        Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogConfigs: catalogueConfigs :" + config_result + " : " + configValues);

                        ContentValues subscriptionValues = new ContentValues();
                        // The subscription flag moves from the user's preferences to the catalogue
                        // row, and an update touches only an existing catalogue whose id matches,
                        // so a link to a catalogue that is not stored changes nothing there.
                        subscriptionValues.put("isCatalogueSubscription", isUserCatalogueSubscription);

                        String whereClause = "catalogueId = ?";
                        // SQLiteDatabase.update returns the number of rows changed, which is
                        // logged next to the values written.
                        long isSubscription_result = db.update("catalogue", subscriptionValues, whereClause, new String[]{String.valueOf(catalogue.getCatalogueId())});
                        Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogConfigs: isCatalogueSubscription :" + isSubscription_result + " : " + subscriptionValues);
                        Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogConfigs : wrote configs for: " + catalogue.getUserName() + "| catalogue: " + catalogue.getCatalogueId());
                    } else {
                        cursor.close();
                    }
                }
            }
            Logger.log(Log.DEBUG, "CatalogueData", "migrateCatalogConfigs : wrote all configs");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception is only logged, with no retry, and because the commit is skipped every
            // configs and subscription write made so far is rolled back.
            Logger.log(Log.ERROR, "CatalogueData", "Transaction failed : migrateCatalogConfigs: " + e.getMessage());

        } finally {
            // Ends the transaction on every path, committing only when setTransactionSuccessful
            // was reached.
            db.endTransaction();
        }
    }
}

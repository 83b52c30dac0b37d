/*
 * Persists per-user preferences in the user_prefs table, where the create statement makes name
 * unique, and holds the upgrade steps for that table. toContentValues and fromCursor map the model
 * to and from a row for savePrefs and getPrefs, and getPrefs finds the current user through
 * UserSessionManager. The static migration methods work on a database passed in by the caller.
 * migrateForTranslationLanguage rebuilds the table through a temporary copy, and
 * updateTranslationLanguageCodes rewrites translationLanguageCode for rows whose
 * translationLanguagePos is set. migrateForIsPaidFlags moves two paid flags out of SettingsManager
 * into UserSettings.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.model.UserPrefs;
import com.dordavia.sling.model.translate.SupportedLanguage;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

import core.framework.common.logging.Logger;

public class UserPrefsData extends BaseDao {

    /**
     * Only the model's own fields are mapped; columns such as catalogueDataTS and
     * isExpertChatEnabled are not written here.
     */
    private static ContentValues toContentValues(UserPrefs prefs) {
        ContentValues values = new ContentValues();
        values.put("name", prefs.getName());
        values.put("isFreeSessionsInfoSeen", prefs.getIsFreeSessionsInfoSeen());
        values.put("translationLanguageCode", prefs.getTranslationLanguageCode());
        values.put("isDefaultTranslationLanguageSet", prefs.getIsDefaultTranslationLanguageSet());
        values.put("isPaidUser", prefs.isPaidUser() ? 1 : 0);
        values.put("isPaidUserEver", prefs.isPaidUserEver() ? 1 : 0);
        values.put("showShareDialog", prefs.showShareDialog() ? 1 : 0);
        values.put("postPaymentBotCount", prefs.getPostPaymentBotCount());
        values.put("isLiveChatHistoryAvailable", prefs.isLiveChatHistoryAvailable() ? 1 : 0);
        return values;
    }

    // Migrated rows get "hi" as their translation language code
    private static ContentValues cursorToMigrationValues(Cursor cursor) {
        // Copies the columns of the old layout one for one. The newer paid, share and chat-history
        // columns are not set, so they take the defaults declared in the create statement.
        ContentValues values = new ContentValues();
        values.put("name", cursor.getString(cursor.getColumnIndex("name")));
        values.put("isFreeSessionsInfoSeen", cursor.getInt(cursor.getColumnIndex("isFreeSessionsInfoSeen")));
        values.put("catalogueDataTS", cursor.getLong(cursor.getColumnIndex("catalogueDataTS")));
        values.put("translationLanguagePos", cursor.getInt(cursor.getColumnIndex("translationLanguagePos")));
        values.put("translationLanguageCode", "hi");
        values.put("isDefaultTranslationLanguageSet", cursor.getInt(cursor.getColumnIndex("isDefaultTranslationLanguageSet")));
        values.put("isUserCatalogueSubscription", cursor.getInt(cursor.getColumnIndex("isUserCatalogueSubscription")));
        values.put("isExpertChatEnabled", cursor.getInt(cursor.getColumnIndex("isExpertChatEnabled")));
        return values;
    }

    /**
     * A stored 1 reads as true; any other value, including 0, reads as false.
     */
    private static UserPrefs fromCursor(Cursor cursor) {
        UserPrefs prefs = new UserPrefs(cursor.getString(cursor.getColumnIndex("name")));
        prefs.setIsFreeSessionsInfoSeen(cursor.getInt(cursor.getColumnIndex("isFreeSessionsInfoSeen")));
        prefs.setTranslationLanguageCode(cursor.getString(cursor.getColumnIndex("translationLanguageCode")));
        prefs.setIsDefaultTranslationLanguageSet(cursor.getInt(cursor.getColumnIndex("isDefaultTranslationLanguageSet")));
        prefs.setPaidUser(cursor.getInt(cursor.getColumnIndex("isPaidUser")) == 1);
        prefs.setPaidUserEver(cursor.getInt(cursor.getColumnIndex("isPaidUserEver")) == 1);
        prefs.setShowShareDialog(cursor.getInt(cursor.getColumnIndex("showShareDialog")) == 1);
        prefs.setPostPaymentBotCount(cursor.getInt(cursor.getColumnIndex("postPaymentBotCount")));
        prefs.setLiveChatHistoryAvailable(cursor.getInt(cursor.getColumnIndex("isLiveChatHistoryAvailable")) == 1);
        return prefs;
    }

    /**
     * Runs only when a user name is set, so otherwise the flags stay in SettingsManager. Each flag
     * defaults to false when its key is absent, is copied to UserSettings, and then its key is
     * removed.
     */
    public static void migrateForIsPaidFlags() {
        if (StringUtils.isNotBlank(UserSessionManager.getInstance().getUserName())) {
            Logger.log(Log.DEBUG, "UserPrefsData", "migrateForIsPaidFlags");
            boolean isPaidUserEver = SettingsManager.getInstance().getBoolean("IS_PAID_USER_EVER", false);
            boolean isPaidUser = SettingsManager.getInstance().getBoolean("IS_USER_CATALOGUE_SUBSCRIBED", false);
            UserSettings.getInstance().setPaidUserEver(isPaidUserEver);
            UserSettings.getInstance().setPaidUser(isPaidUser);
            SettingsManager.getInstance().remove("IS_PAID_USER_EVER");
            SettingsManager.getInstance().remove("IS_USER_CATALOGUE_SUBSCRIBED");
        } else {
            Logger.log(Log.DEBUG, "UserPrefsData", "migrateForIsPaidFlags : self user not set");
        }
    }

    /**
     * Rebuilds user_prefs by renaming the old table to tempUserPrefs, creating the new layout,
     * copying each old row across and dropping the temporary table. Failures in the rename, the
     * create, any single row copy or the drop are logged and do not stop the later steps.
     */
    public static void migrateForTranslationLanguage(SQLiteDatabase database)
    {
        try
        {
            database.execSQL("ALTER TABLE user_prefs RENAME TO " + "tempUserPrefs");
            Logger.log(Log.INFO,"UserPrefsData","migrateForTranslationLanguage : UserPref Original table renamed : ");
        }
        catch (Exception ex)
        {
            Logger.log(Log.ERROR,"UserPrefsData","migrateForTranslationLanguage : UserPref Original table rename failed:" + ex.getMessage());
        }

        try
        {
            // IF NOT EXISTS makes the create a no-op, not an error, when the rename did not happen
            // and user_prefs still exists.
            String createTableQuery = "CREATE TABLE IF NOT EXISTS user_prefs ( name TEXT  NOT NULL  UNIQUE  , isFreeSessionsInfoSeen INTEGER  , catalogueDataTS long  DEFAULT 0 , translationLanguagePos INTEGER  DEFAULT -1 , translationLanguageCode TEXT  , isDefaultTranslationLanguageSet INTEGER  , isUserCatalogueSubscription INTEGER  , isExpertChatEnabled INTEGER  , isUtterLiveChatEnabled INTEGER  DEFAULT 0 , isPaidUser INTEGER  DEFAULT 0 , isPaidUserEver INTEGER  DEFAULT 0 , isUtterNotificationsEnabled INTEGER  DEFAULT 0 , showShareDialog INTEGER  DEFAULT 0 , postPaymentBotCount INTEGER  DEFAULT 0 , isShareDialogEnabled INTEGER  DEFAULT 0 , isLiveChatHistoryAvailable INTEGER  DEFAULT 0 );";
            database.execSQL(createTableQuery);

            Logger.log(Log.INFO,"UserPrefsData","migrateForTranslationLanguage : UserPref Created new table : ");
        }
        catch (Exception ex)
        {
            Logger.log(Log.ERROR,"UserPrefsData","migrateForTranslationLanguage : UserPref Created new table failed :" + ex.getMessage());
        }

        int recordsAdded = 0;
        Cursor cursor = database.rawQuery("SELECT * FROM " + "tempUserPrefs", null);
        ContentValues values;
        if(cursor != null)
        {
            // moveToFirst comes before the count check, and the do-while reads that first row
            // before it advances.
            cursor.moveToFirst();
            if(cursor.getCount() > 0)
            {
                Logger.log(Log.INFO,"UserPrefsData","migrateForTranslationLanguage : UserPref Old table rows : " + cursor.getCount());

                do
                {
                    try
                    {
                        values = cursorToMigrationValues(cursor);
                        long result =  database.insert("user_prefs", null, values);
                        // Counts only the rows that insert reports as stored. insert returns -1 on
                        // failure, for example when a second row carries a name already used,
                        // given the UNIQUE constraint on name.
                        if(result != -1)
                            recordsAdded = recordsAdded + 1;
                    }
                    catch (Exception ex)
                    {
                        Logger.log(Log.ERROR,"UserPrefsData","migrateForTranslationLanguage : UserPref Error in getting plan row : " + ex.getMessage());
                    }
                } while (cursor.moveToNext());

                Logger.log(Log.INFO,"UserPrefsData","migrateForTranslationLanguage : UserPref new table rows added : " + recordsAdded);
            }

            cursor.close();
        }

        String dropTableQuery = "DROP TABLE " + "tempUserPrefs";
        try
        {
            database.execSQL(dropTableQuery);
            Logger.log(Log.ERROR,"UserPrefsData","migrateForTranslationLanguage : Dropping UserPref temp table succeeded :");
        }
        catch (Exception ex)
        {
            Logger.log(Log.ERROR,"UserPrefsData","migrateForTranslationLanguage : Dropping UserPref temp table failed  :" + ex.getMessage());
        }
    }

    /**
     * Turns each user's stored translationLanguagePos into a language code, using the
     * supported-language list cached in SettingsManager under SUPPORTED_LANGUAGES, all in one
     * transaction. Rows with position -1 are left out by the query. Example: a row with pos 2 gets
     * the language of the third entry in the parsed list. The cached list is cleared in the
     * finally block whether or not the update succeeded.
     */
    public static void updateTranslationLanguageCodes(SQLiteDatabase database)
    {
        ContentValues contentValues;
        Cursor cursor;
        int rowsAffected = 0;
        String tableName = "user_prefs";
        try
        {
            database.beginTransaction();
            String key = "SUPPORTED_LANGUAGES";
            String value;
            // Maps user name to position. The cursor is read fully and closed before any update
            // runs.
            HashMap<String, Integer> stringIntegerHashMap = new HashMap<>();

            String query = "SELECT * from user_prefs where translationLanguagePos != -1";
            cursor = database.rawQuery(query, null);
            if (cursor != null)
            {
                DatabaseUtils.dumpCursor(cursor);
                if(cursor.moveToFirst())
                {
                    do
                    {
                        int pos = cursor.getInt(cursor.getColumnIndex("translationLanguagePos"));
                        String userName = cursor.getString(cursor.getColumnIndex("name"));
                        stringIntegerHashMap.put(userName, pos);
                        Logger.log(Log.DEBUG, "UserPrefsData", "username : " + userName + " |pos : " + pos);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            value = SettingsManager.getInstance().getString(key, "");
            // With no cached list, nothing is updated, but the transaction is still marked
            // successful.
            if(!StringUtils.isEmpty(value))
            {
                SupportedLanguage supportedLanguage = WebServiceRequest.parseJson(SupportedLanguage.class, value);
                String username;
                int indexPos;
                String code;

                for (Iterator<String> stringIterator = stringIntegerHashMap.keySet().iterator(); stringIterator.hasNext(); )
                {
                    username = stringIterator.next();
                    indexPos = stringIntegerHashMap.get(username);
                    // A position outside the parsed list throws, which ends the loop and skips
                    // setTransactionSuccessful, so endTransaction rolls back every update made in
                    // this run.
                    code = supportedLanguage.getData().getLanguages().get(indexPos).getLanguage();
                    Logger.log(Log.DEBUG, "UserPrefsData", "code : " + code);
                    contentValues = new ContentValues();

                    contentValues.put("translationLanguageCode", code);
                    rowsAffected = database.update(tableName, contentValues, "name= ?", new String[]{username});
                    Logger.log(Log.DEBUG, "UserPrefsData", "rowsAffected : " + rowsAffected);
                }
            }

            database.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            Logger.log(Log.ERROR, "UserPrefsData", "Transaction failed : " + ex.getMessage());
            ex.printStackTrace();
        }
        finally
        {
            database.endTransaction(); // commits on success
            SettingsManager.getInstance().putString("SUPPORTED_LANGUAGES", "");
        }
    }

    /**
     * Returns true unless replace returns -1.
     */
    public boolean savePrefs(UserPrefs prefs) {
        return db.replace("user_prefs", null, toContentValues(prefs)) != -1;
    }

    /**
     * Looks up the row for the user name currently held by UserSessionManager and returns null
     * when there is none; UserPrefsManager.getPrefsOrDefault turns that null into fresh defaults.
     */
    public UserPrefs getPrefs() {
        String[] args = {UserSessionManager.getInstance().getUserName()};
        Cursor cursor = db.query(true, "user_prefs", null,
                "? = name", args, null, null, null, null);
        UserPrefs prefs = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                prefs = fromCursor(cursor);
            }
            cursor.close();
        }
        return prefs;
    }
}

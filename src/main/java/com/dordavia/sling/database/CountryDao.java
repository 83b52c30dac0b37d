/*
 * Reads and updates the country table. getCountries builds raw queries from the escaped codes of
 * the supported countries and appends two result sets into one list: the supported countries
 * first, then all the others, each sorted by name. getCountryByCode looks up one country by
 * isoCode. migrateIndiaNumberFormat is static and works on the database passed to it rather than
 * the inherited db.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.SupportedCountry;

import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class CountryDao extends BaseDao {

    /**
     * Builds a Country from five text columns read by name; the cursor must already sit on a row
     * of country.
     */
    private static Country cursorToCountry(Cursor cursor) {
        return new Country(cursor.getString(cursor.getColumnIndex("isoCode")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("callingCode")),
                cursor.getString(cursor.getColumnIndex("mobileNumberFormat")),
                cursor.getString(cursor.getColumnIndex("currencySymbol"))
        );
    }

    /**
     * Overwrites mobileNumberFormat only on the row whose isoCode is IN, then logs how many rows
     * changed; a count of zero means no such row exists.
     */
    public static void migrateIndiaNumberFormat(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("mobileNumberFormat", "^[6789]\\d{9}$");

        String selection = "isoCode = ?";
        String[] selectionArgs = { "IN" };

        int rows = db.update(
                "country",
                values,
                selection,
                selectionArgs);

        Logger.log(Log.DEBUG, "CountryData", "migrateForUpdatedIndiaNumberFormat : " + "affectedRows " + rows);
    }

    public ArrayList<Country> getCountries(ArrayList<SupportedCountry> supportedCountries) {

        ArrayList<Country> countriesList = new ArrayList<>();
        String commaSeparatedSupportedCountryCodes = "";
        String supportedCountryCodesCondition = "";
        String supportedCountryCodesConditionIn = "";
        String supportedCountryCodesConditionNotIn = "";

        //get supportedCountryCodesConditionIn

        if (null != supportedCountries && !supportedCountries.isEmpty()) {

            for (int i = 0, numSupportedCountries = supportedCountries.size(); i < numSupportedCountries; i++) {

                // sqlEscapeString quotes and escapes each code, so codes US and IN become the text
                // 'US', 'IN', with a trailing ", " after the last one. String.valueOf turns a null
                // code into the text null.
                commaSeparatedSupportedCountryCodes += (DatabaseUtils.sqlEscapeString(String.valueOf(supportedCountries.get(i).getCountryCode())) + ", ");

            }

            // Drops the final ", " that the loop left. The length check keeps substring from
            // running when nothing was added.
            if (commaSeparatedSupportedCountryCodes.length() >= 2) {

                commaSeparatedSupportedCountryCodes = commaSeparatedSupportedCountryCodes.substring(0, commaSeparatedSupportedCountryCodes.length() - 2);
            }

        }

        // Stays empty when the list is null or empty, and that skips the first query entirely.
        if (!StringUtils.isEmpty(commaSeparatedSupportedCountryCodes))
            supportedCountryCodesConditionIn = " where isoCode in ( " + commaSeparatedSupportedCountryCodes + " )";

        //Get supported countries
        if (!StringUtils.isEmpty(supportedCountryCodesConditionIn))
            supportedCountryCodesCondition += supportedCountryCodesConditionIn;

        if (!StringUtils.isEmpty(supportedCountryCodesCondition)) {
            // Selects only the supported countries, sorted by name, and they go into the list
            // first.
            String saveCountriesQuery = "select * from country" + supportedCountryCodesCondition + " order by name ;";

            Cursor cursor = db.rawQuery(saveCountriesQuery, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {

                        Country item = cursorToCountry(cursor);

                        countriesList.add(item);

                    }
                    while (cursor.moveToNext());

                }
                cursor.close();

            }
        }

        //get supportedCountryCodesConditionNotIn
        supportedCountryCodesCondition = "";

        // For a non-empty list, the second query selects every country whose code is not in the
        // list, so each country appears once across the two queries.
        if (!StringUtils.isEmpty(commaSeparatedSupportedCountryCodes))
            supportedCountryCodesConditionNotIn = " where isoCode not in ( " + commaSeparatedSupportedCountryCodes + " )";

        //Get non-supported countries
        if (!StringUtils.isEmpty(supportedCountryCodesConditionNotIn))
            supportedCountryCodesCondition += supportedCountryCodesConditionNotIn;

            // When no supported codes were given, the condition is empty and this query returns
            // every country sorted by name. Example: a supported list of [IN] gives the IN row
            // first, then all other countries in name order; an empty list gives all countries in
            // name order.
            String saveCountriesQuery = "select * from country" + supportedCountryCodesCondition + " order by name ;";

            Cursor cursor = db.rawQuery(saveCountriesQuery, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    do {

                        Country item = cursorToCountry(cursor);

                        countriesList.add(item);

                    }
                    while (cursor.moveToNext());

                }
                cursor.close();

            }

        return countriesList;

    }

    /**
     * Runs a distinct query with isoCode bound as an argument and returns the first row. It
     * returns null when no row matches or when the query yields no cursor.
     */
    public com.dordavia.sling.model.Country getCountryByCode(String isoCode) {

        String selectQuery = "? = isoCode";
        String[] selectionArgs = new String[]{isoCode};

        Cursor cursor = db.query(true, "country", null,
                selectQuery, selectionArgs,
                null, null,
                null, null);
        com.dordavia.sling.model.Country country = null;

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                country = cursorToCountry(cursor);
            }

            cursor.close();
        }
        return country;
    }
}

/*
 * Eagerly created singleton that holds one CountryDao and forwards both country lookups to it
 * unchanged, so all callers share a single DAO through getInstance.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.SupportedCountry;

import java.util.ArrayList;

public class CountryRepository {

    private static final CountryRepository instance = new CountryRepository();
    private CountryDao countryDao;

    private CountryRepository() {
        countryDao = new CountryDao();
    }

    public static CountryRepository getInstance() {return instance;}

    /**
     * The ordering, and the split between supported and other countries, come from
     * CountryDao.getCountries.
     */
    public ArrayList<Country> getCountries(ArrayList<SupportedCountry> supportedCountries) {
        return countryDao.getCountries(supportedCountries);
    }

    public Country getCountryByCode(String isoCode) {
        return countryDao.getCountryByCode(isoCode);
    }
}

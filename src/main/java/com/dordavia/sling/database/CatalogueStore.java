/*
 * Single shared entry point for catalogue data, backed by one CatalogueDao. Most methods pass
 * their arguments straight to the DAO and return its result. The two journey getters also
 * post-process what the DAO returns: they compare each journey's name with the recommended-journey
 * tag from JourneyController and set the recommended flag on a match. Because the tag is read on
 * every call, the flag reflects the tag at read time, not at save time.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueConfigs;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogueStore {

    /**
     * Eagerly created when the class loads; getInstance always returns this one object, so every
     * caller shares the same DAO.
     */
    private static final CatalogueStore ourInstance = new CatalogueStore();

    private CatalogueDao catalogueDao = new CatalogueDao();

    private CatalogueStore() {

    }

    public static CatalogueStore getInstance() {
        return ourInstance;
    }

    public void saveCatalogue(Catalogue catalogue) {
        // A null catalogue is ignored without error, and so is a null list in saveCatalogues. The
        // other writers in this class pass nulls on to the DAO unchecked.
        if (catalogue == null) return;
        catalogueDao.insertCatalogue(catalogue);
    }

    public void saveCatalogues(List<Catalogue> catalogues) {
        if (catalogues == null) return;
        catalogueDao.insertCatalogues(catalogues);
    }

    public long saveCatalogueConfigs(CatalogueConfigs configs) {
        return catalogueDao.insertCatalogueConfigs(configs);
    }

    public void saveJourneyCatalogues(String userName, int catalogueId, List<JourneyCatalogue> journeyCatalogues) {
        catalogueDao.insertJourneyCatalogues(userName, catalogueId, journeyCatalogues);
    }

    public boolean hasCatalogue(String userName) {
        return catalogueDao.hasUserCatalogues(userName);
    }

    public void deleteCatalogues(String catalogueIdList) {
        catalogueDao.deleteCatalogues(catalogueIdList);
    }

    public ArrayList<Catalogue> getCatalogues() {
        return catalogueDao.getUserCatalogues();
    }

    public ArrayList<Catalogue> getPremiumCatalogues() {
        return catalogueDao.getPremiumCatalogues();
    }

    public Catalogue getCatalogue(int catalogueId) {
        return catalogueDao.getCatalogue(catalogueId);
    }

    public CatalogueConfigs getCatalogueConfigs(int catalogueId) {
        return catalogueDao.getCatalogueConfigs(catalogueId);
    }

    public ArrayList<Integer> getFetchedJourneyIds(String userName, int catalogueId) {
        return catalogueDao.getFetchedJourneyIds(userName, catalogueId);
    }

    /**
     * This method only ever sets the flag to true and never clears it, so a journey that does not
     * match keeps whatever flag value the DAO built.
     */
    public JourneyCatalogue getJourneyCatalogue(String userName, int catalogueId, int journeyId) {
        JourneyCatalogue journeyCatalogue = catalogueDao.getJourneyCatalogue(userName, catalogueId, journeyId);
        if (journeyCatalogue != null) {
            String recommendedJourneyTag = JourneyController.getInstance().getRecommendedJourneyTag();
            if (StringUtils.isNotBlank(recommendedJourneyTag) && StringUtils.isNotBlank(journeyCatalogue.getCatalogueName())) {
                // Only the stored name is trimmed, and the comparison is exact and case-sensitive.
                // For example, name " Basics " becomes "Basics" and matches tag "Basics", but not
                // tag "basics" or "Basics ".
                if (journeyCatalogue.getCatalogueName().trim().equals(recommendedJourneyTag)) {
                    journeyCatalogue.setRecommendedJourney(true);
                }
            }
        }
        return journeyCatalogue;
    }

    public ArrayList<JourneyCatalogue> getJourneyCatalogues(String userName, int catalogueId) {
        ArrayList<JourneyCatalogue> journeyCatalogues = catalogueDao.getJourneyCatalogues(userName, catalogueId);
        // An empty list is returned as is, without reading the tag.
        if (!journeyCatalogues.isEmpty()) {
            String recommendedJourneyTag = JourneyController.getInstance().getRecommendedJourneyTag();
            if (StringUtils.isNotBlank(recommendedJourneyTag)) {
                // only the first journey whose name matches the tag is marked
                for (JourneyCatalogue journeyCatalogue : journeyCatalogues) {
                    // Entries with a blank name are skipped rather than compared against the tag.
                    if (StringUtils.isNotBlank(journeyCatalogue.getCatalogueName())) {
                        if (journeyCatalogue.getCatalogueName().trim().equals(recommendedJourneyTag)) {
                            journeyCatalogue.setRecommendedJourney(true);
                            break;
                        }
                    }
                }
            }
        }
        return journeyCatalogues;
    }

    /**
     * isRequired is forwarded unchanged to the DAO's setBotsFetchListRequired.
     */
    public void setBotsFetchListRequired(int catalogueId, boolean isRequired) {
        catalogueDao.setBotsFetchListRequired(catalogueId, isRequired);
    }

    public long updateJourneyProgress(String userName, int catalogueId, int journeyId, int progress) {
        return catalogueDao.updateJourneyProgress(userName, catalogueId, journeyId, progress);
    }

    public long updateJourneyEntry(String userName, int catalogueId, int journeyId, int progress, int topicCount, boolean isFetched) {
        return catalogueDao.updateJourneyCatalogue(userName, catalogueId, journeyId, progress, topicCount, isFetched);
    }

}

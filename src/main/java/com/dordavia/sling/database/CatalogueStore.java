package com.dordavia.sling.database;

import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueConfigs;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Single process-wide instance over CatalogueDao. It adds null guards on some saves and marks the
 * recommended journey on reads.
 */
public class CatalogueStore {

    private static final CatalogueStore ourInstance = new CatalogueStore();

    private CatalogueDao catalogueRepository = new CatalogueDao();

    private CatalogueStore() {

    }

    public static CatalogueStore getInstance() {
        return ourInstance;
    }

    /**
     * A null catalogue is ignored rather than passed to the DAO.
     */
    public void saveCatalogue(Catalogue catalogue) {
        if (catalogue == null) return;
        catalogueRepository.insertCatalogue(catalogue);
    }

    /**
     * A null list is ignored, but an empty list is still passed on.
     */
    public void saveCatalogues(List<Catalogue> catalogues) {
        if (catalogues == null) return;
        catalogueRepository.insertCatalogues(catalogues);
    }

    /**
     * configs is passed on as given, without the null check the catalogue saves have.
     */
    public long saveCatalogueConfigs(CatalogueConfigs configs) {
        return catalogueRepository.insertCatalogueConfigs(configs);
    }

    public void saveJourneyCatalogues(String userName, int catalogueId, List<JourneyCatalogue> journeyCatalogues) {
        catalogueRepository.insertJourneyCatalogues(userName, catalogueId, journeyCatalogues);
    }

    public boolean hasCatalogue(String userName) {
        return catalogueRepository.hasUserCatalogues(userName);
    }

    public void deleteCatalogue(String userName) {
        catalogueRepository.deleteCatalogues(userName);
    }

    public ArrayList<Catalogue> getCatalogues() {
        return catalogueRepository.getUserCatalogues();
    }

    public ArrayList<Catalogue> getActiveCatalogues() {
        return catalogueRepository.getPremiumCatalogues();
    }

    public Catalogue getCatalogue(int catalogueId) {
        return catalogueRepository.getCatalogue(catalogueId);
    }

    public CatalogueConfigs getCatalogueConfigs(int catalogueId) {
        return catalogueRepository.getCatalogueConfigs(catalogueId);
    }

    public ArrayList<Integer> getCatalogueIds(String userName, int catalogueId) {
        return catalogueRepository.getFetchedJourneyIds(userName, catalogueId);
    }

    /**
     * Returns null when no journey matches.
     */
    public JourneyCatalogue getJourneyCatalogue(String userName, int catalogueId, int journeyId) {
        JourneyCatalogue journeyCatalogue = catalogueRepository.getJourneyCatalogue(userName, catalogueId, journeyId);
        if (journeyCatalogue != null) {
            String recommendedJourneyTag = JourneyController.getInstance().getRecommendedJourneyTag();
            // The catalogue name is trimmed before comparing but the tag is not, and the match is
            // case-sensitive. A name of " Basics " matches the tag "Basics", while "basics" does
            // not.
            if (StringUtils.isNotBlank(recommendedJourneyTag) && StringUtils.isNotBlank(journeyCatalogue.getCatalogueName())) {
                if (journeyCatalogue.getCatalogueName().trim().equals(recommendedJourneyTag)) {
                    journeyCatalogue.setRecommendedJourney(true);
                }
            }
        }
        return journeyCatalogue;
    }

    public ArrayList<JourneyCatalogue> getJourneyCatalogues(String userName, int catalogueId) {
        ArrayList<JourneyCatalogue> journeyCatalogues = catalogueRepository.getJourneyCatalogues(userName, catalogueId);
        // The recommended tag is looked up only when there is a journey to mark.
        if (!journeyCatalogues.isEmpty()) {
            String recommendedJourneyTag = JourneyController.getInstance().getRecommendedJourneyTag();
            if (StringUtils.isNotBlank(recommendedJourneyTag)) {
                // only the first journey whose name matches the tag is marked
                for (JourneyCatalogue journeyCatalogue : journeyCatalogues) {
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
     * isRequired is forwarded unchanged to the repository's setBotsFetchListRequired.
     */
    public void setBotsFetchListRequired(int catalogueId, boolean isRequired) {
        catalogueRepository.setBotsFetchListRequired(catalogueId, isRequired);
    }

    public long insertJourneyEntry(String userName, int catalogueId, int journeyId, int progress) {
        return catalogueRepository.updateJourneyProgress(userName, catalogueId, journeyId, progress);
    }

    public long updateJourneyEntry(String userName, int catalogueId, int journeyId, int progress, int totalBubblesCount, boolean isActive) {
        return catalogueRepository.updateJourneyCatalogue(userName, catalogueId, journeyId, progress, totalBubblesCount, isActive);
    }

}

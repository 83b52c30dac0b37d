/*
 * Gson response wrapper holding the list of journey catalogues read from the "journeyCatalogues"
 * key.
 */
package com.dordavia.sling.model.catalogue.journey.wire;

import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RespAllJourneyCatalogues {

    @SerializedName("journeyCatalogues")
    private List<JourneyCatalogue> journeyCatalogues = new ArrayList<>();

    public List<JourneyCatalogue> getJourneyCatalogues() {
        return journeyCatalogues;
    }

    public void setJourneyCatalogues(List<JourneyCatalogue> journeyCatalogues) {
        this.journeyCatalogues = journeyCatalogues;
    }

}

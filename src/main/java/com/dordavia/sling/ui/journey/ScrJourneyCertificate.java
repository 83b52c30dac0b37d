package com.dordavia.sling.ui.journey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.ui.ScrCertificate;

/**
 * Certificate of a journey catalogue (EXTRA_JOURNEY_CATALOGUE_ID): the course certificate with
 * the journey standing for the course, locked until the journey is completed.
 */
public class ScrJourneyCertificate extends ScrCertificate {

    public static void launch(Context context, Bundle args) {
        Intent intent = new Intent(context, ScrJourneyCertificate.class);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    @Override
    protected Product loadProduct() {
        JourneyCatalogue journey = JourneyController.getInstance()
                .getJourneyCatalogueById(getIntent().getIntExtra("EXTRA_JOURNEY_CATALOGUE_ID", -1));
        if (journey == null) {
            return null;
        }
        getIntent().putExtra(isLockedExtraKey, !journey.isCompleted());
        return new Product(journey.getCatalogueId(), journey.getCatalogueId(), 0, journey.getCatalogueName(),
                journey.getCatalogueDescription(), journey.getImageURL(), journey.getImageURL(), null,
                journey.isCertified() ? 1 : 0, 0, 0, journey.getTopicCount(), journey.getSortKey(), 0);
    }
}

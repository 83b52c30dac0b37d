package com.dordavia.sling.ui.journey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.NavigationMenuActivity;

/**
 * One journey catalogue: hosts JourneyCatalogueFragment with EXTRA_JOURNEY_CATALOGUE_ID and
 * EXTRA_IS_COMING_AFTER_ASSESSMENT_BOT.
 */
public class ScrJourneyCatalogue extends NavigationMenuActivity {

    public static void start(Context context, Bundle args) {
        Intent intent = new Intent(context, ScrJourneyCatalogue.class);
        intent.putExtras(args);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_journey_catalogue);

        if (savedInstanceState == null) {
            JourneyCatalogueFragment fragment = new JourneyCatalogueFragment();
            fragment.setArguments(getIntent().getExtras());
            loadFragment(fragment, R.id.flContainer);
        }
    }
}

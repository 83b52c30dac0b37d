package com.dordavia.sling.ui.journey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.ui.NavigationMenuActivity;

import core.framework.app.events.EventCenter;

/**
 * The Journeys tab: lists every journey catalogue (CatalogueListAdapter opens the one tapped) and
 * refreshes the list when JourneyController has fetched them (event 300 on channel 8).
 */
public class ScrAllJourneyCatalogues extends NavigationMenuActivity {

    private CatalogueListAdapter adapter;
    private View loadingView;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ScrAllJourneyCatalogues.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_all_journey_catalogues);
        setScreenTitle(getString(R.string.lbl_journeys));
        selectNavItem(R.id.llJourneys);
        loadingView = findViewById(R.id.pbLoading);

        RecyclerView list = findViewById(R.id.rvJourneyCatalogues);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CatalogueListAdapter(this, JourneyController.getInstance().getJourneyCatalogues());
        list.setAdapter(adapter);
        updateLoadingView();

        EventCenter.getInstance().getChannel(8).register(this, 1000);
        if (CatalogueController.getInstance().getCurrentCatalogue() != null) {
            JourneyController.getInstance().fetchAllCatalogues(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        selectNavItem(R.id.llJourneys);
    }

    private void updateLoadingView() {
        loadingView.setVisibility(adapter.catalogues.isEmpty() && JourneyController.getInstance().isFetching() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int eventNotify(int what, Object data) {
        if (what == 300 || what == 301) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.catalogues = JourneyController.getInstance().getJourneyCatalogues();
                    adapter.notifyDataSetChanged();
                    updateLoadingView();
                }
            });
            return 2;
        }
        return super.eventNotify(what, data);
    }
}

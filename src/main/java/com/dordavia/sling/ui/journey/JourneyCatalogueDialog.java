/*
 * Shows a cancelable dialog with a journey catalogue's name and description, looked up by id
 * through JourneyController when the dialog is built. A missing catalogue shows "- " as the name
 * and hides the description line, and an empty description also hides that line. The start button
 * only dismisses the dialog.
 */
package com.dordavia.sling.ui.journey;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;

class JourneyCatalogueDialog extends Dialog {

    TextView catalogueNameView;
    TextView timeAndSessionsView;

    public JourneyCatalogueDialog(Context context, int catalogueId) {
        super(context);

        setContentView(R.layout.dlg_journey);
        // Applies the DialogAnimation style to this dialog window's transitions.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        catalogueNameView = findViewById(R.id.tvCatalogueName);
        timeAndSessionsView = findViewById(R.id.tvTimeAndSessions);

        findViewById(R.id.btnStartJourney).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        JourneyCatalogue catalogue = JourneyController.getInstance().getJourneyCatalogueById(catalogueId);
        String catalogueName = "- ";
        if (catalogue != null) {
            catalogueName = catalogue.getCatalogueName();
        }

        catalogueNameView.setText(catalogueName);

        // This is null when the catalogue is missing, so both cases fall into the hidden branch
        // below.
        String typeAndSessions = catalogue != null ? catalogue.getCatalogueDescription() : null;
        if (catalogue == null || StringUtils.isEmpty(typeAndSessions)) {
            timeAndSessionsView.setVisibility(View.GONE);
        } else {
            timeAndSessionsView.setText(typeAndSessions);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}

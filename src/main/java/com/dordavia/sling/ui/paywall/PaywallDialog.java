package com.dordavia.sling.ui.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.ui.ScrMyPlan;

/**
 * Shown on a locked topic of a catalogue with ads: the user watches a rewarded ad to unlock the
 * topic, or goes to the plans. The ad's outcome reaches the screen as events 314 to 317.
 */
public class PaywallDialog extends Dialog implements View.OnClickListener {

    private final Activity activity;

    public PaywallDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setContentView(R.layout.dlg_paywall);
        findViewById(R.id.btnWatchAd).setOnClickListener(this);
        findViewById(R.id.btnUpgrade).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btnWatchAd) {
            CatalogueController.getInstance().showRewardedAd(activity);
        } else if (v.getId() == R.id.btnUpgrade) {
            ScrMyPlan.launch(activity, activity.getString(R.string.anl_payment_options_from_paywall_dlg), 2);
        }
    }
}

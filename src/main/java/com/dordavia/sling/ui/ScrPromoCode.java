/*
 * Opens the organisation-code screen with PromoCodeFragment. Its arguments always mark the source
 * as the drawer, and for a promo deep link they also carry the code and an auto-apply flag.
 */
package com.dordavia.sling.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.util.CatalogueDeepLinks;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

public class ScrPromoCode extends NavigationMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_promo_code);

        setScreenTitle(getString(R.string.nav_menu_organization_code));

        Uri data = getIntent().getData();
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_SOURCE", "SOURCE_DRAWER");
        if (CatalogueDeepLinks.isPromoLink(data)) {
            // A payload parameter takes precedence, and promoCode and autoApply are read only when
            // it is empty, so autoApply is false whenever payload is present. Boolean.parseBoolean
            // turns a missing value, or any value other than true, into false.
            String payload = data.getQueryParameter("payload");
            boolean autoApply = false;
            if (StringUtils.isEmpty(payload)) {
                payload = data.getQueryParameter("promoCode");
                autoApply = Boolean.parseBoolean(data.getQueryParameter("autoApply"));
            }
            arguments.putString("EXTRA_PROMO_CODE", payload);
            arguments.putBoolean("EXTRA_AUTO_APPLY", autoApply);
            // A logged-out user is sent back to the splash screen, and the fragment below is still
            // loaded afterwards.
            if (!SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
                UiUtils.restartToSplash(ScrPromoCode.this);
            }
        }
        Fragment fragment = new PromoCodeFragment();
        fragment.setArguments(arguments);
        loadFragment(fragment, R.id.flContainer);
    }


}

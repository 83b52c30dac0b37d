/*
 * Shows SeeAllFragment and fills its arguments either from a category deep link or from the
 * launching intent's extras.
 */
package com.dordavia.sling.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.util.CatalogueDeepLinks;

public class ScrSeeAll extends NavigationMenuActivity {

    /**
     * Values for the EXTRA_SEE_ALL_TYPE argument; a category deep link always uses TYPE_CATEGORY.
     */
    public static int TYPE_CATEGORY = 1;

    public static int TYPE_CATALOGUE = 2;

    public static int TYPE_ALL_CATALOGUES = 3;

    public static int loadedDataType;

    public static String EXTRA_SEE_ALL_TYPE = "DATA_TYPE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_see_all);

        Fragment fragment = new SeeAllFragment();
        Uri data = getIntent().getData();
        // For a category link the fragment receives only the type and the id of the found
        // category. Other launches pass the intent extras through, and a launch without extras
        // gives the fragment no arguments.
        if (CatalogueDeepLinks.isCategoryLink(data)) {
            String id = data.getQueryParameter("categoryId");
            // An absent or non-numeric categoryId, or an unknown category, closes the screen.
            int categoryId;
            try {
                categoryId = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                finish();
                return;
            }
            Category category = CatalogueController.getInstance().getCategory(categoryId);
            if (category == null) {
                finish();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_SEE_ALL_TYPE, TYPE_CATEGORY);
            bundle.putInt("EXTRA_CATEGORY_ID", category.getCategoryId());
            fragment.setArguments(bundle);
        } else if (getIntent().getExtras() != null) {
            fragment.setArguments(getIntent().getExtras());
        }

        loadFragment(fragment, R.id.flContainer);
    }

}

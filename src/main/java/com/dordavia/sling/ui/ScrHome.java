package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.catalogue.Product;

/**
 * Course page: hosts ProductFragment for EXTRA_PRODUCT_ID under the course's name and tells it of
 * connection changes (101).
 */
public class ScrHome extends ConnectionAwareActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_home);
        Product product = CatalogueController.getInstance().getProduct(getIntent().getIntExtra("EXTRA_PRODUCT_ID", -1));
        if (product != null) {
            setTitle(product.getProductName());
        }

        if (savedInstanceState == null) {
            // Without extras the fragment finds no product (-1) and goes back.
            Bundle extras = getIntent().getExtras();
            ProductFragment fragment = new ProductFragment();
            fragment.setArguments(extras != null ? extras : new Bundle());
            loadFragment(fragment, R.id.flContainer);
        }
    }
}

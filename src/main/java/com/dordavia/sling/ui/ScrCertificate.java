package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.catalogue.Product;

/**
 * Course certificate: hosts CertificateFragment for the product of productIdExtraKey, locked
 * while isLockedExtraKey is true.
 */
public class ScrCertificate extends NavigationMenuActivity {

    public static final String productIdExtraKey = "EXTRA_PRODUCT_ID";
    public static final String isLockedExtraKey = "EXTRA_IS_LOCKED";

    protected Product product;

    public Product getProduct() {
        return product;
    }

    protected Product loadProduct() {
        return CatalogueController.getInstance().getProduct(getIntent().getIntExtra(productIdExtraKey, -1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_certificate);
        product = loadProduct();
        if (product == null) {
            finish();
            return;
        }
        setTitle(product.getProductName());
        setBottomBarVisible(false);

        if (savedInstanceState == null) {
            CertificateFragment fragment = new CertificateFragment();
            fragment.setArguments(getIntent().getExtras());
            loadFragment(fragment, R.id.flContainer);
        }
    }

    /** An unlocked certificate is shared as an image from the tool bar. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getIntent().getBooleanExtra(isLockedExtraKey, true)) {
            menu.add(R.string.dlg_share_app_button_text).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.NONE) {
            ((CertificateFragment) getSupportFragmentManager().findFragmentById(R.id.flContainer)).downloadCertificate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.R;

/**
 * Course page: hosts ProductFragment for EXTRA_PRODUCT_ID and tells it of connection changes
 * (101).
 */
public class ScrHome extends ConnectionAwareActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_home);

        if (savedInstanceState == null) {
            // Without extras the fragment finds no product (-1) and goes back.
            Bundle extras = getIntent().getExtras();
            ProductFragment fragment = new ProductFragment();
            fragment.setArguments(extras != null ? extras : new Bundle());
            loadFragment(fragment, R.id.flContainer);
        }
    }
}

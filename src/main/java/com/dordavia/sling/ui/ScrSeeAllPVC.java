/*
 * Shows PvcListFragment in its own screen; launch starts it with an intent that carries no extras.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.R;

public class ScrSeeAllPVC extends NavigationMenuActivity {


    public static void launch(final Context context) {
        final Intent intent = new Intent(context, ScrSeeAllPVC.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_see_all_pvc);

        loadFragment(new PvcListFragment(), R.id.flContainer);
    }

}

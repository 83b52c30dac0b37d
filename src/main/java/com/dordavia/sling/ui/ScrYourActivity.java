/*
 * Shows the your-activity screen. launch starts it from a given Context, and onCreate puts a new
 * YourActivityFragment into flContainer under the your-activity title, clearing the fragment back
 * stack so that fragment is the only entry.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.R;

public class ScrYourActivity extends NavigationMenuActivity {

	public static void launch(Context context){
		context.startActivity(new Intent(context, ScrYourActivity.class));
	}

    // ================== <<<<<<< Lifecycle Method(s) > >>>>>>> ========================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_your_activity);
        setTitle(R.string.title_your_activity);
        replaceFragmentClearingBackStack(new YourActivityFragment(), R.id.flContainer);
    }

}

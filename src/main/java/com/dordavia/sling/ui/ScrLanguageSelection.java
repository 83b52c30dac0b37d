package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dordavia.sling.R;

/**
 * Course language selection: hosts GroupLanguageFragment, which reads the mode (1 after sign-up,
 * 2 from the menu) from EXTRA_ARRIVING_FROM.
 */
public class ScrLanguageSelection extends PermissionActivity {

    public static final String EXTRA_ARRIVING_FROM = "EXTRA_ARRIVING_FROM";

    public static void start(Context context, int mode, Bundle extras) {
        Intent intent = new Intent(context, ScrLanguageSelection.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_ARRIVING_FROM, mode);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_language_selection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_native_lang);

        if (savedInstanceState == null) {
            GroupLanguageFragment fragment = new GroupLanguageFragment();
            fragment.setArguments(getIntent().getExtras());
            loadFragment(fragment, R.id.flContainer);
        }
    }
}

/*
 * Shows SettingsFragment or EditProfileFragment, chosen by the EXTRA_EDIT_PROFILE flag, and
 * changes back behaviour for callers arriving from the bot chat. launchForResult records the
 * caller in EXTRA_ARRIVING_FROM, and onCreate reads it into arrivingFrom for onBackPressed.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordavia.sling.R;
import com.dordavia.sling.util.StringUtils;

public class ScrSettings extends NavigationMenuActivity {

    private String arrivingFrom;
    public boolean editProfile = false;

    public static void launchForResult(Activity activity, int requestCode, String arrivingFrom) {
        Intent intent = new Intent(activity, ScrSettings.class);
        intent.putExtra("EXTRA_ARRIVING_FROM", arrivingFrom);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // When arriving from the bot chat with SettingsFragment in the container, back returns
        // RESULT_OK with an empty intent and closes the screen. Any other case uses the default
        // back handling.
        if (StringUtils.isNotBlank(arrivingFrom) && arrivingFrom.equals("VAL_ARRIVING_FROM_BOT_CHAT")) {
            FragmentManager fragMgr = getSupportFragmentManager();
            if (null != fragMgr) {
                Fragment frag = fragMgr.findFragmentById(R.id.flContainer);
                if (null != frag && frag instanceof SettingsFragment) {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_settings);
        setScreenTitle(getString(R.string.nav_menu_settings));

        // Without extras, editProfile stays false and arrivingFrom stays null, which gives the
        // settings list and the default back behaviour.
        if (getIntent().getExtras() != null) {
            editProfile = getIntent().getBooleanExtra("EXTRA_EDIT_PROFILE", false);
            arrivingFrom = getIntent().getStringExtra("EXTRA_ARRIVING_FROM");
        }
        if (editProfile) {
            loadFragment(new EditProfileFragment(), R.id.flContainer);
        } else {
            loadFragment(new SettingsFragment(), R.id.flContainer);
        }
    }
}

package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.R;

/**
 * Sign-in screen: MobileVerificationNumberInputFragment with the launching extras, then
 * MobileVerificationCodeFragment pushed over it. Back is refused while a verification runs.
 */
public class ScrLogin extends NavigationMenuActivity {

    private boolean backNavigationEnabled = true;

    public static void start(Context context, Bundle extras) {
        Intent intent = new Intent(context, ScrLogin.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void setBackNavigationEnabled(boolean enabled) {
        backNavigationEnabled = enabled;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_login);
        setBottomBarVisible(false);

        if (savedInstanceState == null) {
            MobileVerificationNumberInputFragment fragment = new MobileVerificationNumberInputFragment();
            fragment.setArguments(getIntent().getExtras());
            loadFragment(fragment, R.id.flContainer);
        }
    }

    @Override
    public void onBackPressed() {
        if (backNavigationEnabled) {
            super.onBackPressed();
        }
    }
}

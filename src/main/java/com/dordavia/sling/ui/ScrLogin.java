package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.R;
import com.dordavia.sling.util.ApplicationUpgradeHelper;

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
        // Opened on sign-out or a block: a clean task, so back leaves no signed-in screen behind.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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

    /** The result of Play's update flow that the login screen started. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationUpgradeHelper.onActivityResult(requestCode, resultCode, this);
    }

    @Override
    public void onBackPressed() {
        if (backNavigationEnabled) {
            super.onBackPressed();
        }
    }
}

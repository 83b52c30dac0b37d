/*
 * Base activity that wraps a screen's layout in a shared frame made of a toolbar, a side drawer
 * and a bottom tab bar. onCreate installs the navigation layout, and the subclass must then call
 * setContentView(int). That call inflates the screen into the content frame and then sets up the
 * toolbar, the drawer and the bottom bar, in that order. onResume and eventNotify refresh the
 * profile header, the premium crown and the visibility of tabs and menu items from the session and
 * the controllers. The static selectedNavId carries the highlighted tab across activity instances,
 * because switching tabs finishes the current screen. setTitle switches the toolbar to back-arrow
 * mode, and setScreenTitle switches it back to drawer mode.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent.Builder;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.RemoteConfigController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.journey.ScrAllJourneyCatalogues;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.google.android.material.navigation.NavigationView;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

public class NavigationMenuActivity extends PermissionActivity implements EventListener, EditProfileBottomSheet.EditProfileCallback {
    
    /**
     * Static so the highlighted tab survives when a tab switch finishes this activity and launches
     * another screen built on it; NavItemClickListener ignores a tap on the id held here.
     */
    public static int selectedNavId = R.id.llExplore;
    /**
     * Set to this in onCreate; the delayed how-to-learn launch starts its activity through it.
     */
    protected Context context;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;

    private Toolbar toolbar;
    private TextView titleView;

    private CircleImageView profileImageView;
    private TextView profileDetail1View;
    private TextView profileDetail2View;
    private ImageView premiumCrownView;
    private EditProfileBottomSheet editProfileSheet;

    // Set between onStop and onStart; profile events are ignored meanwhile.
    private boolean paused;

    private View bottomBar;
    private View bottomBarShadow;
    private LinearLayout exploreLayout;
    private LinearLayout journeysLayout;
    private LinearLayout activityLayout;
    private LinearLayout upgradeLayout;
    private LinearLayout expertLayout;

    /**
     * Called from onStop; while set, eventNotify drops events 66 and 103, and the onResume that
     * follows onStart refreshes the header and image anyway.
     */
    private void markPaused() {
        paused = true;
    }

    /**
     * Tabs are looked up inside bottomBar, and every tab gets its own listener instance, all
     * branching on the view id. This must run after setContentView has attached the layout, and
     * upgradeLayout must be assigned before updateUpgradeVisibility uses it.
     */
    private void initBottomBar() {
        bottomBar = findViewById(R.id.vBottomBar);
        bottomBarShadow = findViewById(R.id.vBottomBarShadow);

        exploreLayout = (LinearLayout) bottomBar.findViewById(R.id.llExplore);
        journeysLayout = (LinearLayout) bottomBar.findViewById(R.id.llJourneys);
        activityLayout = (LinearLayout) bottomBar.findViewById(R.id.llActivity);
        upgradeLayout = (LinearLayout) bottomBar.findViewById(R.id.llUpgrade);
        expertLayout = (LinearLayout) bottomBar.findViewById(R.id.llExpert);

        exploreLayout.setOnClickListener(new NavItemClickListener());
        journeysLayout.setOnClickListener(new NavItemClickListener());
        activityLayout.setOnClickListener(new NavItemClickListener());
        upgradeLayout.setOnClickListener(new NavItemClickListener());
        expertLayout.setOnClickListener(new NavItemClickListener());

        updateUpgradeVisibility();
    }

    /**
     * Replaces the drawer icon with a back arrow wired to onBackPressed and locks the drawer
     * closed so it cannot be swiped open. It needs drawerToggle and titleView from setContentView;
     * calling it earlier throws NullPointerException.
     */
    private void showBackToolbar(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.chat_ab_back);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Calls the framework setTitle directly, because this class's setTitle would route back
        // into showBackToolbar and recurse without end; the empty title leaves titleView as the
        // only visible title.
        NavigationMenuActivity.super.setTitle("");
        this.titleView.setText(title);
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Only Explore and Journeys move selectedNavId and the highlight; Upgrade, Activity and Expert
     * open other screens while the previous tab stays highlighted.
     */
    private class NavItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // A tap on the already selected tab does nothing, so the current screen is not
            // relaunched.
            if((selectedNavId == view.getId())){
                return;
            }

            switch (view.getId()) {
                case R.id.llExplore:
                    selectedNavId = view.getId();
                    selectNavItem(selectedNavId);
                    // openCatalogue finishes this activity, so tab switches replace the screen
                    // instead of stacking it.
                    openCatalogue();
                    break;
                case R.id.llJourneys:
                    selectedNavId = view.getId();
                    selectNavItem(selectedNavId);
                    openAllJourneys();
                    break;
                case R.id.llUpgrade:
                    ScrMyPlan.launch(NavigationMenuActivity.this, getString(R.string.anl_payment_options_from_catalogue),
                            2);
                    break;
                case R.id.llActivity:
                    // Offline, the Activity tab only shows a toast. For example, tapping it
                    // without a connection launches nothing and leaves selectedNavId unchanged.
                    if (!NetworkUtils.isConnected()) {
                        UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                        return;
                    }
                    ScrYourActivity.launch(NavigationMenuActivity.this);
                    break;
                case R.id.llExpert:
                    LiveChatController.getInstance().openLiveChat(NavigationMenuActivity.this, "EXPERT CHAT", "", "Utter live chat from catalogue");
                    break;
            }
        }
    }

    /**
     * The toggle is built with the toolbar, so initToolbar must run first. The Payments item is
     * forced visible, the header is filled from the session, and syncState makes the indicator
     * match the drawer's current state.
     */
    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nvMenu);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name,
                R.string.app_name);

        drawerLayout.setDrawerListener(drawerToggle);

        initNavHeader();

        navigationView.findViewById(R.id.navPayments).setVisibility(View.VISIBLE);

        updateLanguageVisibility();

        updateProfileHeader();
        loadProfileImage();

        drawerToggle.syncState();
    }

    /**
     * Tapping the header closes the drawer and opens settings with EXTRA_EDIT_PROFILE set. With
     * CLEAR_TOP, an existing ScrSettings in the task is brought forward and the activities above
     * it are closed, instead of a new copy being stacked.
     */
    private void initNavHeader() {
        final View navHeaderView = navigationView.findViewById(R.id.rlProfileHeader);
        profileImageView = (CircleImageView) navHeaderView.findViewById(R.id.ivProfile);
        premiumCrownView = (ImageView) navHeaderView.findViewById(R.id.ivPremiumCrown);
        profileDetail1View = (TextView) navHeaderView.findViewById(R.id.tvProfDet1);
        profileDetail2View = (TextView) navHeaderView.findViewById(R.id.tvProfDet2);

        navHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(NavigationMenuActivity.this, ScrSettings.class);
                intent.putExtra("EXTRA_EDIT_PROFILE", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * After setSupportActionBar the support action bar is non-null. titleView is the toolbar's own
     * text view, which setScreenTitle and showBackToolbar write into.
     */
    private void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleView = (TextView) this.toolbar.findViewById(R.id.tvTitle);
        TextView betaView = (TextView) this.toolbar.findViewById(R.id.tvBeta);
    }

    /**
     * The Upgrade tab shows only for a non-premium user on a paid catalogue; a premium user never
     * sees it, whatever the catalogue.
     */
    private void updateUpgradeVisibility() {
        boolean show = !SubscriptionController.getInstance().isPremium() && CatalogueController.getInstance().isPaidCatalogue();

        UiUtils.setViewVisible(upgradeLayout, show);
    }

    private void updateExpertVisibility() {
        UiUtils.setViewVisible(expertLayout, CatalogueController.getInstance().isExpertChatEnabled());
    }

    /**
     * Dismisses the sheet stored by createEditProfileSheet, then reports the result through
     * EventLogger.
     */
    @Override
    public void onUpdateSuccess() {
        dismissFragmentDialog(this.editProfileSheet);
        Logger.log(Log.DEBUG, "NavigationMenuActivity", "onEditProfileSuccess");
        EventLogger.notifyEvent(8, 293, null);
    }

    @Override
    public void onUpdateError(String errorMessage) {
        // Same as the success path, except the error message is logged and passed as the event
        // data.
        dismissFragmentDialog(this.editProfileSheet);
        Logger.log(Log.DEBUG, "NavigationMenuActivity", "onEditProfileFailure " + errorMessage);
        EventLogger.notifyEvent(8, 294, errorMessage);
    }

    @Override
    public void onDismissed() {
        Logger.log(Log.DEBUG, "NavigationMenuActivity", "onSheetDismissed");
    }

    public void closeDrawer() {
        this.drawerLayout.closeDrawers();
    }

    /**
     * An open drawer is only closed; otherwise the default back runs after requesting no
     * transition animation.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            this.drawerLayout.closeDrawers();
        } else {
            overridePendingTransition(0, 0);
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when the session has no user name. The name line is VISIBLE (0) when the full
     * display name is non-blank and GONE (8) otherwise. The second line shows the display name
     * once the profile is complete, and otherwise a prompt to complete it. The view checks allow
     * calls before initNavHeader has run.
     */
    protected void updateProfileHeader() {
        if (!StringUtils.isEmpty(UserSessionManager.getInstance().getUserName())) {
            UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());

            if (this.profileDetail1View != null) {
                this.profileDetail1View.setVisibility(StringUtils.isNotBlank(user.getFullNameForDisplay()) ? 0 : 8);
                this.profileDetail1View.setText(user.getFullNameForDisplay());
            }

            boolean isUserProfileComplete = LoginController.getInstance().isProfileComplete(user);

            if (this.profileDetail2View != null) {
                if (isUserProfileComplete) {
                    this.profileDetail2View.setText(user.getDisplayName());
                } else {
                    this.profileDetail2View.setText(R.string.lbl_complete_your_profile);
                }
            }
        }
    }

    /**
     * The default drawable is set first, so a missing path or a failed decode (null bitmap) leaves
     * the placeholder rather than an earlier photo. The photo is decoded into a square the width
     * of the header image. The crown is updated even when no user is signed in.
     */
    protected void loadProfileImage() {
        if (!StringUtils.isEmpty(UserSessionManager.getInstance().getUserName())) {
            UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
            int size = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_nav_header_width);

            if (this.profileImageView != null) {
                this.profileImageView.setImageResource(R.drawable.ic_drawer_profile_default_v);
                if (StringUtils.isNotBlank(user.getProfilePhotoPath())) {
                    Bitmap b = ImageUtils.decodeBitmap(user.getProfilePhotoPath(), size, size);

                    if (b != null) {
                        this.profileImageView.setImageBitmap(b);
                    }
                }
            }
        }

        updatePremiumCrown();
    }

    protected EditProfileBottomSheet createEditProfileSheet() {
        EditProfileBottomSheet dialog = UiUtils.createEditProfileSheet(this);

        // Keeps the latest sheet so the update callbacks pass the same one to dismissFragmentDialog. Each call
        // replaces the previous reference.
        this.editProfileSheet = dialog;
        return dialog;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Launches the catalogue and finishes this screen, so the back stack does not grow with each
     * tab switch.
     */
    protected void openCatalogue() {
        ScrCatalogue.launch(this, null);
        finish();
    }

    protected void openAllJourneys() {
        ScrAllJourneyCatalogues.launch(this);
        finish();
    }

    /**
     * Removes the up indicator and pushes the title in by activity_horizontal_margin. The cast
     * assumes titleView's layout params are Toolbar.LayoutParams, as they are for a direct child
     * of the toolbar.
     */
    protected void adjustToolbarMargin() {
        if (getSupportActionBar() != null && getTitleView() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            Toolbar.LayoutParams params = (Toolbar.LayoutParams) getTitleView().getLayoutParams();
            params.leftMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            getTitleView().setLayoutParams(params);
        }
    }

    /**
     * Called from onStart; profile events 66 and 103 are handled again from then on.
     */
    public void markResumed() {
        this.paused = false;
    }

    public boolean isDrawerOpen() {
        return this.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The toggle must hear configuration changes too, or its indicator can fall out of step with
     * the drawer.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Uses super.setContentView to skip this class's override, which would look for flContentFrame
     * before any layout exists. Subclasses call setContentView(int) after this to add their
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        super.setContentView(R.layout.navigation_menu_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop receiving events from channel 8.
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Closes the drawer, then handles the tapped item. All branches share one Intent flagged
     * CLEAR_TOP, and each branch sets its target class. Most launches are posted 200 ms later
     * through a Handler, after the drawer has begun closing. Live chat, language selection and
     * share act at once. Unknown ids only close the drawer.
     */
    public void onNavMenuItemSelected(View view) {
        int id = view.getId();
        this.drawerLayout.closeDrawers();
        final Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (id) {
            case R.id.navInstitutionCode:
                AnalyticsHelper.getInstance().sendEvent(new Builder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_unlock_course_btn_clicked)).build());

                i.setClass(this, ScrPromoCode.class);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(i);
                    }
                }, 200);
                break;
            case R.id.navLiveChat:
                AnalyticsHelper.getInstance().sendEvent(new Builder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_live_chat_btn_clicked)).build());
                LiveChatController.getInstance().openLiveChat(this, "EXPERT CHAT", "", "Utter live chat from catalogue");
                break;

            case R.id.navPayments:

                AnalyticsHelper.getInstance().sendEvent(
                        new Builder("Settings", "BTN_CLICKED", getString(R.string.anl_purchase_history_btn_clicked)).build());

                i.setClass(this, ScrPayment.class);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(i);
                    }
                }, 200);
                break;
            case R.id.navGroupLanguage:
                AnalyticsHelper.getInstance().sendEvent(new Builder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_course_language_change_btn_clicked)).build());
                ScrLanguageSelection.start(this, 2, null);
                break;
            case R.id.navSettings:
                i.setClass(this, ScrSettings.class);
                AnalyticsHelper.getInstance().sendEvent(new Builder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_settings_btn_clicked)).build());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(i);
                    }
                }, 200);
                break;
            case R.id.navShare:
                AnalyticsHelper.getInstance().sendEvent(new Builder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_nav_share_btn_clicked)).build());
                UiUtils.shareText(this);
                break;

            case R.id.navYourActivity:

                // Offline, Your Activity shows a toast and launches nothing.
                if (NetworkUtils.isConnected()) {
                    i.setClass(this, ScrYourActivity.class);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(i);
                        }
                    }, 200);
                } else {
                    UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.navHome:
                i.setClass(this, ScrCatalogue.class);
                AnalyticsHelper.getInstance().sendEvent(new Builder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_courses_btn_clicked)).build());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(i);
                    }
                }, 200);
                break;
            case R.id.navHowToLearnOnUtter:
                // Class and extras are set inside the runnable, and the video id is read from
                // remote config only when the launch actually happens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        i.setClass(NavigationMenuActivity.this, ScrMediaPreview.class);
                        i.putExtra("EXTRA_VIDEO_PATH", RemoteConfigController.getInstance().getString("how_utter_works_yt_video_id"));
                        i.putExtra("EXTRA_IS_YOUTUBE_VIDEO", true);
                        i.putExtra("EXTRA_IS_FROM_HUW", true);
                        context.startActivity(i);
                    }
                }, 200);

                AnalyticsHelper.getInstance().sendEvent(
                        new Builder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_how_to_learn_on_utter_btn_clicked)).build());

                break;
            default:
                break;
        }
    }

    /**
     * Syncs again once onCreate, and any restored drawer state, is complete, so the indicator
     * matches whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerToggle.syncState();
    }

    /**
     * Refreshes everything that may have changed on other screens. It needs setContentView to have
     * run already, since updateLanguageVisibility reads navigationView.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateProfileHeader();
        loadProfileImage();
        updateUpgradeVisibility();
        updateExpertVisibility();
        updateLanguageVisibility();
        updateJourneysVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        markResumed();
    }

    @Override
    public void onStop() {
        super.onStop();
        markPaused();
    }

    /**
     * Clears every tab and then selects the matching one; an id with no case leaves all tabs
     * unselected. For example, selectNavItem(R.id.llJourneys) sets selectedNavId and highlights
     * only Journeys.
     */
    public void selectNavItem(int id) {
        selectedNavId = id;
        exploreLayout.setSelected(false);
        journeysLayout.setSelected(false);
        upgradeLayout.setSelected(false);
        activityLayout.setSelected(false);
        expertLayout.setSelected(false);

        switch (id) {
            case R.id.llUpgrade:
                upgradeLayout.setSelected(true);
                break;
            case R.id.llExpert:
                expertLayout.setSelected(true);
                break;
            case R.id.llExplore:
                exploreLayout.setSelected(true);
                break;
            case R.id.llActivity:
                activityLayout.setSelected(true);
                break;
            case R.id.llJourneys:
                journeysLayout.setSelected(true);
                break;
        }
    }

    /**
     * Bar and shadow are always toggled together so the shadow never shows without the bar.
     */
    public void setBottomBarVisible(boolean visible) {
        UiUtils.setViewVisible(bottomBar, visible);
        UiUtils.setViewVisible(bottomBarShadow, visible);
    }

    /**
     * The language item is shown only when GroupController reports a group language for the
     * session's user name.
     */
    public void updateLanguageVisibility() {

        View navLanguageView = navigationView.findViewById(R.id.navGroupLanguage);
        UiUtils.setViewVisible(navLanguageView, GroupController.getInstance().hasGroupLanguage(UserSessionManager.getInstance().getUserName()));
    }

    public void updateJourneysVisibility() {
        UiUtils.setViewVisible(journeysLayout, CatalogueController.getInstance().isJourneyEnabled());
    }

    /**
     * Every path returns 2. Events 66 and 103 are dropped while paused, because onResume reloads
     * the header and image anyway. Event 103 reloads the photo only when data, read as a String,
     * equals the current user's id. Each branch except 148 and 276 posts its view changes through
     * runOnUiThread.
     */
    @Override
    public int eventNotify(int what, Object data) {
        switch (what) {
            case 66:
                if (this.paused) {
                    return 2;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProfileHeader();
                    }
                });
                break;
            case 103:
                if (this.paused) {
                    return 2;
                }
                if (((String) data).equals(UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName()).getId())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadProfileImage();
                        }
                    });
                }
                break;
            case 108:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUpgradeVisibility();
                    }
                });
                break;

            case 148:
            case 276:
                updateLanguageVisibility();
                break;
            case 153:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateExpertVisibility();
                        updateJourneysVisibility();
                    }
                });
                break;
            default:
                break;
        }
        return 2;
    }

    /**
     * A premium user gets the crown and a 2 dp border on the photo, converted to pixels; anyone
     * else gets no crown and a border of 0.
     */
    public void updatePremiumCrown() {
        boolean isPaidUser = SubscriptionController.getInstance().isPremium();
        UiUtils.setViewVisible(premiumCrownView, isPaidUser);

        int border = 0;
        if (isPaidUser) {
            border = (int) UiUtils.dpToPx(this, 2);
        }
        if (profileImageView != null) {
            profileImageView.setBorderWidth(border);
        }

    }

    /**
     * Shows or hides the whole support action bar; the drawer toggle itself is left untouched.
     */
    protected void setDrawerIndicatorEnabled(boolean enable) {
        if (getSupportActionBar() != null) {
            if (enable) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    // Inflates the screen's layout into the content frame of the navigation layout.
    @Override
    public void setContentView(int layoutResId) {
        // With a null parent the root's XML layout params are dropped, so addView gives it the
        // FrameLayout defaults.
        View view = getLayoutInflater().inflate(layoutResId, null);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.flContentFrame);
        frameLayout.addView(view);

        // Initialization follows attaching the content: the toolbar first because the drawer
        // toggle needs it, and the bottom bar last.
        initToolbar();
        initDrawer();
        initBottomBar();
    }

    /**
     * Undoes showBackToolbar by hiding the action bar's own title, restoring the drawer icon and
     * unlocking the drawer.
     */
    public void setScreenTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        this.drawerToggle.setDrawerIndicatorEnabled(true);
        this.titleView.setText(title);
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string and delegates, so both overloads end in back-arrow mode.
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        showBackToolbar(title);
    }

    /**
     * Shows the edit-profile sheet, created through createEditProfileSheet so that the update
     * callbacks can dismiss this same instance.
     */
    protected void showLoadingDialog() {
        EditProfileBottomSheet dialog = createEditProfileSheet();
        dialog.show(getSupportFragmentManager(), EditProfileBottomSheet.class.getSimpleName());
    }
}

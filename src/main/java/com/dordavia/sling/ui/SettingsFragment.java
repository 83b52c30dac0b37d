/*
 * Builds and drives the settings screen: profile name and picture with an edit button, rows that
 * open other fragments, local web pages or URLs, a chat-sound switch, a sign-out confirmation and
 * a hidden version-tap action. onCreate asks CommunicationController to fetch the profile.
 * onCreateView inflates the layout, and setupViews fills the profile from UserSessionManager and
 * wires every listener to this fragment. EventCenter events reload the profile or picture, or end
 * the wait of the loading dialog that the refresh-subscription row opens. onStart and onStop also
 * hide and restore the activity's toolbar shadow.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.SettingsManager;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Settings screen. It listens on event channel 8 only between onStart and onStop, and every view it writes
 * to is looked up in setupViews.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EventListener {

    View profileHeader;
    private TextView profileNameView;
    private CircleImageView profileImageView;
    private Button updateProfileButton;
    private View rootView;
    /**
     * Created at the end of setupViews. It is shown by the refresh-subscription row and dismissed
     * by eventNotify on events 108, 109 and 154.
     */
    private LoadingProgressDialog loadingDialog;
    /**
     * Replaced each time the sign-out confirmation is shown; onClick dismisses it after a
     * confirmed sign-out.
     */
    private ConfirmationDialog confirmDialog;
    /**
     * Counts quick taps on the version text; the tvVersion case of onClick reads and resets it.
     */
    private int versionTapCount;
    /**
     * Created with the fragment, so it posts to the Looper of the thread that constructed it.
     */
    private Handler handler = new Handler();
    /**
     * Posted 2500 ms after each counted version tap. If no later tap cancels it, the count returns
     * to zero.
     */
    private Runnable resetTapCountTask = new Runnable() {
        @Override
        public void run() {
            versionTapCount = 0;
        }
    };

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetch starts before any view exists. The views are first filled from the stored
        // session in setupViews, and event 66 reloads them later.
        if (UserSessionManager.getInstance().getUserName() != null) {
            CommunicationController.getInstance().fetchUserProfile(UserSessionManager.getInstance().getUserName());
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_settings, container, false);
        getActivity().setTitle(getString(R.string.settings));
        // Must run after rootView is inflated, because every lookup in setupViews goes through
        // rootView.
        setupViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Screen tracking starts in onResume and stops here under the same key, "FrgSettings".
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgSettings");
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        analyticsHelper.trackScreen(getActivity(), "FrgSettings",
                new AnalyticsEvent.Builder().setScreenName(getString(R.string.anl_scr_settings)).build());
    }

    @Override
    public void onStart() {
        super.onStart();
        registerForNotifications();
        // The toolbar shadow belongs to the hosting activity, found through its view tree. It is
        // hidden only while this screen is started.
        PermissionActivity permissionActivity = (PermissionActivity) getActivity();
        if (permissionActivity != null) {
            View shadowView = permissionActivity.findViewById(R.id.vToolbarShadow);
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops listening to event channel 8.
     */
    private void unregisterFromNotifications() {
        EventCenter.getInstance()
                .getChannel(8)
                .unregister(this);
    }

    @Override
    public int eventNotify(int eventType, Object obj) {

        // View work for the profile cases is passed through runOnUiThread, which runs it at once
        // on the UI thread and queues it from any other thread.
        switch (eventType) {

            case 66:
                // Refresh User Profile
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log(Log.INFO, "FrgSettings", "eventNotify: REFRESH_USER_PROFILE");
                        // The fragment can be detached by the time the runnable runs, so views are
                        // touched only while it is still added.
                        if (isAdded())
                            loadProfileDetails();
                    }
                });

                break;
            case 103:
                // Refresh User Profile Picture
                final String id = (String) obj;

                // Only a picture change for the signed-in user, matched by id, reloads the image;
                // ids of other users are only logged.
                if (id.equals(UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName()).getId())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(Log.INFO, "FrgSettings", "REFRESH_USER_PROFILE_PIC: id.equals(selfUser.getId()) = true ");
                            loadProfileImage();
                        }
                    });
                }

                Logger.log(Log.INFO, "FrgSettings", "REFRESH_USER_PROFILE_PIC: id = " + id);
                // This case returns 2 rather than reaching the common return of 3 below.
                return 2;
            case 154:
            case 109:
                // Both events show the same error toast and dismiss the loading dialog opened by
                // the refresh-subscription row.
                UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                dismissDialog(loadingDialog);
                break;

            case 108:
                UiUtils.showToastResource(R.string.msg_purchases_restored, Toast.LENGTH_SHORT);
                dismissDialog(loadingDialog);
                break;
        }

        return 3;
    }

    private void loadProfileImage() {
        if (UserSessionManager.getInstance().getUserName() != null) {
            final UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
            // The nav-header width sizes the decode in both dimensions, so the bitmap is decoded
            // for a square of that many pixels.
            int profileImageWidth = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_nav_header_width);

            Bitmap bmp = ImageUtils.decodeBitmap(user.getProfilePhotoPath(), profileImageWidth, profileImageWidth);

            if (bmp == null) {  /*blank profile picture and clears prev image*/
                bmp = BitmapFactory.decodeResource(getResources(), android.R.color.transparent);
            }
            profileImageView.setImageBitmap(bmp);
        }
    }

    private void loadProfileDetails() {
        // There are three outcomes. No user name, or no stored user, shows the incomplete state
        // with the button disabled. Otherwise the name is shown and the button is enabled, with
        // its label chosen by whether LoginController counts the profile as complete.
        if (UserSessionManager.getInstance().getUserName() != null) {
            final UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
            if (user != null) {
                profileNameView.setText(user.getFullNameForDisplay());
                boolean profileComplete = LoginController.getInstance().isProfileComplete(user);

                updateProfileButton.setEnabled(true);
                updateProfileButton.setText(profileComplete ? R.string.btn_edit_profile : R.string.lbl_complete_your_profile);
            } else
                showIncompleteProfile();
        } else
            showIncompleteProfile();
    }

    /**
     * Paired with unregisterFromNotifications in onStop, so the fragment receives events only between
     * onStart and onStop.
     */
    private void registerForNotifications() {
        EventCenter.getInstance().getChannel(8)
                .register(this, 1000);
    }

    private void setupViews() {
        // The name view, image view and update button must be found before loadProfileDetails and
        // loadProfileImage run below, since both write to them.
        profileNameView = rootView.findViewById(R.id.tvProfDet1);
        profileHeader = rootView.findViewById(R.id.rlProfileHeader);

        profileImageView = rootView.findViewById(R.id.ivProfile);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) /*vector drawables need the compat loader before API 21*/ {
            VectorDrawableCompat drawMe = VectorDrawableCompat.create(getResources(), R.drawable.ic_settings_profile, null);
            profileImageView.setBackground(drawMe);
        } else {
            profileImageView.setBackgroundResource(R.drawable.ic_settings_profile);
        }


        updateProfileButton = rootView.findViewById(R.id.btnUpdateProfile);
        updateProfileButton.setOnClickListener(this);

        loadProfileDetails();
        loadProfileImage();

        // Standard users get the language, chat-sound and refresh-subscription rows, plus the help
        // listener. For other users only the chat-sound row is hidden; the language, help and
        // refresh rows keep their layout visibility and get no listener.
        if (UtterApp.isStandardUser) {
            rootView.findViewById(R.id.rlNativeLanguage).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rlChatSounds).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.vFontSizeDivider).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rlNativeLanguage).setOnClickListener(this);
            // Below, the switch listener is attached before setChecked. If the stored sound
            // setting differs from the layout's initial state, onCheckedChanged fires once here,
            // writing the same value back through BotController and sending the analytics event.
            rootView.findViewById(R.id.rlHelp).setOnClickListener(this);
            ((SwitchCompat) rootView.findViewById(R.id.swSounds)).setOnCheckedChangeListener(this);

            ((SwitchCompat) rootView.findViewById(R.id.swSounds)).setChecked(BotController.getInstance().shouldPlayChatSound());

            rootView.findViewById(R.id.rlRefreshSubscription).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rlRefreshSubscription).setOnClickListener(this);
        } else
            rootView.findViewById(R.id.rlChatSounds).setVisibility(View.GONE);


        TextView privacyPolicyView = rootView.findViewById(R.id.tvPrivacyPolicy);
        // The span covers the whole text. LinkMovementMethod is needed for a ClickableSpan to
        // receive taps, and BufferType.SPANNABLE keeps the span on the text that is set.
        SpannableString spannableString = new SpannableString(privacyPolicyView.getText());
        spannableString.setSpan(new PrivacyPolicySpan(getActivity()), 0, spannableString.length(), 0);

        privacyPolicyView.setText(spannableString, TextView.BufferType.SPANNABLE);
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());


        // A non-empty stored VERIFIED_PARTNER_DATA_JSON marks a guest. For a guest the sign-out
        // row is made unclickable, gets no listener and has its label disabled.
        boolean isGuestUser = !StringUtils.isEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""));
        if (isGuestUser) {
            rootView.findViewById(R.id.rlSignOut).setClickable(false);
            rootView.findViewById(R.id.tvSignOut).setEnabled(false);
        } else {
            rootView.findViewById(R.id.rlSignOut).setClickable(true);
            rootView.findViewById(R.id.rlSignOut).setOnClickListener(this);
            rootView.findViewById(R.id.tvSignOut).setEnabled(true);
        }

        rootView.findViewById(R.id.rlFontSize).setOnClickListener(this);

        rootView.findViewById(R.id.rlAboutUs).setOnClickListener(this);
        rootView.findViewById(R.id.rlFaq).setOnClickListener(this);
        rootView.findViewById(R.id.rlFacebookLike).setOnClickListener(this);
        TextView versionTextView = rootView.findViewById(R.id.tvVersion);
        versionTextView.setOnClickListener(this);

        try {

            // Reads this app's own version name. If the package lookup fails, the version row is
            // hidden and the failure is logged.
            PackageInfo pInfo = UtterApp.appContext.getPackageManager().getPackageInfo(UtterApp.appContext.getPackageName(), 0);
            String version = pInfo.versionName;
            versionTextView.setText(String.format(getString(R.string.title_version_value), version , ""));
        } catch (PackageManager.NameNotFoundException e) {
            versionTextView.setVisibility(View.GONE);
            Logger.log(Log.ERROR, "FrgSettings", "version name not found : " + e.getMessage());
        }

        // Built here, during onCreateView, so it exists before the refresh row can show it or
        // eventNotify can dismiss it; registration for events only starts in onStart.
        loadingDialog = new LoadingProgressDialog(getActivity());
        loadingDialog.setMessage(getString(R.string.msg_please_wait));
    }

    private void showIncompleteProfile() {
        profileNameView.setText("-");
        updateProfileButton.setEnabled(false);
        updateProfileButton.setText(R.string.lbl_complete_your_profile);
    }

    private void showSignOutConfirmation() {
        String message = getString(R.string.dlg_msg_sign_out_confirmation);
        // A live chat session switches to a different message, chosen by ChatController's session
        // state.
        if (ChatController.getInstance().isSessionActive()) {
            message = getString(R.string.dlg_msg_sign_out_chat_live_confirmation);
        }

        // Request id 100 goes into the dialog with this fragment as its listener. onClick reads
        // the id back from the positive button's tag to tell which confirmation was accepted.
        confirmDialog = new ConfirmationDialog(getActivity(), 100, message, null, null, true, this);
        confirmDialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.swSounds:
                // Stores the new setting through BotController, then logs it with the boolean
                // formatted into the analytics label.
                BotController.getInstance().setChatSoundEnabled(isChecked);
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Settings", "BTN_CLICKED", String.format(getString(R.string.anl_bot_sound_switch), String.valueOf(isChecked))).build());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnUpdateProfile:
                ((PermissionActivity) getActivity()).pushFragment(new EditProfileFragment(), R.id.flContainer);
                break;
            case R.id.btnPositive:
                // Expects an Integer tag on the positive button; only 100, the sign-out request,
                // is handled.
                int reqId = (Integer) view.getTag();

                switch (reqId) {

                    case 100:
                        // Signs out first, then closes the dialog and this activity and opens the
                        // login screen; the analytics event is sent last.
                        LoginController.getInstance().signOut();
                        confirmDialog.dismiss();
                        getActivity().finish();
                        ScrLogin.start(getContext(), null);
                        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Settings", "BTN_CLICKED", getString(R.string.anl_signout_btn_clicked)).build());
                        break;
                }
                break;
            case R.id.rlNativeLanguage:
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Settings", "BTN_CLICKED", getString(R.string.anl_dictionary_translate_language_btn_clicked)).build());
                TranslationLanguageFragment fragment = new TranslationLanguageFragment();
                ((PermissionActivity) getActivity()).pushFragment(fragment, R.id.flContainer);
                break;

            case R.id.rlRefreshSubscription:
                showDialog(loadingDialog);
                // Passes true to the catalogue fetch. The loading dialog stays up until
                // eventNotify sees 108, 109 or 154.
                CatalogueController.getInstance().fetchCatalogues(true);
                break;
            case R.id.rlSignOut:
                showSignOutConfirmation();
                break;
            case R.id.rlFaq:
                // FAQ and About both reuse WebContainerFragment, passing a local asset page and a
                // title through its arguments bundle.
                Fragment webViewFragment = new WebContainerFragment();
                Bundle arguments = new Bundle();
                arguments.putString("EXTRA_WEB_PAGE_URL", "file:///android_asset/sling_faq_students.html");
                arguments.putString("EXTRA_AB_TITLE", getString(R.string.lbl_faq));
                webViewFragment.setArguments(arguments);
                ((PermissionActivity) getActivity()).pushFragment(webViewFragment, R.id.flContainer);
                break;
            case R.id.rlFacebookLike:
                UiUtils.openUrl(getResources().getString(R.string.sling_facebook_url));
                break;
            case R.id.rlAboutUs:
                Fragment aboutPageFragment = new WebContainerFragment();
                Bundle aboutPageArguments = new Bundle();
                aboutPageArguments.putString("EXTRA_WEB_PAGE_URL", "file:///android_asset/about_utter.html");
                aboutPageArguments.putString("EXTRA_AB_TITLE", getString(R.string.lbl_about_us));
                aboutPageFragment.setArguments(aboutPageArguments);
                ((PermissionActivity) getActivity()).pushFragment(aboutPageFragment, R.id.flContainer);
                break;
            case R.id.rlHelp:
                SupportReporter.getInstance().reportIssue(getContext(), "Help from Settings");
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Settings", "BTN_CLICKED", getString(R.string.anl_help_btn_clicked)).build());
                break;
            case R.id.rlFontSize:
                ChatFontSizeFragment fontFragment = new ChatFontSizeFragment();
                ((PermissionActivity) getActivity()).pushFragment(fontFragment, R.id.flContainer);
                break;
            case R.id.tvVersion:
                // Repeated quick taps copy the user name to the clipboard
                if (versionTapCount <= 5) {
                    versionTapCount++;
                    handler.removeCallbacks(resetTapCountTask);
                    handler.postDelayed(resetTapCountTask, 2500);
                } else {
                    handler.removeCallbacks(resetTapCountTask);
                    versionTapCount = 0;
                    UiUtils.copyToClipboard(getActivity(),UserSessionManager.getInstance().getUserName());
                    UiUtils.showToastResource(R.string.msg_copied, Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reverses onStart: stops events and shows the toolbar shadow again.
        unregisterFromNotifications();
        PermissionActivity permissionActivity = (PermissionActivity) getActivity();
        if (permissionActivity != null) {
            View shadowView = permissionActivity.findViewById(R.id.vToolbarShadow);
            if (shadowView != null) {
                shadowView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class PrivacyPolicySpan extends ClickableSpan {
        PrivacyPolicySpan(Context context) {

        }

        @Override
        public void onClick(View widget) {
            // The span is set only on tvPrivacyPolicy, so this check matches the view it was
            // attached to; the tap opens the terms URL resource.
            switch (widget.getId()) {
                case R.id.tvPrivacyPolicy:
                    UiUtils.openUrl(getString(R.string.utter_tos_url));
                    break;
            }
        }
    }
}

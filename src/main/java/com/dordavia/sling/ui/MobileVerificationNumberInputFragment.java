/*
 * Drives the sign-in screen where a user enters a mobile number or picks Facebook or Google login,
 * and reacts to the login controller's events in eventNotify. onCreateView binds the views, then
 * initLoginState either enables submission at once or shows a progress dialog until an event case
 * sets canSubmit and updateSubmitState recomputes the Next button. Any login start can be paused
 * by showLoginMethodReminder, which stores the method in pendingLoginMethod for
 * triggerPendingLogin to replay on confirmation. Listeners and isResumed follow onStart and
 * onStop, and onDestroyView drops queued callbacks and resets the controller's pending OTP state.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.types.LoginProvider;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.LoginDirectRequest;
import com.dordavia.sling.model.VerifiedPartnerData;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.ApplicationUpgradeHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.UiUtils;
import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

/**
 * Acts as the click listener for its own views and for the dialogs it creates with itself as
 * listener, so onClick sees both view ids and dialog button tags.
 */
public class MobileVerificationNumberInputFragment extends BaseFragment implements EventListener, ApplicationUpgradeHelper.UpgradeCallback {

    /**
     * Runs the delayed reactions posted from eventNotify; onDestroyView clears and nulls it so
     * queued runnables are dropped along with the view.
     */
    private Handler uiHandler;
    /**
     * Only used to clear the input error a moment after the number stops being submittable.
     */
    private Handler delayHandler;
    private EditText mobileNumberEdit;
    private TextInputLayout mobileNumberLayout;
    private Button nextButton;
    private TextView countryHintText;
    private TextView termsText;
    private TextView alreadyReceivedOtpText;
    private ImageView countryFlagImage;
    private TextView countryCodeText;
    private LinearLayout countryCodeLayout;

    private PermissionActivity hostActivity;
    private View rootView;
    /**
     * Shared by the OTP, partner and completion paths and reassigned from the edit text, from
     * settings in openOtpVerification and from partner data, so its value depends on which path
     * ran last.
     */
    private String mobileNumber;
    private String userId;
    private String institutionCode;
    /**
     * True between onStart and onStop; openOtpVerification pushes the next fragment only while it
     * is set.
     */
    private boolean isResumed;

    /**
     * One shared progress dialog whose message is swapped for each step; many event cases dismiss
     * it.
     */
    private LoadingProgressDialog progressDialog;
    private ConfirmationDialog errorDialog;
    private NotifyDialog suspendedAccountDialog;
    private ConfirmationDialog connectivityDialog;
    private ConfirmationDialog loginReminderDialog;
    /**
     * Mirrors the Next button's enabled state so the keyboard Done action follows the same rule.
     */
    private boolean canProceed;
    /**
     * Set the first time the country dialog is dismissed, after which the flag and calling code
     * stay visible.
     */
    private boolean countryChosenOnce = false;
    /**
     * Submission is allowed only after the country check: set directly for India in
     * initLoginState, or by the event cases in eventNotify.
     */
    private boolean canSubmit = false;
    /**
     * Held from the conflict event until the user answers the dialog with id 2; both answers reset
     * it.
     */
    private AppLoginConflict appLoginConflict = null;

    private CallbackManager facebookCallbackManager;
    /**
     * Package-private so FacebookLoginCallback can re-enable it; stays null unless Facebook login
     * is visible, hence the null checks around it.
     */
    RelativeLayout facebookLoginButton;

    private RelativeLayout googleLoginButton;
    GoogleSignInClient googleSignInClient;
    /**
     * Request code that onActivityResult matches to route the Google sign-in result.
     */
    private int googleSignInRequestCode = 911;

    /**
     * Login method whose start was paused by the reminder dialog, replayed by triggerPendingLogin
     * on a positive answer.
     */
    private String pendingLoginMethod;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook callback manager first, which reaches
        // FacebookLoginCallback through the registration made in setFacebookLoginVisible.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == googleSignInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    /**
     * Recomputes the Next button after every edit of the number field.
     */
    private TextWatcher mobileNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    /**
     * Enables Next only when the trimmed number is non-empty, the flag and calling code are shown
     * and canSubmit is set; for example typing only spaces leaves mobileNumber empty and keeps the
     * button disabled at half opacity.
     */
    private void updateSubmitState() {
        boolean canProceedNow = false;
        mobileNumber = mobileNumberEdit.getText().toString().trim();

        if (!StringUtils.isEmpty(mobileNumber) && isCountryVisible() && canSubmit) {
            canProceedNow = true;
            canProceed = true;

            nextButton.setAlpha(1.0f);
        } else {
            canProceed = false;
            nextButton.setAlpha(0.5f);

            // Clears any invalid-number error 50 ms later, so emptying the field or losing
            // submission also removes the message.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mobileNumberLayout.setError(null);
                }
            }, 50);
        }

        nextButton.setEnabled(canProceedNow);
    }

    /**
     * Returns true when it showed the reminder, telling the caller to stop and wait; returns false
     * when no last method is stored or the choice matches it (for the phone method, also when no
     * number is stored or the number is the same).
     */
    private boolean showLoginMethodReminder(String selectedMethod) {
        String lastLoginMethod = LoginController.getInstance().getLoginMethod();
        if (StringUtils.isBlank(lastLoginMethod)) {
            return false;
        }

        // The template takes one argument: the masked last phone number or the label of the last
        // social provider.
        String messageTemplate = getString(R.string.dlg_previous_logins_message);
        String messageText = messageTemplate;
        boolean shouldShow = false;

        switch (lastLoginMethod) {
            case "otp_phone_number":
                String lastOtpNumber = LoginController.getInstance().getLoginId();
                // Example: last method otp_phone_number with a stored number and the user now taps
                // Google, so the masked stored number fills the message.
                if (!selectedMethod.equals("otp_phone_number")) {
                    messageText = String.format(messageText, StringUtils.maskPhoneNumber(lastOtpNumber));
                    shouldShow = true;
                } else if (selectedMethod.equals("otp_phone_number")
                        && StringUtils.isNotBlank(lastOtpNumber)
                        && !mobileNumber.equals(lastOtpNumber)) {
                    // Same phone method but a number different from the stored one still reminds
                    // the user which number was used before.
                    messageText = String.format(messageText, StringUtils.maskPhoneNumber(lastOtpNumber));
                    shouldShow = true;
                }
                break;
            case "facebook_login":
                if (!selectedMethod.equals("facebook_login")) {
                    String facebook = getString(R.string.lbl_login_method_facebook);
                    messageText = String.format(messageText, facebook);
                    shouldShow = true;
                }
                break;
            case "google_login":
                if (!selectedMethod.equals("google_login")) {
                    String google = getString(R.string.lbl_login_method_google);
                    messageText = String.format(messageText, google);
                    shouldShow = true;
                }
                break;
        }

        if (shouldShow) {
            // Id 5 is the value onClick reads from the button tag to route this dialog's Yes and
            // No.
            loginReminderDialog = new ConfirmationDialog(getActivity(),
                    5,
                    messageText,
                    getString(R.string.yes_cap), getString(R.string.no_cap), false, MobileVerificationNumberInputFragment.this);
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("SignUp", "DIALOG_SHOWN", getContext().getString(R.string.anl_login_reminder_dialog_shown)).build());

            showDialog(loginReminderDialog);

            // Cancelling by touching outside counts as declining: the stored method is cleared so
            // the reminder is not shown for it again, and the paused login is not started.
            loginReminderDialog.setCanceledOnTouchOutside(true);
            loginReminderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    LoginController.getInstance().clearLoginMethodAndId();
                }
            });
        }

        return shouldShow;
    }

    /**
     * Channels 8, 3 and 15 feed eventNotify; registration is paired with unregisterEventListeners
     * through onStart and onStop.
     */
    private void registerEventListeners() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(15).register(this, 1000);
    }

    private void unregisterEventListeners() {
        EventCenter.getInstance().getChannel(8).unregister(this);
        EventCenter.getInstance().getChannel(3).unregister(this);
        EventCenter.getInstance().getChannel(15).unregister(this);
    }

    /**
     * facebookLoginButton is only assigned when Facebook login is shown, and neither button exists
     * before bindViews, so both are null-checked.
     */
    private void setSocialLoginEnabled(boolean value) {
        if (facebookLoginButton != null) {
            facebookLoginButton.setEnabled(value);
        }

        if (googleLoginButton != null) {
            googleLoginButton.setEnabled(value);
        }
    }

    /**
     * Connects to the chat server as the stored user; on success its progress dialog stays up
     * until an event handled in eventNotify dismisses it.
     */
    class ChatConnectTask extends AsyncTask <Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... arg0) {
            // Offline returns false without connecting, which onPostExecute turns into the
            // no-internet error.
            if (!NetworkUtils.isConnected()) {
                return false;
            }

            String loggedInUserId = SettingsManager.getInstance()
                    .getString("CHAT_SERVER_USER_NAME", "");

            CommunicationController.getInstance().connectToServer(loggedInUserId);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                dismissDialog(progressDialog);
                showErrorDialog(R.string.msg_not_connected_to_internet);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_signin_msg));
            showDialog(progressDialog);
            // Resets the pending login type and OTP flag so onResume does not replay them through
            // handleDialogAction or requestOtpIfNeeded.
            LoginController.getInstance().setLoginType(-1);
            LoginController.getInstance().setOtpRequested(false);
        }
    }

    /**
     * Returns an empty string instead of null when the selected country or its ISO code is
     * missing, so callers can switch on or compare the result directly.
     */
    private String getCountryIsoCode() {
        Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
        String countryIso = country != null ? country.getISOCode() : null;
        return countryIso == null ? "" : countryIso;
    }

    private void openOtpVerification() {
        // Does nothing while the fragment is stopped.
        if (isResumed) {
            LoginController.getInstance().setOtpRequested(false);
            // Uses the number saved when the last code was requested rather than the edit text's
            // current contents.
            mobileNumber = SettingsManager.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");

            MobileVerificationCodeFragment mobileVerificationCodeFragment = new MobileVerificationCodeFragment();

            Bundle bundle = new Bundle();
            bundle.putString("mobileNumber", mobileNumber);
            bundle.putString("KEY_INSTITUTION_CODE", institutionCode);

            mobileVerificationCodeFragment.setArguments(bundle);

            ((PermissionActivity) getActivity()).pushFragment(mobileVerificationCodeFragment, R.id.flContainer);
        }
    }

    /**
     * India enables submission immediately; any other country shows a loading dialog and asks the
     * controller for partner data, leaving submission as it was until eventNotify handles a
     * result.
     */
    private void initLoginState() {
        if (LoginController.getInstance().isIndiaCountry()) {
            canSubmit = true;
            updateSubmitState();

            // Focusing the number field and raising the keyboard only happens when Facebook login
            // is off.
            if (!LoginController.getInstance().isFacebookLoginEnabled()) {
                mobileNumberEdit.requestFocus();
                showKeyboard();
            }
        } else {
            // Display loading progress
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_loading_msg));
                    showDialog(progressDialog);
                }
            });

            // Fetch country related data
            LoginController.getInstance().requestPartnerApis();
        }
    }

    private void startInAppUpdate() {
        ApplicationUpgradeHelper.checkUpgrade(getActivity(), null);
    }

    /**
     * Only BD has a message; any other ISO code, including the empty one, shows nothing.
     */
    private void showUnsupportedCountryError() {
        String countryIso = getCountryIsoCode();

        switch (countryIso) {
            case "BD":
                showErrorDialog(R.string.err_app_not_supported_for_non_robi_users);
                break;
        }
    }

    /**
     * Fills in the number from partner data and requests a direct login with it instead of an OTP.
     */
    private void verifyPartnerNumber(String phoneNo, String loginPartnerCode) {
        // Auto-fill the phone number
        mobileNumber = phoneNo;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mobileNumberEdit.setText(mobileNumber);
                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_verifying_mobile_number_msg));
                showDialog(progressDialog);
            }
        });

        // Perform Direct Login
        int countryIndex = LoginController.getInstance().getSelectedCountryIndex();
        String countryCode = LoginController.getInstance().getCountries().get(countryIndex).getISOCode();
        String countryCallingCode = UiUtils.stripFirstChar(countryCodeText.getText().toString());

        // The login id is the calling code text after stripFirstChar followed directly by the
        // trimmed number, with no separator.
        String loginId = countryCallingCode + mobileNumber.trim();
        LoginDirectRequest directRequest = new LoginDirectRequest(loginId, loginPartnerCode, countryCode,
                AppConstants.getVersionCode(), LoginProvider.phoneNumber.ordinal(), loginPartnerCode, LoginController.getInstance().getInstallReferrerInfo());

        LoginController.getInstance().requestDirectLogin(directRequest);
    }

    /**
     * Clearing the stored method first makes showLoginMethodReminder return false on the replayed
     * click, so the login proceeds instead of reopening the dialog.
     */
    private void triggerPendingLogin(String pendingLoginMethod) {
        if (StringUtils.isBlank(pendingLoginMethod)) {
            return;
        }

        LoginController.getInstance().clearLoginMethodAndId();

        switch (pendingLoginMethod) {
            case "facebook_login":
                // Social clicks are replayed only when the button exists and its provider is still
                // enabled.
                if (facebookLoginButton != null && LoginController.getInstance().isFacebookLoginEnabled()) {
                    facebookLoginButton.performClick();
                }
                break;
            case "google_login":
                if (googleLoginButton != null && LoginController.getInstance().isGoogleLoginEnabled()) {
                    googleLoginButton.performClick();
                }
                break;
            case "otp_phone_number":
                // performClick goes through onClick, so the network check and number validation
                // run again.
                nextButton.performClick();
                break;
        }
    }

    /**
     * Delegates to the upgrade helper with this fragment as callback; a true result keeps
     * onCreateView from starting the login state.
     */
    private boolean isUpdateRequired() {
        return ApplicationUpgradeHelper.signOutIfMandatory(getActivity(), false, this);
    }

    private void handleGoogleSignInResult(final Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in did not succeed; the catch then
            // re-enables the Google button that was disabled when the intent launched and shows
            // the cancelled toast.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Sign-in succeeded
            submitGoogleLogin(account);
            Logger.log(Log.DEBUG, "handleSignInResult", "signInResult:success ");

        } catch (ApiException e) {
            // Sign-in failed
            googleLoginButton.setEnabled(true);

            UiUtils.showToastResource(R.string.msg_login_cancelled, Toast.LENGTH_SHORT);
            Logger.log(Log.DEBUG, "handleSignInResult", "signInResult:failed code= " + e.getStatusCode() + " signInResult:failed message= " + e.getMessage());
        }
    }

    /**
     * Clickable part of the terms text: opens the terms URL and draws in the primary color with
     * the regular Roboto face and no underline.
     */
    public class TermsOfServiceSpan extends ClickableSpan {

        Context context;

        TermsOfServiceSpan(final Context context) {
            this.context = context;
        }

        @Override
        public void onClick(final View view) {
            String tosUrl = getString(R.string.utter_tos_url);
            UiUtils.openUrl(tosUrl);
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            Typeface typeface = FontLoader.loadTypeface(context.getAssets(), "fonts/Roboto-Regular.ttf");
            ds.setColor(context.getResources().getColor(R.color.primary));
            ds.setAntiAlias(true);
            ds.setTypeface(typeface);
            ds.setUnderlineText(false);
        }
    }

    private void setupTermsText() {
        // Update the first span
        String tos = getString(R.string.lbl_terms_of_service);
        SpannableString spannable = new SpannableString(tos);
        // Offsets 63 to 79 and 84 to 98 are fixed positions in the lbl_terms_of_service text; if
        // that text changes length the links land on other words or setSpan rejects an
        // out-of-range end. Both spans open the same URL.
        spannable.setSpan(new TermsOfServiceSpan(getActivity()), 63, 79, 0);

        // Update the second span
        spannable.setSpan(new TermsOfServiceSpan(getActivity()), 84, 98, 0);

        termsText.setText(spannable, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what delivers taps to the ClickableSpan instances.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Showing binds the button and registers a new FacebookLoginCallback with the shared callback
     * manager; hiding leaves facebookLoginButton unchanged.
     */
    private void setFacebookLoginVisible(boolean visible) {
        if (visible) {
            rootView.findViewById(R.id.llFbLoginContainer).setVisibility(View.VISIBLE);
            facebookLoginButton = rootView.findViewById(R.id.rlFacebookLogin);
            facebookLoginButton.setOnClickListener(this);

            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookLoginCallback(this));
        } else {
            rootView.findViewById(R.id.llFbLoginContainer).setVisibility(View.GONE);
        }
    }

    private void setGoogleLoginVisible(boolean visible) {
        // Looked up on every call so the field is set even when Google login is hidden.
        googleLoginButton = rootView.findViewById(R.id.rlGoogleLogin);
        if (visible) {
            googleLoginButton.setVisibility(View.VISIBLE);
            googleLoginButton.setOnClickListener(this);
        } else {
            googleLoginButton.setVisibility(View.GONE);
        }
    }

    private void updateSocialLoginVisibility() {
        boolean isFacebookLoginVisible = LoginController.getInstance().isFacebookLoginEnabled();
        boolean isGoogleLoginVisible = LoginController.getInstance().isGoogleLoginEnabled();
        // The shared social container shows when at least one provider is enabled.
        boolean isSocialLoginCombinedVisible = isFacebookLoginVisible || isGoogleLoginVisible;

        // Update social login container visibility
        UiUtils.setViewVisible(rootView.findViewById(R.id.llSocialLoginContainer), isSocialLoginCombinedVisible);

        setFacebookLoginVisible(isFacebookLoginVisible);
        setGoogleLoginVisible(isGoogleLoginVisible);
    }

    /**
     * Order matters: the country views are bound before setCountryViewsVisible uses them, and the
     * handlers and progress dialog are created here. The controller's selected country index must
     * be valid for its country list.
     */
    private void bindViews() {
        countryFlagImage = rootView.findViewById(R.id.ivCountryFlag);
        Country selectedCountry = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
        countryFlagImage.setImageResource(selectedCountry.getFlagResId());

        countryCodeText = rootView.findViewById(R.id.tvCountryCode);
        countryCodeText.setText(LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getCallingCode());

        countryHintText = rootView.findViewById(R.id.tvCountryHint);

        countryCodeLayout = rootView.findViewById(R.id.llCountryCode);
        alreadyReceivedOtpText = rootView.findViewById(R.id.tvAlreadyReceivedOtp);
        alreadyReceivedOtpText.setOnClickListener(this);

        termsText = rootView.findViewById(R.id.tvTermsOfService);
        setupTermsText();

        // Determine visibility of flag/calling code by checking if there is a cached country
        if (StringUtils.isEmpty(SettingsManager.getInstance().getString("USER_COUNTRY", ""))) {
            // Without a cached USER_COUNTRY only the hint shows, and isCountryVisible stays false
            // until a country is chosen.
            setCountryViewsVisible(false);
        } else {
            setCountryViewsVisible(true);
        }

        countryCodeLayout.setOnClickListener(this);

        mobileNumberLayout = rootView.findViewById(R.id.tlMobileNo);
        mobileNumberEdit = rootView.findViewById(R.id.etMobileNo);
        mobileNumberEdit.clearFocus();
        mobileNumberEdit.addTextChangedListener(mobileNumberWatcher);
        // Done on the keyboard acts as a Next tap only when canProceed is set; otherwise returning
        // false lets the default handling run.
        mobileNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && canProceed) {
                    onClick(nextButton);
                    return true;
                }
                return false;
            }
        });

        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        progressDialog = new LoadingProgressDialog(rootView.getContext());
        // Not cancelable, so only the code paths that dismiss it can close it.
        progressDialog.setCancelable(false);

        LinearLayout container = rootView.findViewById(R.id.parentEnterNumber);
        // Focus goes to the container so the number field starts unfocused.
        container.requestFocus();

        // Created here and nulled in onDestroyView, so the handlers follow the view's lifetime
        // rather than the fragment's.
        uiHandler = new Handler();
        delayHandler = new Handler();

        // Initialize visibility of social login
        updateSocialLoginVisibility();
    }

    /**
     * Both the flag and the calling code must be visible; this gates the login start in
     * onCreateView and the Next button.
     */
    private boolean isCountryVisible() {
        return countryFlagImage.getVisibility() == View.VISIBLE && countryCodeText.getVisibility() == View.VISIBLE;
    }

    /**
     * An empty country format accepts anything; otherwise matches() needs the whole string to fit,
     * so with format \d{8} the text 12345678 passes while 12345678 followed by a space fails,
     * because onNextClicked passes the untrimmed text.
     */
    private boolean isMobileNumberValid(String number) {
        Country selectedCountry = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
        String format = selectedCountry.getMobileNumberFormat();

        return StringUtils.isEmpty(format) || number.matches(format);
    }

    private void navigateToHome() {
        Bundle extras = null;

        // Copies the fragment arguments so adding the arrival flag leaves the originals unchanged.
        if(getArguments() != null) {
            extras = new Bundle(getArguments());
        } else {
            extras = new Bundle();
        }
        extras.putBoolean("EXTRA_ARRIVING_FROM_LOGIN", true);

        CatalogueController.getInstance().handleCatalogueScreenFlow(getActivity(), extras, false);
        // The sign-in activity is finished after handing off to the catalogue flow.
        getActivity().finish();
    }

    /**
     * Called by FacebookLoginCallback or FacebookProfileTracker with the logged-in profile; sends
     * a direct Facebook login and shows sign-in progress until an event closes it.
     */
    final void onFacebookProfileReceived(Profile currentProfile) {
        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Facebook Login success");

        int countryIndex = LoginController.getInstance().getSelectedCountryIndex();
        String countryCode = LoginController.getInstance().getCountries().get(countryIndex).getISOCode();
        // The IP-detected country is preferred; the selected country's ISO code is only the
        // fallback when none was stored.
        String countryCodeFromIP = SettingsManager.getInstance().getString("IP_DETECTED_COUNTRY", countryCode);

        // Send request for login
        String groupKey = LoginController.getInstance().getGroupIdFromDeepLink();

        // The profile picture URI is requested at 250 by 250.
        LoginDirectRequest facebookRequest = new LoginDirectRequest(groupKey, countryCodeFromIP,
                AppConstants.getVersionCode(), LoginProvider.facebook.ordinal(), currentProfile.getId(), currentProfile.getName(), currentProfile.getProfilePictureUri(250, 250).toString(), "facebook_login", LoginController.getInstance().getInstallReferrerInfo());
        LoginController.getInstance().requestDirectLogin(facebookRequest);

        progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_signin_msg));
        showDialog(progressDialog);
    }

    private void submitGoogleLogin(final GoogleSignInAccount account) {
        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Google Login success");

        int countryIndex = LoginController.getInstance().getSelectedCountryIndex();
        String countryCode = LoginController.getInstance().getCountries().get(countryIndex).getISOCode();
        String countryCodeFromIP = SettingsManager.getInstance().getString("IP_DETECTED_COUNTRY", countryCode);

        // Send request for login
        String groupKey = LoginController.getInstance().getGroupIdFromDeepLink();

        // A blank display name, email or photo URL becomes an empty string; the email fills the
        // argument after the display name.
        String firstName = StringUtils.isNotBlank(account.getDisplayName()) ? account.getDisplayName() : "";
        String lastName = StringUtils.isNotBlank(account.getEmail()) ? account.getEmail() : "";
        String imageUrl = account.getPhotoUrl() != null && StringUtils.isNotBlank(account.getPhotoUrl().toString()) ? account.getPhotoUrl().toString() : "";

        LoginDirectRequest directRequest = new LoginDirectRequest(groupKey, countryCodeFromIP,
                AppConstants.getVersionCode(), LoginProvider.google.ordinal(), account.getId(), firstName, lastName, imageUrl, "google_login", LoginController.getInstance().getInstallReferrerInfo());
        LoginController.getInstance().requestDirectLogin(directRequest);

        progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_signin_msg));
        showDialog(progressDialog);
    }

    /**
     * Validates the entered mobile no. and requests a verification code.
     */
    private void onNextClicked() {
        // The untrimmed text is validated here; the trimmed form is only used when building the
        // OTP target.
        mobileNumber = mobileNumberEdit.getText().toString();

        if (!isMobileNumberValid(mobileNumber)) {
            mobileNumberLayout.setError(getString(R.string.error_invalid_mobile_no));
        } else {
            mobileNumberLayout.setError(null);

            // A shown reminder defers the OTP request; confirming it replays the Next click
            // through triggerPendingLogin.
            if (showLoginMethodReminder("otp_phone_number")) {
                this.pendingLoginMethod = "otp_phone_number";
                return;
            }

            requestVerificationCode();
        }
    }

    private void requestVerificationCode() {
        // Any open conflict dialog held in errorDialog is closed before the progress dialog shows.
        dismissDialog(errorDialog);

        // Show Progress Indicator
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(rootView.getContext().getString(R.string.str_progress_sending_verification_code_msg));
                showDialog(progressDialog);
            }
        });

        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("SignUp", "BTN_CLICKED", getString(R.string.anl_send_verification_code_btn_click)).build());

        // Save the number entered for verification
        SettingsManager.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", mobileNumber);

        // mobileNumber was saved just before as validated by onNextClicked; the saved copy is what
        // onResume prefills and openOtpVerification passes on, while the re-read text builds the
        // OTP target below.
        mobileNumber = mobileNumberEdit.getText().toString();

        String countryCode = UiUtils.stripFirstChar(countryCodeText.getText().toString());

        LoginController.getInstance().requestOtp(getContext(), countryCode + mobileNumber.trim());
    }

    /**
     * Builds a fresh dialog on the UI thread each time, separate from the errorDialog field, so it
     * can be called from any thread.
     */
    private void showErrorDialog(final int errorId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ConfirmationDialog errorDialog = new ConfirmationDialog(getActivity(), 0,
                        getString(errorId),
                        getString(R.string.dlg_btn_ok), true, null);

                errorDialog.show();
            }
        });
    }

    /**
     * Dialog id 2 routes Open App to the download URL in onClick and OK to a plain dismissal; both
     * answers reset the conflict.
     */
    private void showAppLoginConflict() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appLoginConflict != null) {
                    errorDialog = new ConfirmationDialog(getActivity(), 2, appLoginConflict.getErrorMessage(),
                            getString(R.string.open_app_cap), getString(R.string.dlg_btn_ok), false, MobileVerificationNumberInputFragment.this);
                    showDialog(errorDialog);

                }
            }
        });
    }

    /**
     * Not cancelable, so the only way out is Retry (id 3), which reruns initLoginState.
     */
    private void showNetworkError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectivityDialog = new ConfirmationDialog(getActivity(),
                        3,
                        getString(R.string.str_err_net_connectivity),
                        getString(R.string.dlg_btn_retry), false, MobileVerificationNumberInputFragment.this);

                connectivityDialog.setCancelable(false);
                connectivityDialog.show();
            }
        });
    }

    /**
     * Created once and reused, and not shown again while already visible; onClick's btnAction and
     * ivCancel cases dismiss it.
     */
    private void showSuspendedAccountDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (suspendedAccountDialog == null) {
                    suspendedAccountDialog = new NotifyDialog(getActivity(),
                            4,
                            getString(R.string.msg_account_suspended), getString(R.string.lbl_contact_support),
                            false, R.drawable.ic_caution_alert, true,
                            MobileVerificationNumberInputFragment.this, MobileVerificationNumberInputFragment.this);
                }

                if (!suspendedAccountDialog.isShowing()) {
                    suspendedAccountDialog.show();
                }
            }
        });
    }

    /**
     * The country hint is always in the opposite state to the flag and calling code.
     */
    private void setCountryViewsVisible(boolean visible) {
        countryFlagImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        countryCodeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        countryHintText.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Most cases post their UI work on uiHandler after a delay and return 1, 2 or 3 to the caller;
     * ids without a case return 3.
     */
    @Override
    public int eventNotify(int eventId, final Object data) {
        switch (eventId) {
            case 203:
                // Case 203 enables submission and, when Facebook login is off, focuses the number
                // field, all one second later.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        updateSubmitState();
                        dismissDialog(progressDialog);

                        if (!LoginController.getInstance().isFacebookLoginEnabled()) {
                            mobileNumberEdit.requestFocus();
                            showKeyboard();
                        }
                    }
                }, 1000);
                return 1;
            case 202:
                // Case 202 disables submission and shows the country error; case 210 below differs
                // only in leaving submission enabled.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = false;
                        updateSubmitState();

                        dismissDialog(progressDialog);
                        showUnsupportedCountryError();
                    }
                }, 1000);
                return 1;
            case 210:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        updateSubmitState();

                        dismissDialog(progressDialog);
                        showUnsupportedCountryError();
                    }
                }, 1000);
                return 1;
            case 201:
                // Case 201 disables typed submission and instead logs in with the partner number
                // stored as VERIFIED_PARTNER_DATA_JSON; missing or unparsable data shows the
                // country error.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = false;
                        updateSubmitState();

                        dismissDialog(progressDialog);

                        String verifiedPartnerJson = SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", "");

                        if (!StringUtils.isEmpty(verifiedPartnerJson)) {
                            VerifiedPartnerData verifiedPartnerData = JsonUtils.fromJson(verifiedPartnerJson, VerifiedPartnerData.class);
                            if (verifiedPartnerData == null) {
                                showUnsupportedCountryError();
                            } else {
                                int verifiedPartnerId = verifiedPartnerData.getPartnerID();

                                // Partner ids 1 to 3 map to partner codes; any other id does
                                // nothing further, leaving submission off and no dialog shown.
                                switch (verifiedPartnerId) {
                                    case 1:
                                        // The verification data object is cast to String and used
                                        // as the phone number.
                                        verifyPartnerNumber((String) verifiedPartnerData.getPartnerVerificationDataObj(), "telco_robi");
                                        break;

                                    case 2:
                                        verifyPartnerNumber((String) verifiedPartnerData.getPartnerVerificationDataObj(), "telco_ooredoo_mm");
                                        break;

                                    case 3:
                                        verifyPartnerNumber((String) verifiedPartnerData.getPartnerVerificationDataObj(), "telco_ooredoo_kw");
                                        break;
                                }
                            }
                        } else {
                            showUnsupportedCountryError();
                        }
                    }
                }, 1000);
                return 1;

            case 204:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = false;
                        updateSubmitState();

                        dismissDialog(progressDialog);
                        // showNetworkError offers Retry, which reruns initLoginState.
                        showNetworkError();
                    }
                }, 1000);
                return 3;

            case 200:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_something_went_wrong);
                    }
                }, 1000);

                // Social buttons are re-enabled straight away, while the error dialog follows
                // after the delay.
                setSocialLoginEnabled(true);
                return 3;

            case 172:
            case 173:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                return 3;

            case 195:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_sending_verification_code_failed);
                    }
                }, 1000);
                return 1;

            case 199:
                // Storing the number as verified makes onResume stop prefilling it and hide the
                // already-received link once the entered and verified numbers match.
                SettingsManager.getInstance().putString("LAST_VERIFIED_MOB_NO", mobileNumber);
                new ChatConnectTask().execute();
                return 3;

            case 28:
                // Clears the stored chat user, logged-in flag and users directory before reporting
                // the failure.
                SettingsManager.getInstance().putString("CHAT_SERVER_USER_NAME", "");
                SettingsManager.getInstance().putBoolean("USER_LOGGED_IN", false);
                SettingsManager.getInstance().putString("USERS_DIRECTORY", "");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_xmpp_auth_failure);
                return 2;

            case 197:
                dismissDialog(progressDialog);
                if (data != null) {
                    // data is taken as a string resource id here; without data a generic error is
                    // shown.
                    showErrorDialog((Integer) data);
                    return 2;
                }
                showErrorDialog(R.string.error_occurred);
                return 2;

            case 12:
            case 13:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });

                // Event 12 shows the disconnected message and 13 the communication error.
                int errorMsg = R.string.str_err_communication_error;

                if (eventId == 12) {
                    errorMsg = R.string.str_err_client_disconnected;
                }

                showErrorDialog(errorMsg);

                return 2;

            case 194:
                // Two delays: with data, 100 ms then 100 ms; without, 1000 ms then 500 ms.
                // requestOtpIfNeeded always passes the saved number, possibly empty but not null,
                // so it takes the short path.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openOtpVerification();
                            }
                        }, data == null ? 500 : 100);
                    }
                }, data != null ? 100 : 1000);
                return 1;

            case 11:
                // Completes login with the current number, then leaves for the home flow on the UI
                // thread.
                LoginController.getInstance().completeLogin(mobileNumber);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        setSocialLoginEnabled(false);

                        navigateToHome();
                    }
                });
                return 2;

            case 198:
                // Stored before the delayed post so the runnable and the later dialog clicks can
                // read it.
                appLoginConflict = (AppLoginConflict) data;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showAppLoginConflict();
                    }
                }, 1000);
                return 3;

            case 222:
                // Reapplies Facebook and Google visibility from the controller's current settings.
                updateSocialLoginVisibility();
                return 2;

            case 234:
                if (data != null) {
                    // Kept for the support mail body built in onClick's btnAction case.
                    userId = (String) data;
                }
                dismissDialog(progressDialog);
                setSocialLoginEnabled(true);
                showSuspendedAccountDialog();
                return 2;

            case 318:
                Logger.log(Log.DEBUG, "FrgMobileVerificationNumberInput", "Get In App Success");
                ApplicationUpgradeHelper.getInstance();
                // Starts the in-app update only when the helper reports one available.
                if (ApplicationUpgradeHelper.isUpdateAvailable()) {
                    startInAppUpdate();
                }
                return 3;

            case 319:
                Logger.log(Log.DEBUG, "FrgMobileVerificationNumberInput", "Get In App Failure");
                return 3;
        }
        return 3;
    }

    /**
     * Replays a pending login type as an event: 0 sends 196 and 1 sends 199; anything else,
     * including the -1 reset value, returns false so onResume falls through to the OTP check.
     */
    public boolean handleDialogAction(int error) {
        switch (error) {
            case 0:
                eventNotify(196, null);
                return true;

            case 1:
                eventNotify(199, null);
                return true;
        }

        return false;
    }

    /**
     * Reopens the OTP flow with the saved number when the controller marks an OTP as requested.
     */
    public void requestOtpIfNeeded(boolean otpRequested) {
        if (otpRequested) {
            // Try to requestOtp
            eventNotify(194, SettingsManager.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", ""));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check for in-app updates
        ApplicationUpgradeHelper.getInstance().fetchAppUpdateInfo();

        // Track Screen
        AnalyticsEvent.Builder screenEventBuilder = new AnalyticsEvent.Builder();
        screenEventBuilder.setScreenName(getString(R.string.anl_scr_login_mobile_number));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgMobileVerificationNumberInput", screenEventBuilder.build());

        // Null only before onCreateView has bound the views.
        if (mobileNumberEdit != null) {
            String lastMobileNumberEntered = SettingsManager.getInstance().getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
            String lastMobileNumberVerified = SettingsManager.getInstance().getString("LAST_VERIFIED_MOB_NO", "");

            // Example: entered 12345678 and verified empty means the number was saved but not yet
            // verified, so it is restored and the already-received link shows.
            boolean isDifferentMobileNumber = !lastMobileNumberVerified.equals(lastMobileNumberEntered);

            if (StringUtils.isNotBlank(lastMobileNumberEntered) && isDifferentMobileNumber) {
                mobileNumberEdit.setText(lastMobileNumberEntered);

                alreadyReceivedOtpText.setVisibility(View.VISIBLE);
            } else {
                // Hide link
                alreadyReceivedOtpText.setVisibility(View.GONE);
            }
        }

        Bundle extras = getArguments();
        // A blocked-user launch shows the suspended dialog and returns before the pending-action
        // checks; that dialog's action and cancel clear these arguments so it does not reappear on
        // the next resume.
        if (extras != null && extras.getBoolean("IS_BLOCKED", false)) {
            userId = getArguments().getString("USER_ID", "");
            showSuspendedAccountDialog();
            return;
        } else {
            userId = "";
        }

        // Check for pending actions
        int loginError = LoginController.getInstance().getLoginType();
        // The controller's login type doubles as the action code for handleDialogAction.
        if (!handleDialogAction(loginError)) {
            requestOtpIfNeeded(LoginController.getInstance().isOtpRequested());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listening only while started means events arriving when stopped are not handled here.
        registerEventListeners();
        isResumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        ApplicationUpgradeHelper.getInstance().unregisterInstallListener();

        unregisterEventListeners();
        isResumed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (uiHandler != null) {
            // Drops delayed event reactions so none run against the destroyed view.
            uiHandler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;
        delayHandler = null;

        // Reset OTP requested
        LoginController.getInstance().setOtpRequested(false);
        // Resetting both keeps a later instance from replaying this one's pending OTP or dialog
        // action in onResume.
        LoginController.getInstance().setLoginType(-1);
    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgMobileVerificationNumberInput");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateView so setFacebookLoginVisible can register against it and
        // onActivityResult can forward to it.
        facebookCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host must be a PermissionActivity; any other activity fails this cast.
        hostActivity = (PermissionActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.help_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with a null parent, so the layout's root layout parameters are not applied from
        // a container.
        rootView = inflater.inflate(R.layout.frg_enter_mobile_number_to_verify, null);

        Bundle extras = getArguments();
        if (extras != null) {
            institutionCode = extras.getString("KEY_INSTITUTION_CODE");
        }

        hostActivity.setTitle(R.string.title_get_started);
        hostActivity.invalidateOptionsMenu();

        setHasOptionsMenu(true);

        //Google signIn
        googleSignInClient = LoginController.getInstance().getGoogleSignInClient(getContext());

        // The Google client is fetched before binding so it is ready when the Google button
        // becomes clickable.
        bindViews();

        // The login state starts only when no mandatory update intervenes and a country is already
        // shown; otherwise it waits for the country dialog.
        if (!isUpdateRequired() && isCountryVisible()) {
            initLoginState();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            // Send Analytics event for help button clicked in Sign-up screen actionbar menu
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("SignUp", "BTN_CLICKED", getString(R.string.anl_contact_us_btn_clicked_options_menu)).build());
            // Reports an issue with whatever number is currently typed.
            String mobileNumber = mobileNumberEdit.getText().toString();
            SupportReporter.getInstance().reportIssueFrom(getActivity(), mobileNumber, "Mobile No Sign up screen");
        }
        // Returns true for every item, so menu selections are treated as handled here.
        return true;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                if (!NetworkUtils.isConnected()) {
                    UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                } else {
                    onNextClicked();
                }
                break;
            case R.id.btnPositive:
                // Dialog buttons carry their dialog id as an Integer tag: 3 network retry, 2 app
                // conflict, 5 login reminder.
                int dialogPositive = (int) v.getTag();
                switch (dialogPositive) {
                    case 3:
                        connectivityDialog.dismiss();
                        initLoginState();
                        break;
                    case 2:
                        dismissDialog(errorDialog);
                        if (appLoginConflict != null) {
                            // Only a positive answer with a conflict present opens the download
                            // URL and resets the conflict.
                            UiUtils.openFile(getActivity(), appLoginConflict.getAppDownloadURL());

                            appLoginConflict = null;
                            setSocialLoginEnabled(true);
                        }
                        break;
                    case 5:
                        // Send Analytics event for dialog tapped in a signup screen
                        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("SignUp", "DIALOG_TAPPED", getContext().getString(R.string.anl_login_reminder_dialog_tapped)).build());

                        dismissDialog(loginReminderDialog);
                        // Confirming the reminder replays the method whose start was paused.
                        triggerPendingLogin(pendingLoginMethod);
                        break;
                }
                break;
            case R.id.btnNegative:
                int dialogNegative = (int) v.getTag();
                switch (dialogNegative) {
                    case 2:
                        dismissDialog(errorDialog);

                        setSocialLoginEnabled(true);
                        appLoginConflict = null;
                        break;
                    case 5:
                        dismissDialog(loginReminderDialog);

                        // Declining clears the stored method so the reminder does not appear
                        // again; the paused login is not started.
                        LoginController.getInstance().clearLoginMethodAndId();
                        break;
                }
                break;
            case R.id.llCountryCode:
                Dialog countryCodeDialog = new CountryCodeDialog(getActivity());
                // Every dismissal, even without a new choice, refreshes the flag and code, fetches
                // server config and reruns initLoginState with the selected country.
                countryCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int countryIndex = LoginController.getInstance().getSelectedCountryIndex();
                        Country selectedCountry = LoginController.getInstance().getCountries().get(countryIndex);

                        if (!countryChosenOnce) {
                            setCountryViewsVisible(true);

                            countryChosenOnce = true;
                        }

                        countryFlagImage.setImageResource(selectedCountry.getFlagResId());
                        countryCodeText.setText(selectedCountry.getCallingCode());

                        CommunicationController.getInstance().fetchServerConfig();
                        initLoginState();
                    }
                });

                countryCodeDialog.show();
                break;
            case R.id.btnAction:
                if (suspendedAccountDialog != null) {
                    suspendedAccountDialog.dismiss();
                }

                String mailBody = getString(R.string.contact_support_mail_body);
                // With a known user id the payment_help_mail_body template, formatted with that
                // id, replaces the default body.
                if (StringUtils.isNotBlank(userId)) {
                    String accountSuspended = getString(R.string.payment_help_mail_body);
                    mailBody = String.format(accountSuspended, userId);
                }

                UiUtils.sendEmail(new String[]{getActivity().getString(R.string.support_email)}, getString(R.string.suspended_account_mail_subject), mailBody);

                // Clear arguments
                if (getArguments() != null) {
                    // Clearing the arguments removes IS_BLOCKED so onResume does not reopen the
                    // suspended dialog.
                    getArguments().clear();
                }
                userId = "";
                break;

            case R.id.ivCancel:
                if (suspendedAccountDialog != null) {
                    suspendedAccountDialog.dismiss();
                }

                // Clear arguments
                if (getArguments() != null) {
                    getArguments().clear();
                }
                userId = "";
                break;

            case R.id.rlFacebookLogin:
                if (!NetworkUtils.isConnected()) {
                    UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                } else {
                    // The reminder may pause this login; confirming it clicks this button again
                    // through triggerPendingLogin.
                    if (showLoginMethodReminder("facebook_login")) {
                        this.pendingLoginMethod = "facebook_login";
                        return;
                    }

                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                    // Stays disabled until FacebookLoginCallback reports cancel or error, or an
                    // event re-enables social login.
                    facebookLoginButton.setEnabled(false);
                }
                break;

            case R.id.rlGoogleLogin:
                if (!NetworkUtils.isConnected()) {
                    UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                } else {
                    if (showLoginMethodReminder("google_login")) {
                        this.pendingLoginMethod = "google_login";
                        return;
                    }

                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    // The result comes back through onActivityResult under
                    // googleSignInRequestCode.
                    startActivityForResult(signInIntent, googleSignInRequestCode);
                    googleLoginButton.setEnabled(false);
                }
                break;

            case R.id.tvAlreadyReceivedOtp:
                // BD gets the country error instead of the code screen; other countries need a
                // non-empty typed number, though openOtpVerification then reads the saved number
                // rather than this text.
                if (getCountryIsoCode().equalsIgnoreCase("BD")) {
                    showUnsupportedCountryError();
                } else if (!StringUtils.isEmpty(mobileNumberEdit.getText().toString().trim())) {
                    openOtpVerification();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onFinishRequested() {
        if (hostActivity != null) {
            hostActivity.finish();
        }
    }
}

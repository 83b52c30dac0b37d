/*
 * Runs the verification-code step of mobile login. It shows the number and country picked earlier,
 * starts a one-minute countdown during which resend and back navigation are off, and sends a
 * four-character code through LoginController. Results come back as numbered events on EventCenter
 * channels, and eventNotify turns them into settings writes, dialogs, a background server
 * connection or navigation home. Call order matters: onAttach keeps the host, onCreateView builds
 * the views and starts the timer, onStart/onStop register and unregister for events, onResume may
 * resume verification from LoginController's login type, and onDestroyView resets the shared OTP
 * state.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

/**
 * One onClick serves both the views in this layout and the buttons of the dialogs this fragment
 * creates, because it passes itself as their listener. Dialog buttons are told apart by the
 * Integer tag on the view.
 */
public class MobileVerificationCodeFragment extends BaseFragment implements View.OnClickListener,
        EventListener {

    private EditText mobileEditText;
    private EditText codeEditText;
    private Button nextButton;
    private ImageView editMobileIcon;
    private ImageView countryFlagView;
    private TextView countryCodeView;
    private TextInputLayout codeInputLayout;

    /**
     * Set only by updateNextButton. It gates the keyboard Done action, so Done submits only when
     * the trimmed code is non-empty.
     */
    private boolean nextEnabled;
    /**
     * Lets registerEvents skip a second registration and lets the submit path register before
     * onStart has run.
     */
    private boolean eventsRegistered = false;
    /**
     * Overwritten on every edit and every validity check, so it always holds the field's latest
     * text, not the last code that was sent.
     */
    private String verificationCode;

    private TextInputLayout mobileInputLayout;
    private ConfirmationDialog conflictDialog;
    /**
     * Kept between the conflict event and the conflict dialog's buttons. The negative button reads
     * its download URL, and both buttons clear it.
     */
    private AppLoginConflict loginConflict = null;

    /**
     * Cast on attach. setTitle also casts it to NavigationMenuActivity and setLoginScreenEnabled
     * casts it to ScrLogin, so the host must be all three types.
     */
    private PermissionActivity hostActivity;
    private View rootView;
    /**
     * Comes from the "mobileNumber" argument without the calling code. It is stored in settings
     * and joined to the calling code when requests are sent.
     */
    private String mobileNumber;
    /**
     * The OTP countdown timer.
     */
    private CountDownTimer otpTimer;

    /**
     * The timer label.
     */
    private TextView otpTimerView;

    /**
     * The progress dialog.
     */
    private LoadingProgressDialog progressDialog;

    /**
     * Built on first use and then reused, so repeated suspension events never stack dialogs.
     */
    private NotifyDialog suspendedDialog;
    /**
     * Holds the detail from the last suspension event. The support e-mail puts it in the body, and
     * both suspended-dialog buttons reset it to "".
     */
    private String errorDetail;
    /**
     * Posts the one-second-delayed error handling. onDestroyView clears and drops it.
     */
    private Handler delayHandler;
    private TextView resendButton;
    /**
     * Used only to clear the code error 50 ms after the field is emptied.
     */
    private Handler uiHandler;
    /**
     * OTP Counter class.
     */
    public class OtpCountDownTimer extends CountDownTimer {

        /**
         * Instantiates a new OTP timer.
         *
         * @param millisInFuture the millis in future
         * @param countDownInterval the count down interval
         */
        public OtpCountDownTimer(long millisInFuture, long countDownInterval) {
            // The owning fragment starts it with a 60000 ms total and a 1000 ms tick, giving about
            // sixty label updates.
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onFinish() {
            // At the end the label is forced to zero, because the last tick may fire before the
            // count reaches it.
            final String formattedTime = TimeUtils.formatSecondsLabel(0L);
            otpTimerView.setText(formattedTime);
            // Re-enables resend and back navigation and hides the label, so the user can ask for a
            // new code.
            onOtpExpired();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Passes the remaining time as received from CountDownTimer, cast to int. At the first
            // tick that is just under 60000.
            final String formattedTime = TimeUtils.formatSecondsLabel((int) millisUntilFinished);
            otpTimerView.setText(formattedTime);
        }
    }

    /**
     * Cancels the OTP timer.
     */
    private void cancelOtpTimer() {
        Logger.log(Log.DEBUG, "FrgMobileVerificationVerificationCodeInput",
                "cancelOTPTimer(): in cancel recording timer");
        // Does work only while a timer exists, so calling it again after a cancel or with no timer
        // has no effect on the UI.
        if (otpTimer != null) {
            otpTimer.cancel();
            otpTimer = null;

            // A cancel is treated like expiry, so the screen returns to its resend-enabled state.
            // initOtpTimer then overrides this at once with showOtpWait.
            onOtpExpired();
            Logger.log(Log.DEBUG, "FrgMobileVerificationVerificationCodeInput",
                    "cancelOTPTimer(): recording timer cancelled");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        hostActivity = (PermissionActivity) activity;
    }

    /**
     * Maps LoginController's login type to an event. 0 replays 196 and 1 replays 199, which both
     * store the number and start VerifyAccountTask. Any other value returns false so the caller
     * can fall back.
     */
    public boolean handleVerificationResult(int loginType) {
        switch (loginType) {

            case 0:
                eventNotify(196, null);
                return true;

            case 1:
                eventNotify(199, null);
                return true;

            default:
                return false;
        }
    }

    /**
     * Replays event 194 only when a code was requested. That restarts the countdown, so a return
     * to the screen with an OTP pending shows a fresh 60-second wait.
     */
    public void onNumberVerifiedSaved(boolean saved) {
        if (saved) {
            eventNotify(194, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.help_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so the layout's root layout parameters are not applied against
        // the container.
        rootView = inflater.inflate(R.layout.frg_enter_verification_code, null);

        Bundle arguments = getArguments();

        setHasOptionsMenu(true);

        // Without arguments mobileNumber stays null.
        if (arguments != null) {
            mobileNumber = arguments.getString("mobileNumber");
        }

        ((NavigationMenuActivity) hostActivity).setTitle(R.string.title_get_started);
        // Rebuilds the options menu so the help item inflated in onCreateOptionsMenu appears for
        // this screen.
        hostActivity.invalidateOptionsMenu();

        initViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (delayHandler != null) {
            // Drops the pending delayed runnables from cases 195, 200 and 94 so none runs after
            // the view is gone.
            delayHandler.removeCallbacksAndMessages(null);
        }
        delayHandler = null;
        uiHandler = null;

        // Resets shared login state: no OTP pending and any countdown stopped. The selected country
        // stays: completeLogin stores it and the number screen shows it again.
        LoginController.getInstance().setOtpRequested(false);
        // Stops the countdown, which also restores the resend and back-navigation state through
        // onOtpExpired.
        cancelOtpTimer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item does anything. It sends the number currently in the field with the
        // support report.
        if (item.getItemId() == R.id.menu_help) {
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("SignUp", "BTN_CLICKED",
                    getString(R.string.anl_contact_us_btn_clicked_options_menu)).build());
            SupportReporter.getInstance().reportIssueFrom(getContext(),
                    mobileEditText.getText().toString(), "OTP Screen");
        }
        // Returns true for every item, so no item selection reaches the host activity.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgMobileVerificationVerificationCodeInput");
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsEvent.Builder screenEvent = new AnalyticsEvent.Builder();
        screenEvent.setScreenName(getString(R.string.anl_scr_login_otp));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgMobileVerificationVerificationCodeInput",
                screenEvent.build());

        // A handled login type resumes verification. Otherwise the OTP-requested flag decides
        // whether to restart the countdown.
        if (!handleVerificationResult(LoginController.getInstance().getLoginType())) {
            onNumberVerifiedSaved(LoginController.getInstance().isOtpRequested());
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        registerEvents();
    }

    @Override
    public int eventNotify(int eventId, Object eventData) {

        // The default return is 2. Ids 199, 200, 129 and 198 and unmatched ids return 3, and 94
        // returns 1. The value goes back to the event dispatcher.
        int eventCounted = 2;

        switch (eventId) {

            // Chat server authentication failed
            case 28:
                // Clears the stored chat user name, the logged-in flag and the user directory.
                SettingsManager.getInstance().putString("CHAT_SERVER_USER_NAME", "");
                SettingsManager.getInstance().putBoolean("USER_LOGGED_IN", false);
                SettingsManager.getInstance().putString("USERS_DIRECTORY", "");

                // Dismissal is posted to the UI thread because events may arrive on another
                // thread. showErrorDialog posts its own work too.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                    }
                });

                showErrorDialog(R.string.str_err_xmpp_auth_failure);
                break;

            // Verification code was sent, start the countdown
            case 194:
                // Remembers which number the code went to. Case 196 compares this with the last
                // verified number.
                SettingsManager.getInstance().putString(
                        "LAST_MOB_NO_ENTERED_FOR_VERIFICATION", mobileNumber);
                dismissDialog(progressDialog);
                // Restarts the 60-second wait, so a new code always resets the countdown.
                initOtpTimer();
                break;

            case 196:
                // When the number entered for verification matches the one already verified, the
                // pending entry is cleared. For example, if both hold "123456" the entry becomes
                // "".
                if (SettingsManager.getInstance()
                        .getString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "")
                        .equals(
                                SettingsManager.getInstance().getString(
                                        "LAST_VERIFIED_MOB_NO", ""))) {
                    SettingsManager.getInstance().putString(
                            "LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
                }

                // The current number then becomes the last verified one, whether or not the
                // pending entry was cleared.
                SettingsManager.getInstance().putString("LAST_VERIFIED_MOB_NO",
                        mobileNumber);
                new VerifyAccountTask().execute();
                break;

            // Same as 196 but without the pending-entry check, and it returns 3.
            case 199:
                SettingsManager.getInstance().putString("LAST_VERIFIED_MOB_NO",
                        mobileNumber);
                new VerifyAccountTask().execute();
                eventCounted = 3;
                break;

            // Login completed
            case 11:
                // Hands the number to LoginController before leaving the screen. Dismissing and
                // navigating then run on the UI thread.
                LoginController.getInstance().completeLogin(mobileNumber);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissDialog(progressDialog);
                        navigateToHome();
                    }
                });
                break;

            // Account suspended
            case 234:
                // A null payload keeps any earlier detail instead of clearing it.
                if (eventData != null) {
                    errorDetail = (String) eventData;
                }
                dismissDialog(progressDialog);
                showAccountSuspendedDialog();
                break;

            // Sending the verification code failed
            case 195:
                // The error waits one second before it shows. It relies on delayHandler, which
                // exists only between initViews and onDestroyView.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_sending_verification_code_failed);
                    }
                }, 1000);
                break;

            case 200:
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        showErrorDialog(R.string.error_something_went_wrong);
                    }
                }, 1000);
                eventCounted = 3;
                break;

            // Client disconnected
            case 12:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_client_disconnected);
                break;

            // Communication error
            case 13:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissDialog(progressDialog);
                    }
                });
                showErrorDialog(R.string.str_err_communication_error);
                break;

            // Error with an optional message resource id
            case 197:
                dismissDialog(progressDialog);
                // The payload must be an Integer string-resource id when present. Without one, a
                // generic message is used.
                if (eventData != null) {
                    showErrorDialog((Integer) eventData);
                } else {
                    showErrorDialog(R.string.error_occurred);
                }
                break;

            // Verification code received by SMS
            case 129:
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("SignUp",
                        "ACTION_AUTO_SMS_VERIFICATION",
                        getString(R.string.anl_sms_verification_code_received)).build());
                // The local name hides the field, so the field keeps its last value until the
                // click below validates again.
                final String verificationCode = SettingsManager.getInstance()
                        .getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
                if (!StringUtils.isEmpty(verificationCode)) {
                    // Stops the countdown before submitting, so resend becomes available again.
                    cancelOtpTimer();
                    codeEditText.setText(verificationCode);
                    // The stored code is cleared once used, so neither initViews nor a later event
                    // submits it a second time.
                    SettingsManager.getInstance()
                            .putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
                    // Goes through the same validation and network check as a manual tap on Next.
                    nextButton.performClick();
                }
                eventCounted = 3;
            break;

            // Mobile number already registered
            case 94:
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        // The error shows on the number field, not the code field, after the same
                        // one-second delay.
                        mobileInputLayout.setError(
                                getString(R.string.error_mobile_no_already_exists_try_login));
                    }
                }, 1000);
                eventCounted = 1;
            break;

            // Login conflicts with another app
            case 198:
                dismissDialog(progressDialog);
                // The payload must be an AppLoginConflict. It is kept so the dialog's buttons can
                // use it.
                loginConflict = (AppLoginConflict) eventData;
                showLoginConflictDialog();
                eventCounted = 3;
                break;

            default:
                eventCounted = 3;
                break;
        }

        return eventCounted;
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterEvents();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Returns to the number-entry screen so the number can be changed.
            case R.id.ivEditMobileNumber:
                hostActivity.popBackStack();
                break;

            case R.id.btnNext:
                // Invalid codes only set a field error and send nothing.
                if (isCodeValid()) {
                    // Submission can happen from initViews before onStart has registered, so
                    // events are registered here to catch the reply.
                    if (!eventsRegistered) {
                        registerEvents();
                    }

                    if (NetworkUtils.isConnected()) {
                        // The raw text is sent. isCodeValid has already rejected anything that is
                        // not exactly four letters or digits.
                        verificationCode = codeEditText.getText().toString();
                        showVerifyingProgress();
                        String groupId =
                                LoginController.getInstance().getGroupIdFromDeepLink();
                        String deviceCountryCode =
                                LoginController.getInstance().getCountryIsoCode();
                        // Drops the first character of the calling-code label. A label of "+44"
                        // with number "123456" gives "44123456".
                        String mobileCountryCode =
                                UiUtils.stripFirstChar(countryCodeView.getText().toString());
                        LoginController.getInstance().requestLoginOtp(
                                mobileCountryCode + mobileNumber, verificationCode, groupId,
                                deviceCountryCode);
                    } else {
                        UiUtils.showToastWithDuration(
                                getString(R.string.msg_not_connected_to_internet),
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    codeInputLayout.setError(getString(R.string.err_invalid_verification_code));
                }
                break;
            case R.id.ivCancel:
                // The dialog may not exist yet if this id comes from another view.
                if (suspendedDialog != null) {
                    suspendedDialog.dismiss();
                }
                errorDetail = "";
                break;
            case R.id.btnAction:

                if (suspendedDialog != null) {
                    suspendedDialog.dismiss();
                }

                String htmlMsg = getString(R.string.contact_support_mail_body);

                // A non-blank suspension detail switches to the body template that takes the
                // detail as its one argument.
                if (StringUtils.isNotBlank(errorDetail)) {
                    htmlMsg = String.format(getString(R.string.payment_help_mail_body), errorDetail);
                }

                UiUtils.sendEmail(
                        new String[] { getActivity().getString(R.string.support_email) },
                        getString(R.string.suspended_account_mail_subject), htmlMsg);
                errorDetail = "";
                break;
            case R.id.btnPositive:

                // The tag must be an Integer, the id the dialog was built with. 888 is the id
                // showLoginConflictDialog uses.
                int positiveActionId = (int) view.getTag();

                switch (positiveActionId) {
                    // Login conflict dialog
                    case 888:
                        conflictDialog.dismiss();
                        loginConflict = null;
                        break;
                }

                break;
            case R.id.btnNegative:
                int negativeActionId = (int) view.getTag();

                switch (negativeActionId) {
                    // Login conflict dialog: open the other app's download page
                    case 888:
                        conflictDialog.dismiss();

                        // Opens the other app's download page only if the conflict is still held,
                        // then forgets it so a second tap does nothing.
                        if (loginConflict != null) {
                            UiUtils.openFile(getActivity(), loginConflict.getAppDownloadURL());
                            loginConflict = null;
                        }
                        break;
                }
                break;

            case R.id.tvResendVerificationCode:
                // Sends a new code request. The button is only enabled once the countdown has
                // ended or been cancelled.
                resendVerificationCode();
                break;
        }
    }

    /**
     * Reverses registerEvents on the same three channels, so no events are handled while the
     * fragment is stopped.
     */
    private void unregisterEvents() {
        EventCenter.getInstance().getChannel(8).unregister(this);
        EventCenter.getInstance().getChannel(3).unregister(this);
        EventCenter.getInstance().getChannel(15).unregister(this);

        eventsRegistered = false;
    }

    /**
     * Turns the host's back navigation on or off, so the user cannot leave while a code is
     * pending.
     */
    private void setLoginScreenEnabled(boolean screenEnabled) {
        ((ScrLogin) hostActivity).setBackNavigationEnabled(screenEnabled);
    }

    /**
     * Resend and back navigation on, timer hidden: the state used after expiry or a cancel.
     */
    private void onOtpExpired() {
        setLoginScreenEnabled(true);
        setResendEnabled(true);
        setOtpTimerVisible(false);
    }

    /**
     * The reverse of onOtpExpired, used while a countdown runs.
     */
    private void showOtpWait() {
        setLoginScreenEnabled(false);
        setResendEnabled(false);
        setOtpTimerVisible(true);
    }

    private void registerEvents() {
        if (eventsRegistered) {
            return;
        }

        // Each channel uses the same second argument, 1000.
        EventCenter.getInstance().getChannel(8).register(this, 1000);
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(15).register(this, 1000);

        eventsRegistered = true;
    }

    /**
     * Any running timer is cancelled first, so only one countdown ever updates the label.
     */
    private void initOtpTimer() {

        Logger.log(Log.DEBUG, "FrgMobileVerificationVerificationCodeInput",
                "initOTPTimer(): in init recording timer");

        cancelOtpTimer();

        // One minute countdown, ticking every second
        otpTimer = new OtpCountDownTimer(60000L, 1000L);
        otpTimer.start();
        // Runs after the cancel, so the screen ends in the waiting state even though the cancel
        // briefly restored the expired state.
        showOtpWait();
        Logger.log(Log.DEBUG, "FrgMobileVerificationVerificationCodeInput",
                "initOTPTimer(): recording timer started");
    }

    private void initViews() {

        // The progress dialog and delayHandler are made first, because an early submit below uses
        // them.
        progressDialog = new LoadingProgressDialog(rootView.getContext());
        progressDialog.setCancelable(false);
        delayHandler = new Handler();

        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        countryFlagView = rootView.findViewById(R.id.ivCountryFlag);
        // The flag and the calling code both come from the selected country index, so it must
        // point into the country list when the views are built.
        countryFlagView.setImageResource(LoginController.getInstance().getCountries()
                .get(LoginController.getInstance().getSelectedCountryIndex()).getFlagResId());
        countryCodeView = rootView.findViewById(R.id.tvCountryCode);
        countryCodeView.setText(LoginController.getInstance().getCountries()
                .get(LoginController.getInstance().getSelectedCountryIndex()).getCallingCode());

        codeInputLayout = rootView.findViewById(R.id.tlVerificationCode);
        mobileInputLayout = rootView.findViewById(R.id.tlMobileNo);
        mobileEditText = rootView.findViewById(R.id.etMobileNo);
        // Shows the number as entered, without the calling code.
        mobileEditText.setText(mobileNumber);
        codeEditText = rootView.findViewById(R.id.etVerificationCode);
        String verificationCode = SettingsManager.getInstance()
                .getString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
        // The watcher is attached before any prefilled code is set, so setting it updates the Next
        // button's state before the automatic click.
        codeEditText.addTextChangedListener(textWatcher);
        // A code saved in settings before the screen opened is submitted at once and cleared so it
        // is used only once.
        if (!StringUtils.isEmpty(verificationCode)) {
            codeEditText.setText(verificationCode);
            SettingsManager.getInstance()
                    .putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", "");
            nextButton.performClick();
        }
        resendButton = rootView.findViewById(R.id.tvResendVerificationCode);
        resendButton.setOnClickListener(this);

        codeEditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView textView, int i, KeyEvent keyEvent) {
                // Done submits only when a non-empty code is present. Otherwise the event is left
                // to the default handling.
                if (i == EditorInfo.IME_ACTION_DONE && nextEnabled) {
                    MobileVerificationCodeFragment.this.onClick(nextButton);
                    return true;
                }

                return false;
            }
        });

        editMobileIcon = rootView.findViewById(R.id.ivEditMobileNumber);
        editMobileIcon.setOnClickListener(this);

        otpTimerView = rootView.findViewById(R.id.tvOTPTimer);

        // Created after the prefill step. That step only sets non-empty text, which never reaches
        // the branch that uses this handler.
        uiHandler = new Handler();

        // Started last, because showOtpWait needs resendButton and otpTimerView, which are
        // assigned above.
        initOtpTimer();
    }

    private boolean isCodeValid() {
        verificationCode = codeEditText.getText().toString();
        // Needs exactly four ASCII letters or digits with no trimming. "a1B2" passes, while
        // "12345" and " 123" fail.
        return verificationCode.matches("^[a-zA-Z0-9]{4}$");
    }

    private void updateNextButton() {
        // Trimmed here but not in isCodeValid. "  " counts as empty and disables Next, while " 12"
        // enables it but then fails validation.
        verificationCode = codeEditText.getText().toString().trim();
        if (!StringUtils.isEmpty(verificationCode)) {
            nextEnabled = true;
            nextButton.setAlpha(1f);
        } else {
            nextEnabled = false;
            nextButton.setAlpha(0.5f);
            // Clearing the code error is delayed 50 ms, so an error left from a failed check goes
            // away once the field is emptied.
            uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeInputLayout.setError(null);
                        }
                    }
                    , 50);
        }

        // The alpha gives a dimmed look, and setEnabled blocks taps while the code is empty.
        nextButton.setEnabled(nextEnabled);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateNextButton();
        }
    };

    private void navigateToHome() {

        Bundle args;
        if (getArguments() != null) {
            // Copies the fragment's arguments so the added flag does not change them. The
            // catalogue flow gets everything this screen received.
            args = new Bundle(getArguments());
        } else {
            args = new Bundle();
        }

        args.putBoolean("EXTRA_ARRIVING_FROM_LOGIN", true);
        CatalogueController.getInstance().handleCatalogueScreenFlow(getActivity(), args, false);

        // Finishes the login activity once the catalogue flow has been started.
        getActivity().finish();
    }

    private void resendVerificationCode() {
        // Any open conflict dialog is closed first so the progress dialog is not hidden behind it.
        dismissDialog(conflictDialog);
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(rootView.getContext()
                        .getString(R.string.str_progress_sending_verification_code_msg));
                showDialog(progressDialog);
            }
        });

        String mobileCountryCode =
                UiUtils.stripFirstChar(countryCodeView.getText().toString());
        // Builds the same full number as the submit path, trimming the local part first.
        LoginController.getInstance().requestOtp(getContext(),
                mobileCountryCode + mobileNumber.trim());

        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("SignUp", "BTN_CLICKED",
                getString(R.string.anl_resend_verification_code_btn_click)).build());
    }

    private void setResendEnabled(boolean enabled) {
        resendButton.setEnabled(enabled);
    }

    private void setOtpTimerVisible(boolean visible) {
        otpTimerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showErrorDialog(final int messageResId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialog id 0 and a null listener give a plain message with an OK button that has
                // no callback here.
                new ConfirmationDialog(getActivity(), 0, getString(messageResId),
                        getString(R.string.dlg_btn_ok), true, null).show();
            }
        });
    }

    private void showLoginConflictDialog() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The check is inside the runnable because a button tap can clear loginConflict
                // before the posted work runs.
                if (loginConflict != null) {
                    conflictDialog =
                            new ConfirmationDialog(getActivity(),
                                    888,
                                    loginConflict.getErrorMessage(),
                                    getString(R.string.dlg_btn_ok),
                                    getString(R.string.open_app_cap),
                                    false, MobileVerificationCodeFragment.this);

                    conflictDialog.show();
                }
            }
        });
    }

    private void showVerifyingProgress() {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Errors from earlier attempts are cleared before the new progress message shows.
                mobileInputLayout.setError(null);
                codeInputLayout.setError(null);
                updateActivityState();
                progressDialog.setMessage(rootView.getContext()
                        .getString(R.string.str_progress_verifying_verification_code_msg));
                showDialog(progressDialog);
            }
        });
    }

    private void showAccountSuspendedDialog() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (suspendedDialog == null) {
                    suspendedDialog = new NotifyDialog(getActivity(),
                            999,
                            getString(R.string.msg_account_suspended),
                            getString(R.string.lbl_contact_support), false,
                            R.drawable.ic_caution_alert,
                            true, MobileVerificationCodeFragment.this,
                            MobileVerificationCodeFragment.this);
                }

                // Reuses the one dialog and shows it only if it is hidden, so a repeated
                // suspension event does not show it twice.
                if (!suspendedDialog.isShowing()) {
                    suspendedDialog.show();
                }
            }
        });
    }

    class VerifyAccountTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            // When offline the task reports failure without trying to connect.
            if (!NetworkUtils.isConnected()) {
                return false;
            }

            // An empty string is passed when no chat user name is stored.
            String username = SettingsManager.getInstance().getString(
                    "CHAT_SERVER_USER_NAME", "");

            CommunicationController.getInstance().connectToServer(username);

            // True only means a connection attempt was made. The progress dialog stays up for
            // later events to close.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            super.onPostExecute(success);

            // Only failure is handled here. It closes the progress dialog and shows the
            // not-connected message.
            if (!success) {
                dismissDialog(progressDialog);
                showErrorDialog(R.string.msg_not_connected_to_internet);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work, so progress shows while the
            // connection is made.
            showDialog(progressDialog);

            // Same reset as in onDestroyView, done on the UI thread before connecting.
            LoginController.getInstance().setOtpRequested(false);
        }
    }
}

/*
 * Lets the user type an organization or promo code and sends it either to be verified or to be
 * applied, then reacts to the outcome through events. The Next button, or the keyboard Done
 * action, checks premium status, the code's characters and the network before it shows a progress
 * dialog and calls GroupController. Results arrive on event channel 8, joined in onStart and left
 * in onStop. eventNotify posts each outcome to mainHandler with a one-second delay, and that
 * posted work dismisses the dialog and then shows a toast or dialog or goes back. The EXTRA_SOURCE
 * argument picks the title, the button label, whether the no-code link shows, and whether the code
 * is applied or only verified.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

public class PromoCodeFragment extends BaseFragment implements View.OnClickListener, EventListener {

    /**
     * Runs the delayed result handlers from eventNotify and onCodeApplied; onDestroyView drops its
     * pending callbacks.
     */
    private Handler mainHandler;
    /**
     * Used only to clear the input error shortly after the field is emptied.
     */
    private Handler delayHandler;
    private Button nextButton;
    private TextInputLayout codeInputLayout;
    private EditText codeInput;
    private TextView dontHaveCodeLink;
    /**
     * The attached activity; onAttach requires it to be a PermissionActivity, otherwise the cast
     * throws.
     */
    private PermissionActivity host;
    /**
     * The most recent dialog from showErrorDialog; the tag 1 branch of onClick dismisses it.
     */
    private ConfirmationDialog dialog;
    /**
     * True while the trimmed input is non-empty; it gates the Next button and the Done key.
     */
    private boolean codeValid;
    private LoadingProgressDialog progressDialog;
    private String source;
    private ConfirmationDialog errorDialog;
    /**
     * The last code read from the input; several methods overwrite it, and it is lowercased only
     * when a request is sent.
     */
    private String code;

    private String initialCode = "";
    private boolean autoApply = false;

    /**
     * Set once success event 108 or 109 is handled, so a later 148 event also ends in
     * onCodeApplied.
     */
    private boolean applyRequested;
    /**
     * Set by error code 4; after that, success events 108 and 109 no longer apply the code.
     */
    private boolean cannotApply;





    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        host = (PermissionActivity) activity;
    }

    /**
     * Registered from onStart and removed from onStop; events of type 8 arrive in eventNotify.
     */
    private void registerEvents() {
        EventCenter
                .getInstance()
                .getChannel(8)
                .register(this, 1000);
    }


    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so no layout params from the container are applied to the
        // root.
        rootView = inflater.inflate(R.layout.frg_promo_code, null);


        Bundle arguments = getArguments();
        // Without arguments, source stays null, initialCode stays empty and autoApply stays false,
        // which gives the non-sign-up title and button.
        if (arguments != null) {
            source = arguments.getString("EXTRA_SOURCE");
            initialCode = arguments.getString("EXTRA_PROMO_CODE", "");
            autoApply = arguments.getBoolean("EXTRA_AUTO_APPLY", false);
        }
        // A null source or any value other than SOURCE_SIGN_UP shows the organization code title.
        if (StringUtils.isEmpty(source) || !source.equals("SOURCE_SIGN_UP")) {
            host.setTitle(R.string.nav_menu_organization_code);
        }else{
            host.setTitle(R.string.title_learner_sign_up);
        }

        // Asks the host to rebuild its options menu for this screen.
        host.invalidateOptionsMenu();

        initViews();

        return rootView;
    }

    private void initViews() {
        progressDialog = new LoadingProgressDialog(rootView.getContext());
        // Not cancelable, so the dialog stays up until one of the event handlers dismisses it.
        progressDialog.setCancelable(false);
        mainHandler = new Handler();

        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        codeInputLayout = rootView.findViewById(R.id.tlInstitutionCode);

        codeInput = rootView.findViewById(R.id.etInstitutionCode);
        codeInput.addTextChangedListener(textWatcher);

        dontHaveCodeLink = rootView.findViewById(R.id.tvDontHaveACode);
        dontHaveCodeLink.setOnClickListener(this);

        // Done on the keyboard acts as a Next click only while codeValid is true; otherwise the
        // action is not consumed and falls through to default handling.
        codeInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && codeValid) {
                    onClick(nextButton);
                    return true;
                }
                return false;
            }
        });


        delayHandler = new Handler();

        // The sign-up flow shows Next and the no-code link; every other source shows Done and
        // hides the link.
        if (StringUtils.isEmpty(source) || !source.equals("SOURCE_SIGN_UP")) {
            nextButton.setText(R.string.btn_done);
            dontHaveCodeLink.setVisibility(View.GONE);
        } else {
            nextButton.setText(R.string.btn_next);
            dontHaveCodeLink.setVisibility(View.VISIBLE);
        }

        // With no preset code, the field is focused and the keyboard opened. With a preset code,
        // setText fires the text watcher, which enables Next before autoApply clicks it.
        if (StringUtils.isEmpty(initialCode)) {
            codeInput.requestFocus();
            showKeyboard();
        } else {
            codeInput.setText(initialCode);
            if (autoApply) {
                nextButton.performClick();
            }
        }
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // Premium subscribers get the cannot-apply dialog, and no request is sent.
                if(SubscriptionController.getInstance().isPremium()){
                    showErrorDialog(R.string.err_cannot_apply_promo_code,null);
                }else {
                    if (isInputValid()) {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                codeInputLayout.setError(null);
                                updateActivityState();
                            }
                        });

                        if (NetworkUtils.isConnected()) {
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(rootView.getContext().getString(R.string.str_verifying_organization_code));
                                    showDialog(progressDialog);
                                }
                            });

                            // Lowercasing with Locale.ROOT makes the sent code independent of the
                            // device locale and of input case; for example AB12 is sent as ab12.
                            code = codeInput.getText().toString().toLowerCase(Locale.ROOT);

                            // Only the drawer source with a known user name applies the code to
                            // that user; any other combination, including the sign-up source, only
                            // verifies it.
                            if (StringUtils.isEmpty(source) || StringUtils.isEmpty(UserSessionManager.getInstance().getUserName()) || !source.equals("SOURCE_DRAWER")) {
                                GroupController.getInstance().verifyInstitutionCode(code);
                            } else {
                                GroupController.getInstance().applyPromoCode(UserSessionManager.getInstance().getUserName(), code);
                            }
                        } else {
                            UiUtils.showToastWithDuration("Please connect to the internet", Toast.LENGTH_SHORT);
                        }
                    } else {
                        // Characters other than letters and digits put the error on the input
                        // layout, and nothing is sent.
                        codeInputLayout.setError(getString(R.string.err_invalid_organization_code));
                    }
                }

                break;
            case R.id.btnPositive:

                // Tag 1 closes dialog and finishes the host; tag 2 dismisses errorDialog and
                // retries by applying the current input for the signed-in user.
                if ((int) view.getTag() == 1) {
                    dialog.dismiss();
                    host.finish();
                } else if ((int) view.getTag() == 2) {

                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            errorDialog.dismiss();

                            progressDialog.setMessage(rootView.getContext().getString(R.string.str_verifying_organization_code));
                            showDialog(progressDialog);
                        }
                    });

                    code = codeInput.getText().toString().toLowerCase();

                    GroupController.getInstance().applyPromoCode(UserSessionManager.getInstance().getUserName(), code);
                }

                break;
            default:
                return;
        }
    }

    /**
     * The pattern accepts only ASCII letters and digits, and because of the star it also accepts
     * the empty string: AB12 passes, AB-12 fails. The untrimmed text is stored in code.
     */
    private boolean isInputValid() {
        code = codeInput.getText().toString();

        return code.matches("^[a-zA-Z0-9]*$");
    }

    /**
     * Builds and shows the dialog on the UI thread and keeps it in dialog so the tag 1 branch of
     * onClick can dismiss it.
     */
    private void showErrorDialog(int messageRes, View.OnClickListener listener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new ConfirmationDialog(getActivity(), 1, getString(messageRes), getString(R.string.dlg_btn_ok), listener == null, listener);
                dialog.show();
            }
        });
    }

    private void updateNextButton() {
        // Input that is empty after trimming, such as three spaces, disables Next, dims it to half
        // opacity and clears any input error 50 ms later; any other text enables it at full
        // opacity.
        code = codeInput.getText().toString().trim();

        if (StringUtils.isEmpty(code)) {
            codeValid = false;

            nextButton.setAlpha(.5f);
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    codeInputLayout.setError(null);
                }
            }, 50);
        } else {
            codeValid = true;
            nextButton.setAlpha(1f);
        }
        nextButton.setEnabled(codeValid);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending result runnables are removed so none of them runs against the dialogs or host
        // after the view is gone; the handlers are then nulled.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        delayHandler = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the screen tracking started in onResume under the same FrgPromoCode name.
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgPromoCode");
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.Builder analyticsBuilder = new AnalyticsEvent.Builder();
        analyticsBuilder.setScreenName(getString(R.string.anl_scr_promo_code));

        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgPromoCode", analyticsBuilder.build());
    }

    @Override
    public void onStart() {
        super.onStart();

        registerEvents();
    }

    @Override
    public int eventNotify(int eventId, final Object data) {

        // Returns 1 for handled events, 2 for the success events 108 and 109, and 3 for any event
        // id without a case.
        int result = 1;
        switch (eventId) {
            // Success on either event applies the code unless error 4 has set cannotApply, and the
            // result is still 2 in that case.
            case 108:
            case 109:
                if (!cannotApply) {
                    applyRequested = true;
                    onCodeApplied();
                }
                result = 2;
                break;
            // Reaches onCodeApplied only if a success event was handled earlier.
            case 148:
                if (applyRequested) {
                    onCodeApplied();
                }
                break;
            // Each failure event waits one second on mainHandler, then dismisses the progress
            // dialog and shows its own toast.
            case 147:
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showToastResource(R.string.error_invalid_promo_code, Toast.LENGTH_SHORT);
                    }
                }, 1000);
                break;
            case 149:

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showToastResource(R.string.error_applying_organization_code_failed, Toast.LENGTH_SHORT);
                    }
                }, 1000);

                break;
            // Event 145 is accepted and returns 1 with no change to the UI.
            case 145:
                break;
            case 146:
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showToastResource(R.string.error_verifying_organization_code_failed, Toast.LENGTH_SHORT);
                    }
                }, 1000);

                break;
            case 152:
                // This event carries an Integer error code in data, which is unboxed before
                // posting; handleError then picks the message.
                final int errorCode = (int) data;

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        handleError(errorCode);
                    }
                }, 1000);

                break;
            case 107:
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        UiUtils.showToastResource(R.string.error_user_does_not_exist, Toast.LENGTH_SHORT);
                    }
                }, 1000);
                break;
            default:
                result = 3;

        }
        return result;
    }

    /**
     * Maps 4 to cannot-apply, 6 to the switching message, 5 to already-applied, and any other code
     * to the generic error text.
     */
    private String getErrorMessage(int errorCode) {
        String errMessage;
        switch (errorCode) {
            case 4:
                errMessage = getString(R.string.err_cannot_apply_promo_code);
                break;
            case 6:
                errMessage = getString(R.string.err_cannot_apply_promo_code_switching_from_mlg_to_non_mlg);
                break;
            case 5:
                errMessage = getString(R.string.msg_organization_code_already_applied);
                break;
            default:
                errMessage = getString(R.string.error_occurred);
        }
        return errMessage;
    }

    /**
     * Error 4 also sets cannotApply and shows a dialog instead of a toast; 5, 6 and all other
     * codes show a short toast with their mapped message.
     */
    private void handleError(int errorCode) {
        switch (errorCode) {
            case 4:
                cannotApply = true;
                new ConfirmationDialog(getContext(), 404, getErrorMessage(errorCode), null, true, null).show();
                break;
            case 6:
                UiUtils.showToastWithDuration(getErrorMessage(errorCode), Toast.LENGTH_SHORT);
                break;
            default:
                UiUtils.showToastWithDuration(getErrorMessage(errorCode), Toast.LENGTH_SHORT);
        }

    }

    /**
     * After one second the progress dialog is dismissed, the success toast is shown, and the host
     * navigates back.
     */
    private void onCodeApplied() {

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog(progressDialog);
                UiUtils.showToastResource(R.string.msg_organization_code_applied_successfully, Toast.LENGTH_SHORT);

                host.onBackPressed();
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with registerEvents, called from onStart.
        unregisterEvents();
    }

    /**
     * Removes this listener from channel 8, the same channel that registerEvents joined.
     */
    private void unregisterEvents() {
        EventCenter
                .getInstance()
                .getChannel(8)
                .unregister(this);
    }
}

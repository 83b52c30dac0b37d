/*
 * Starts a transaction-status subscription with the fragment's arguments, then loads the
 * CONSENT_URL argument into a JavaScript-enabled WebView. A progress container is visible while
 * each page loads. A blank URL shows an error toast instead and leaves the WebView unloaded. A
 * back press only logs and reports an event.
 */
package com.dordavia.sling.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import core.framework.common.logging.Logger;

/**
 * Shows a consent page in a WebView. It acts as the host's back-press handler from view creation
 * until onDestroyView.
 */
public class PaymentConsentFragment extends BaseFragment implements PermissionActivity.BackPressHandler {

    private static String TAG = "FrgPaymentConsent";

    LinearLayout progressContainer;
    WebView      webView;
    Bundle arguments = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here for onCreateView. A fragment created without arguments fails there on
        // arguments.getString.
        arguments = getArguments();
        Logger.log(Log.DEBUG, TAG, "calling subscribeToTransactionStatus");
        FirebaseStorylineController.getInstance()
                                   .subscribeToTransactionStatus(arguments);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_payment_consent, container, false);
        progressContainer = (LinearLayout) view.findViewById(R.id.progressContainer);
        // The host must be a PermissionActivity. The handler registered below is cleared again in
        // onDestroyView.
        String url = arguments.getString("CONSENT_URL");
        ((PermissionActivity) getActivity()).setBackPressHandler(this);
        // A null, empty or whitespace-only URL goes to the toast branch, and the WebView is never
        // looked up.
        if (StringUtils.isNotBlank(url)) {
            webView = (WebView) view.findViewById(R.id.webviewConsentPage);
            webView.setWebViewClient(new ConsentWebViewClient());
            if (webView.getSettings() != null) {
                webView.getSettings()
                       .setJavaScriptEnabled(true);
            }
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.loadUrl(url);
        } else {
            UiUtils.showToastWithDuration(getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
        }
        return view;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        ((PermissionActivity) getActivity()).setBackPressHandler(null);
    }

    @Override
    public boolean handleBackPress () {
        Logger.log(Log.DEBUG, TAG, "onBackPressed called");
        EventLogger.notifyEvent(3, 214, null);
        // Returns false after logging and reporting. The hosting activity decides what false
        // means.
        return false;
    }

    private class ConsentWebViewClient extends WebViewClient {

        /**
         * Every link is loaded in this same WebView rather than handed to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading (final WebView view, final String url) {
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished (WebView view, String url) {
            // Paired with onPageStarted: the container is visible from each page start until that
            // page finishes.
            progressContainer.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            progressContainer.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }
}

/*
 * Shows the page at the URL built by LoginController.buildUserEndpoint in a WebView. It switches
 * between a progress view, the page and an error panel as the WebViewClient reports page start,
 * page finish and errors. The page can call back through a JavaScript interface named
 * UtterYourActivity, either to show the generic error panel or to open the catalogue screen and
 * finish the host activity. The error panel's button retries the stored URL or files a support
 * report, depending on which error was shown.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.UiUtils;

import core.framework.common.logging.Logger;

public class YourActivityFragment extends BaseFragment {
    private static final String TAG = "FrgYourActivity";

    LinearLayout progressContainer;
    RelativeLayout errorContainer;
    private WebView webView;
    private String pageUrl;
    private View rootView;
    private TextView errorLabel;
    private Button actionButton;

    public YourActivityFragment() {

    }


    private class ActivityWebViewClient extends WebViewClient {

        /**
         * Returning true stops the WebView from following links the page navigates to. Leaving
         * this screen goes through JsBridge.onPageAction instead.
         */
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.log(Log.DEBUG, TAG, "onPageFinished ");

            // The error panel is left as the error callbacks set it.
            UiUtils.setViewVisible(webView, true);
            UiUtils.setViewVisible(progressContainer, false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log(Log.DEBUG, TAG, "onPageStarted ");
            // Every load, including a retry, starts by hiding both the page and any error panel
            // behind the progress view.
            UiUtils.setViewVisible(webView, false);
            UiUtils.setViewVisible(progressContainer, true);
            UiUtils.setViewVisible(errorContainer, false);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleWebViewError(errorCode, description);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only main-frame failures show the panel, so a failing image or script leaves the
            // page visible. The four-argument callback above has no such check.
            if (request.isForMainFrame()) {
                handleWebViewError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                handleWebViewError(error.getErrorCode(), error.getDescription().toString());
            }
        }
    }

    /**
     * Codes -8 and -6 count as unable-to-load and offer a retry. Any other code, for example HTTP
     * status 500, shows the generic message with a report-issue button.
     */
    private void handleWebViewError(int errorCode, String errorDescription) {
        Logger.log(Log.DEBUG, TAG, "handleWebViewErrors Description: " + errorDescription + " Code: " + errorCode);
        boolean unableToLoad = false;
        if (errorCode == -8 || errorCode == -6) {
            unableToLoad = true;
        }
        showError(unableToLoad);
    }

    private void showError(final boolean unableToLoad) {

        UiUtils.setViewVisible(errorContainer, true);

        int errMsg = unableToLoad ? R.string.msg_err_unable_to_load : R.string.msg_err_occurred_try_again_later;
        errorLabel.setText(errMsg);

        int lbl = unableToLoad ? R.string.dlg_btn_retry : R.string.lbl_report_issue;
        actionButton.setText(lbl);

        // Replaced on each call and capturing this call's unableToLoad, so the button's action
        // matches the message set just above.
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (unableToLoad) {
                    UiUtils.setViewVisible(errorContainer, false);
                    UiUtils.setViewVisible(progressContainer, true);
                    UiUtils.setViewVisible(webView, false);
                    // Reloads the pageUrl stored in onCreateView, showing progress until
                    // onPageStarted and onPageFinished take over.
                    webView.loadUrl(pageUrl);
                } else {
                    SupportReporter.getInstance().reportIssue(getActivity(), "Your activity screen");
                }
            }
        });
    }

    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void onError(String errMsg) {
            Logger.log(Log.ERROR, TAG, "onError " + errMsg);
            // Interface methods are called off the UI thread, hence the post through
            // runOnUiThread. Nothing is posted when isFragmentActive returns false.
            if(isFragmentActive()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showError(false);
                    }
                });
            }
        }

        @JavascriptInterface
        public void onPageAction(String catalogueUrl) {
            // A blank URL opens the catalogue with no data. REORDER_TO_FRONT brings an existing
            // catalogue activity forward instead of stacking a new one, and the host activity is
            // then finished.
            Intent intent = new Intent(context, ScrCatalogue.class);
            if (StringUtils.isNotBlank(catalogueUrl)) {
                intent.setData(Uri.parse(catalogueUrl));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_your_activity, null);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.progressContainer);

        errorContainer = (RelativeLayout) rootView.findViewById(R.id.llErrorHandlerContainer);

        errorLabel = (TextView) errorContainer.findViewById(R.id.tvErrorLabel);
        actionButton = (Button) errorContainer.findViewById(R.id.btnAction);

        webView = (WebView) rootView.findViewById(R.id.wvContainer);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setInitialScale(1);

        if (webView.getSettings() != null) {
            // JavaScript must be enabled for the page to reach the JsBridge registered below.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        JsBridge jsb = new JsBridge(getContext());
        // The page's script reaches JsBridge through this object name.
        webView.addJavascriptInterface(jsb, "UtterYourActivity");
        webView.setWebViewClient(new ActivityWebViewClient());
        // Kept in a field so the retry button can load the same URL again.
        pageUrl = LoginController.getInstance().buildUserEndpoint();
        webView.loadUrl(pageUrl);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), TAG
                , new AnalyticsEvent.Builder()
                        .setScreenName(getString(R.string.anl_scr_your_activity)).build());
        LoginController.getInstance().handleBlockedUser(getActivity());
    }
}

/*
 * Shows a remote page in a dialog WebView and relays the page's script callbacks to
 * RemotePagesController. onCreate checks that the page has a URL, wires the close button only when
 * the page allows it, configures the WebView and loads the URL the controller returns. The
 * WebViewClient switches between the progress container and the web view and marks the page
 * loaded. Load errors with codes that UiUtils treats as retryable close the dialog with a toast.
 * JsBridge forwards positive, negative and deferred actions, and whether the dialog closes depends
 * on the page having reported its final screen. Cancelling after the load asks the controller to
 * defer the prompt.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.RemotePagesController;
import com.dordavia.sling.model.remotepages.nps.wire.RemotePage;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import core.framework.common.logging.Logger;

public class RemotePageDialog extends Dialog implements View.OnClickListener {
	String logTag = "RemotePageWebViewDialog";
	private ImageView cancelButton;
	private LinearLayout progressContainer;
	private RemotePage remotePage;
	/**
	 * Set in onPageFinished and cleared in cancel, so one load leads to at most one deferral.
	 */
	private boolean isPageLoaded;
	/**
	 * Set only when the page script calls onFinalPageShown. It decides whether the positive and
	 * negative actions close the dialog.
	 */
	private boolean isFinalPageShown;
	private WebView webView;

	public RemotePageDialog(Context context, RemotePage remotePage) {
		super(context, R.style.RemotePageWebViewDialogStyle);
		this.remotePage = remotePage;
	}

	private void handleWebViewErrors(int errCode, String errorMessage){
		Logger.log(Log.DEBUG, logTag, "handleWebViewErrors Message"+errorMessage+" Code "+errCode);
		// Errors that are not retryable are only logged, and the dialog stays open.
		if(UiUtils.isRetryableError(errCode)) {
			UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
			dismiss();
		}
	}

	private class RemotePageWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			handleWebViewErrors(errorCode,description);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			// The HTTP status code is checked by the same rule as network error codes.
			handleWebViewErrors(errorResponse.getStatusCode(),errorResponse.getReasonPhrase());
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			handleWebViewErrors(error.getErrorCode(),error.getDescription().toString());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.log(Log.DEBUG,logTag, "onPageFinished "+url);
			UiUtils.setViewVisible(webView, true);
			UiUtils.setViewVisible(progressContainer, false);
			// The button is visible only when the page allows closing. Its click listener is
			// likewise attached only in that case, in onCreate.
			UiUtils.setViewVisible(cancelButton, remotePage.isCrossEnabled());
			isPageLoaded = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Logger.log(Log.DEBUG,logTag, "onPageStarted "+url);
			UiUtils.setViewVisible(progressContainer, true);
			UiUtils.setViewVisible(webView, false);
		}

		// Navigation away from the loaded remote page is blocked
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}
	}

	@Override
	public void cancel() {
		// Runs for the close button and also for the default back-press cancel of a Dialog.
		super.cancel();
		Logger.log(Log.DEBUG, logTag, "cancel: isPageLoaded "+isPageLoaded);
		if (isPageLoaded) {
			RemotePagesController.getInstance().deferNpsPrompt(remotePage);
			isPageLoaded = false;
		}

	}

	private void configureWebView(){
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setInitialScale(1);
		if (webView.getSettings()!=null){
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setUseWideViewPort(true);
		}
		// The page script reaches JsBridge under this name. Only methods marked
		// @JavascriptInterface can be called from it.
		webView.addJavascriptInterface(new JsBridge(getContext()), "UtterRemotePage");
		webView.setWebViewClient(new RemotePageWebViewClient());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivCancel:
				cancel();
				break;
		}
	}

	public class JsBridge {
		JsBridge(Context context){

		}

		@JavascriptInterface
		public void onPositiveIntent(String label,String action){
			// The controller is told whether the final page was shown. Before that point the
			// dialog stays open so the page can move on.
			RemotePagesController.getInstance().onPositiveAction(label,action,isFinalPageShown);
			Logger.log(Log.DEBUG, logTag,"onPositiveIntent "+label+ " action "+action);
			if(isFinalPageShown)
				RemotePageDialog.this.dismiss();
		}

		@JavascriptInterface
		public void onDeferredIntent(String label,String action){

			// A deferral always closes the dialog, whatever page is showing.
			RemotePageDialog.this.dismiss();
			RemotePagesController.getInstance().onDeferredAction(label,action);
			Logger.log(Log.DEBUG, logTag,"onDeferredIntent "+label+ " action "+action);
		}

		@JavascriptInterface
		public void onFinalPageShown(){
			isFinalPageShown = true;
			Logger.log(Log.DEBUG, logTag,"onFinalPageShown ");
		}

		@JavascriptInterface
		public void onNegativeIntent(String label,String action){
			RemotePagesController.getInstance().onNegativeAction(label,action);
			Logger.log(Log.DEBUG, logTag,"onNegativeIntent "+label+ " action "+action);
			// Before the final page, a negative action is only reported, and the page stays open.
			if(isFinalPageShown) {
				UiUtils.showToastResource(R.string.msg_thank_you_for_feedback, Toast.LENGTH_SHORT);
				RemotePageDialog.this.dismiss();
			}
		}

		@JavascriptInterface
		public void log(String message){
			Logger.log(Log.DEBUG, logTag,"log "+message);
		}

		@JavascriptInterface
		public void onError(String message){
			Logger.log(Log.DEBUG, logTag,"onError "+message);
			RemotePageDialog.this.dismiss();
			UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_remote_page_web_view);
		webView=(WebView)findViewById(R.id.wvContainer);
		progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
		cancelButton=(ImageView)findViewById(R.id.ivCancel);
		// This check uses the page's own URL, while the load below uses the controller's URL. On
		// failure it returns before the WebView is configured, so nothing is loaded.
		if (StringUtils.isBlank(remotePage.getUrl())) {
			dismiss();
			UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
			return;
		}
		// Without this, the close button has no listener even if it is shown.
		if(remotePage.isCrossEnabled()) {
			cancelButton.setOnClickListener(this);
		}
		configureWebView();
		webView.loadUrl(RemotePagesController.getInstance().getRemotePageUrl());
	}
}

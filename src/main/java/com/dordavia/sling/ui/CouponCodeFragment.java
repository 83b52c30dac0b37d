/*
 * Screen for entering a coupon code against a plan. Apply sends a PaymentRecord through
 * PaymentController's coupon method and blocks the screen with a progress dialog. The result
 * arrives on event channel 18: event 229 swaps in PaymentSummaryFragment with the event's Bundle,
 * and event 231 goes back and shows the event's message. The fragment registers on that channel in
 * onCreateView and unregisters in onDestroyView.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.model.payment.CouponConfig;
import com.dordavia.sling.model.payment.PaymentConfig;
import com.dordavia.sling.payment.PaymentRecord;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

public class CouponCodeFragment extends BaseFragment implements EventListener {

	/**
	 * Argument key for the plan id read in onCreateView.
	 */
	public static String PLAN_ID_KEY = "PLAN_ID";
	View rootView;
	private LoadingProgressDialog progressDialog;
	private EditText couponCodeField;
	private Button applyButton;
	private CouponApplyClickListener applyClickListener = new CouponApplyClickListener();
	/**
	 * Stays "-1" when there are no arguments or the key is absent.
	 */
	String planId = "-1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frg_coupon_code, container, false);
		getActivity().setTitle(getString(R.string.title_coupon_code));
		// Registered before the views are built, with 1000 passed to register alongside this
		// listener.
		startEventListening();

		if (getArguments() != null) {
			planId = getArguments().getString(PLAN_ID_KEY, "-1");
		}

		progressDialog = createProgressDialog();
		couponCodeField = (EditText) rootView.findViewById(R.id.etCouponCode);
		applyButton = (Button) rootView.findViewById(R.id.btnPayNow);
		applyButton.setOnClickListener(applyClickListener);

		PaymentConfig paymentConfig = PaymentController.getInstance().getPaymentConfig();
		if (null != paymentConfig) {
			CouponConfig couponConfig = paymentConfig.getCouponConfig();
			if (null != couponConfig) {
				InputFilter[] filterArray = new InputFilter[1];
				// A configured length of 8 caps input at 8 characters; 0 or less falls back to 10.
				// Without payment or coupon config, no filter is set here.
				int lengthCode = couponConfig.getCouponCodeLength() > 0 ? couponConfig.getCouponCodeLength() : 10;
				filterArray[0] = new InputFilter.LengthFilter(lengthCode);
				couponCodeField.setFilters(filterArray);
			}
		}

		couponCodeField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher is detached while the caret is moved to the end and then reattached,
				// before the button state is rechecked.
				couponCodeField.removeTextChangedListener(this);
				couponCodeField.setSelection(couponCodeField.getText().length());
				couponCodeField.addTextChangedListener(this);
				updateApplyButtonState();
			}
		});
		couponCodeField.requestFocus();

		updateApplyButtonState();

		return rootView;
	}

	private void updateApplyButtonState() {
		// Trimmed first, so a code of only spaces keeps the button disabled and dimmed to half
		// opacity.
		String couponCode = couponCodeField.getText().toString().trim();
		if (StringUtils.isEmpty(couponCode)) {
			applyButton.setEnabled(false);
			applyButton.setAlpha(0.5f);
		} else {
			applyButton.setEnabled(true);
			applyButton.setAlpha(1f);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the progress dialog if the fragment is destroyed while a request is still
		// pending.
		dismissDialog(progressDialog);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopEventListening();
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgCouponCode");
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
		AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
		builder.setScreenName(getString(R.string.anl_scr_coupon_code));
		analyticsHelper.trackScreen(getActivity(), "FrgCouponCode", builder.build());
	}

	private void stopEventListening() {
		// Removes this fragment from channel 18, so after onDestroyView it no longer receives coupon results.
		EventCenter.getInstance().getChannel(18).unregister(this);
	}

	private void startEventListening() {
		EventCenter.getInstance().getChannel(18).register(this, 1000);
	}

	private LoadingProgressDialog createProgressDialog() {

		return new LoadingProgressDialog(getActivity());
	}

	@Override
	public int eventNotify(int eventId, final Object data) {

		if (eventId == 229) {
			dismissDialog(progressDialog);


			Fragment fragment = new PaymentSummaryFragment();
			fragment.setArguments((Bundle) data);

			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.flContainer, fragment);
			// Allows the replace even after the activity has saved its state.
			transaction.commitAllowingStateLoss();


		} else if (eventId == 231){
			// For 231, the dialog close, back navigation and toast are posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialog(progressDialog);

					getActivity().onBackPressed();
					UiUtils.showToastWithDuration((String)data, Toast.LENGTH_SHORT);
				}
			});
		}
		// 3 is returned for every event id.
		return 3;
	}

	private class CouponApplyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!NetworkUtils.isConnected()) {
				UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
				return;
			}
			// The dialog ignores back and outside touches. It closes only on event 229 or 231, or
			// in onDestroy.
			progressDialog.setMessage(getString(R.string.msg_applying_code));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// The code is trimmed and lower-cased, so " AB12 " is sent as "ab12", with the
			// session's user name and planId.
			PaymentRecord paymentRecord =
					new PaymentRecord(couponCodeField.getText().toString().trim().toLowerCase(), UserSessionManager.getInstance().getUserName(), planId);
			PaymentController.getInstance().startPayment(PaymentController.COUPON_METHOD, paymentRecord, null);
		}
	}
}

/*
 * Coordinates in-app payments from one shared instance: it reads the stored payment config, lists
 * enabled methods, starts payments through each method's helper and turns outcomes into purchase
 * records, analytics and events. startPayment puts the plan id on one PaymentCallbackHandler and,
 * for Google Play, Paytm and RazorPay, marks the method pending by pointing its listener field at
 * that handler. In eventNotify, gateway results (code 257) become purchase requests for
 * SubscriptionController, and purchase requests from code 227, or the last one
 * SubscriptionController holds on code 108, reach the pending listener through
 * handlePurchaseResult, which then clears it. Web service replies arrive under the request codes
 * the fetch, initiate and coupon methods pass.
 */
package com.dordavia.sling.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.PaymentHistoryManager;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.catalogue.CatalogueUnlockCouponResponse;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;
import com.dordavia.sling.model.payment.CarrierBillingHelper;
import com.dordavia.sling.model.payment.CouponConfig;
import com.dordavia.sling.model.payment.PaymentConfig;
import com.dordavia.sling.model.payment.PaymentHistoryItem;
import com.dordavia.sling.model.payment.PaymentHistoryResponse;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.payment.PaymentResult;
import com.dordavia.sling.model.payment.PurchaseRequest;
import com.dordavia.sling.model.payment.PurchaseRequestBuilder;
import com.dordavia.sling.payment.FortumoHelper;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.payment.PaymentRecord;
import com.dordavia.sling.payment.PaytmHelper;
import com.dordavia.sling.payment.RazorPayHelper;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * The constructor registers this controller on event channels 3, 8 and 18, and eventNotify is
 * where gateway results, purchase requests and web service replies come in.
 */
public class PaymentController implements EventListener {

	/**
	 * The handler below reads the bundle keys RESULT, PAY_METHOD, TXN_TS, TXN_ID, AMOUNT and
	 * ORDER_ID from success and failure bundles, while onError receives only a message.
	 */
	public interface PaymentCallback {

		void onSuccess(Bundle bundle);

		void onFailure(String message, Bundle bundle);

		void onError(String message);
	}

	/**
	 * One instance is shared by every method: it turns a raw outcome bundle into an EXTRA_-keyed
	 * result bundle filled with the stored plan's details, sends analytics and publishes the
	 * result on channel 18. onSuccess and onFailure read plan fields, so setPlanId with a known
	 * plan id must come before either callback.
	 */
	private class PaymentCallbackHandler implements PaymentCallback {

		/**
		 * Plan id as text, as taken from the payment record; copied into result bundles, analytics
		 * labels and Fortumo purchase records.
		 */
		private String planId = "";
		/**
		 * Plan looked up from PlanStore when the id is set; source of validity, description, live
		 * session count and amounts in the result bundle.
		 */
		private Plan plan = null;

		public String getPlanId() {
			return planId;
		}

		/**
		 * The id must parse as an integer. A blank id is stored but leaves the previously loaded
		 * plan in place, because plan is only replaced when the id is non-blank.
		 */
		public void setPlanId(String planId) {
			this.planId = planId;
			if (StringUtils.isNotBlank(planId)) {
				this.plan = PlanStore.getInstance().getPlan(Integer.valueOf(planId));
			}
		}

		/**
		 * Builds the success result from the raw bundle plus the stored plan, generating an order
		 * id when the gateway gave none, then runs side effects: a plan refresh for carrier
		 * methods, a purchase record for Fortumo, analytics, a Firebase storyline event and
		 * purchase tracking.
		 */
		@Override
		public void onSuccess(Bundle bundle) {
			Logger.log(Log.DEBUG, TAG, "onTransactionSuccess");
			final String paymentMethod = bundle.getString("PAY_METHOD");
			String orderId = bundle.getString("ORDER_ID");
			// A generated id keeps EXTRA_ORDER_ID filled for gateways that report no order id.
			if (StringUtils.isEmpty(orderId)) {
				orderId = buildOrderId(planId);
			}

			// For Robi and both Ooredoo carrier methods the plan list is refreshed on a background
			// handler after success; other methods skip this.
			boolean resync_catalogue_un_subscription_required = (paymentMethod.equals(ROBI_METHOD)
					|| (paymentMethod.equals(OOREDOO_MYANMAR_METHOD)) || (paymentMethod.equals(OOREDOO_KUWAIT_METHOD)));
			if (resync_catalogue_un_subscription_required) {
				BackgroundHandler backgroundHandler = new BackgroundHandler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						SubscriptionController.getInstance().refreshPlans();
					}
				};
				// Ooredoo Kuwait waits 3000 ms before the refresh; Robi and Ooredoo Myanmar post
				// it with no delay.
				long delay = 0;
				if (paymentMethod.equals(OOREDOO_KUWAIT_METHOD)) {
					delay = 3000;
				}
				backgroundHandler.postDelayed(r, delay);
			}

			// Raw keys are renamed to EXTRA_ keys for subscribers on channel 18; plan fields come
			// from the stored plan, not from the gateway.
			Bundle resultBundle = new Bundle();
			resultBundle.putBoolean("EXTRA_RESULT", bundle.getBoolean("RESULT"));
			resultBundle.putString("EXTRA_TS", bundle.getString("TXN_TS"));
			resultBundle.putString("EXTRA_METHOD", paymentMethod);
			resultBundle.putString("EXTRA_AMOUNT", bundle.getString("AMOUNT"));
			resultBundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", String.valueOf(plan.getPromotionalPlanAmount()));
			resultBundle.putString("EXTRA_AVAILABLE_SESSIONS", String.valueOf(plan.getNoOfLiveSessions()));
			resultBundle.putString("EXTRA_TRANSACTION_ID", bundle.getString("TXN_ID"));
			resultBundle.putString("EXTRA_ORDER_ID", orderId);
			resultBundle.putString("EXTRA_PLAN_ID", planId);
			resultBundle.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
			resultBundle.putString("EXTRA_PLAN_DESCRIPTION", plan.getPlanDescription());

			// When the gateway gave no amount, the plan's own amount is reported instead.
			if (resultBundle.getString("EXTRA_AMOUNT") == null) {
				resultBundle.putString("EXTRA_AMOUNT", String.valueOf(plan.getPlanAmount()));
			}

			// Fortumo results reach this handler directly from FortumoHelper instead of through
			// the code 257 path in eventNotify, so the purchase record is built and posted here;
			// RESULT decides SUCCESS or FAILED, and category and product are fixed at -1.
			boolean isFortumo = paymentMethod.equals(FORTUMO_METHOD);
			int productId = -1;
			if (isFortumo) {
				int paymentGatewayType = PaymentMethod.Fortumo.getValue();
				PurchaseRequestBuilder prb = new PurchaseRequestBuilder();
				prb.setUserName(UserSessionManager.getInstance().getUserName()).setPlanId(planId);
				prb.setPaymentMode(paymentMethod)
						.setPaymentStatus((bundle.getBoolean("RESULT") ? PaymentStatus.SUCCESS : PaymentStatus.FAILED).ordinal())
						.setPaymentStatusCode(bundle.getInt("PAYMENT_FAILURE_REASON_CODE"))
						.setOrderId(orderId).setTransactionId(bundle.getString("TXN_ID"))
						.setPaymentTS(bundle.getString("TXN_TS"))
						.setInAppPaymentGatewayType(paymentGatewayType);
				prb.setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId()).setCategoryId(-1).setProductId(productId);
				PurchaseRequest purchaseRequest = prb.build();
				SubscriptionController.getInstance().postPurchase(purchaseRequest, true);
			}
			// The label fills the anl_payment_success format with the plan id and the method, or
			// an empty string when the method is blank.
			AnalyticsEvent.Builder eb = new AnalyticsEvent.Builder("PaymentOptions",
					"ACTION_PAYMENT_RESULT_RECEIVED",
					String.format(UtterApp.appContext.getString(R.string.anl_payment_success), planId,
							StringUtils.isNotBlank(paymentMethod) ? bundle.get("PAY_METHOD") : "")
					);
			AnalyticsHelper.getInstance().sendEvent(eb.build());

			HashMap<String, Object> map = new HashMap<>();
			map.put(FirebaseStorylineController.methodKey, paymentMethod);
			FirebaseStorylineController.
					getInstance().
					logStorylineEvent(FirebaseStorylineController.paymentSuccessEvent, map);

			Bundle firebaseEventProperties = new Bundle();
			// The tracked amount comes only from the gateway's AMOUNT, parsed as a float; a
			// missing amount is tracked as 0, while EXTRA_AMOUNT above falls back to the plan
			// amount.
			BigDecimal bigAmount = BigDecimal.valueOf(Float.parseFloat(bundle.getString("AMOUNT") != null ? bundle.getString("AMOUNT") : "0"));
			// The USER_COUNTRY setting is used as the locale's country to pick the currency, e.g.
			// a stored "IN" gives INR.
			Currency currency = Currency.getInstance(new Locale("", SettingsManager.getInstance().getString("USER_COUNTRY", "")));
			String userName = UserSessionManager.getInstance().getUserName();
			if (!StringUtils.isEmpty(userName))
				firebaseEventProperties.putString("utter_user_id", userName);
			// promotional_amount is attached only when the plan's promotional amount is above
			// zero.
			if (plan.getPromotionalPlanAmount() > 0)
				firebaseEventProperties.putString("promotional_amount", String.valueOf(plan.getPromotionalPlanAmount()));
			if (!StringUtils.isEmpty(paymentMethod))
				firebaseEventProperties.putString("payment_method", paymentMethod);


			// Code 229 is published from onSuccess, 230 from onFailure and 231 from onError, so
			// subscribers on channel 18 tell the three outcomes apart by code.
			EventLogger.notifyEvent(18, 229, resultBundle);

			// A blank plan id is tracked as -1.
			AnalyticsHelper.trackPurchase(UtterApp.appContext, !StringUtils.isEmpty(planId) ? Integer.valueOf(planId) : -1,
					bigAmount, currency, firebaseEventProperties);

		}

		/**
		 * Mirrors onSuccess for a failed transaction, but keeps the gateway's order id without a
		 * generated fallback, adds the failure reason, refreshes no plans and publishes with code
		 * 230.
		 */
		@Override
		public void onFailure(String message, Bundle bundle) {
			Logger.log(Log.ERROR, TAG, "onTransactionFailure : " + message);
			Bundle resultBundle = new Bundle();
			resultBundle.putBoolean("EXTRA_RESULT", bundle.getBoolean("RESULT"));
			resultBundle.putString("EXTRA_TS", bundle.getString("TXN_TS"));
			resultBundle.putString("EXTRA_METHOD", bundle.getString("PAY_METHOD"));
			resultBundle.putString("EXTRA_AMOUNT", bundle.getString("AMOUNT"));
			resultBundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", String.valueOf(plan.getPromotionalPlanAmount()));
			resultBundle.putString("EXTRA_AVAILABLE_SESSIONS", String.valueOf(plan.getNoOfLiveSessions()));
			resultBundle.putString("EXTRA_ORDER_ID", bundle.getString("ORDER_ID"));
			resultBundle.putString("EXTRA_TRANSACTION_ID", bundle.getString("TXN_ID"));
			resultBundle.putString("EXTRA_PAYMENT_FAILURE_REASON", bundle.getString("PAYMENT_FAILURE_REASON"));
			resultBundle.putString("EXTRA_PLAN_ID", planId);
			resultBundle.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
			resultBundle.putString("EXTRA_PLAN_DESCRIPTION", plan.getPlanDescription());
			if (resultBundle.getString("EXTRA_AMOUNT") == null) {
				resultBundle.putString("EXTRA_AMOUNT", String.valueOf(plan.getPlanAmount()));
			}

			// EXTRA_METHOD is read back and compared here, so a failure bundle must carry
			// PAY_METHOD.
			boolean isFortumo = resultBundle.getString("EXTRA_METHOD").equals(FORTUMO_METHOD);
			// As in onSuccess, Fortumo failures are recorded here; RESULT false gives FAILED, and
			// PAYMENT_FAILURE_REASON_CODE is sent as the status code, which Bundle.getInt reads as
			// 0 when absent.
			if (isFortumo) {
				int paymentGatewayType = PaymentMethod.Fortumo.getValue();
				int productId = -1;

				PurchaseRequestBuilder prb = new PurchaseRequestBuilder();
				prb.setUserName(UserSessionManager.getInstance().getUserName()).setPlanId(planId);
				prb.setPaymentMode(bundle.getString("PAY_METHOD"))
						.setPaymentStatus((bundle.getBoolean("RESULT") ? PaymentStatus.SUCCESS : PaymentStatus.FAILED).ordinal())
						.setPaymentStatusCode(bundle.getInt("PAYMENT_FAILURE_REASON_CODE"))
						.setOrderId(bundle.getString("ORDER_ID")).setTransactionId(bundle.getString("TXN_ID"))
						.setPaymentTS(bundle.getString("TXN_TS"))
						.setInAppPaymentGatewayType(paymentGatewayType);
				prb.setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId()).setCategoryId(-1).setProductId(productId);

				PurchaseRequest purchaseRequest = prb.build();
				SubscriptionController.getInstance().postPurchase(purchaseRequest, true);
			}
			AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
			AnalyticsEvent.Builder eb = new AnalyticsEvent.Builder("PaymentOptions",
					"ACTION_PAYMENT_RESULT_RECEIVED",
					String.format(UtterApp.appContext.getString(R.string.anl_payment_failure),
							planId, StringUtils.isNotBlank(bundle.getString("PAY_METHOD")) ? bundle.get("PAY_METHOD") : "")
			);
			// Custom dimensions 4 and 5 are attached only to the failure event.
			eb.addCustomDimension(4, planId);
			eb.addCustomDimension(5, "PAYMENT_OPTION_PAYTM");
			analyticsHelper.sendEvent(eb.build());

			HashMap<String, Object> map = new HashMap<>();
			map.put(FirebaseStorylineController.methodKey, bundle.getString("PAY_METHOD"));
			FirebaseStorylineController.
					getInstance().
					logStorylineEvent(FirebaseStorylineController.paymentFailedEvent, map);

			EventLogger.notifyEvent(18, 230, resultBundle);
		}

		/**
		 * Reports a failure that has no bundle: the analytics label gets the plan id and an empty
		 * method, and the message, not a bundle, is published with code 231.
		 */
		@Override
		public void onError(String message) {
			AnalyticsEvent.Builder eb = new AnalyticsEvent.Builder("PaymentOptions",
					"ACTION_PAYMENT_RESULT_RECEIVED",
					String.format(UtterApp.appContext.getString(R.string.anl_payment_error),
							planId, ""));
			AnalyticsHelper.getInstance().sendEvent(eb.build());

			// The fallback text is substituted after the analytics event is sent, so only the
			// storyline event and the channel 18 notice carry it.
			if (StringUtils.isEmpty(message)) {
				message = UtterApp.appContext.getString(R.string.msg_something_went_wrong);
			}


			HashMap<String, Object> map = new HashMap<>();
			map.put(FirebaseStorylineController.messageKey, message);
			FirebaseStorylineController.
					getInstance().
					logStorylineEvent(FirebaseStorylineController.paymentErrorEvent, map);

			EventLogger.notifyEvent(18, 231, message);
		}
	}

	/**
	 * Each startPayment call overwrites this handler's plan id, so starting a second payment
	 * before the first resolves changes the plan the first one reports.
	 */
	private PaymentCallbackHandler defaultListener;
	/**
	 * Pending markers: non-null while a Google Play, Paytm or RazorPay transaction awaits its
	 * result, assigned only defaultListener, and reset to null once the result or error for that
	 * method is delivered.
	 */
	private PaymentCallbackHandler googlePlayListener = null, paytmListener = null,
			razorPayListener = null;

	/**
	 * Ordinals are sent as the payment status (PENDING 0, SUCCESS 1, FAILED 2), so the order of
	 * the constants must not change.
	 */
	public enum PaymentStatus {PENDING, SUCCESS, FAILED}

	/**
	 * Method names as text, compared with PAY_METHOD bundle values, purchase request payment modes
	 * and the methodName passed to startPayment.
	 */
	public static final String PAYTM_METHOD = PaymentMethod.Paytm.toString();
	public static final String GOOGLE_PLAY_METHOD = PaymentMethod.Google_Play.toString();
	public static final String COUPON_METHOD = PaymentMethod.Coupon.toString();
	public static final String FORTUMO_METHOD = PaymentMethod.Fortumo.toString();
	public static final String ROBI_METHOD = PaymentMethod.Robi.toString();
	public static final String OOREDOO_MYANMAR_METHOD = PaymentMethod.OoredooIMIMobile.toString();
	public static final String OOREDOO_KUWAIT_METHOD = PaymentMethod.OoredooKuwait.toString();
	public static final String RAZORPAY_METHOD = PaymentMethod.RazorPay.toString();

	private static final String TAG = "PaymentController";

	/**
	 * Created when the class loads, so event registration and the config load in the constructor
	 * run once, before the first getInstance returns.
	 */
	private static final PaymentController INSTANCE = new PaymentController();


	/**
	 * Parsed from the PAYMENT_CONFIG setting; stays null until a non-blank value has been stored
	 * and loaded.
	 */
	private PaymentConfig paymentConfig;

	/**
	 * Reused by getPaymentItems, which clears and refills it on each call.
	 */
	private ArrayList<PaymentItem> paymentItems = new ArrayList<>();

	/**
	 * Registers for events, then loads the cached config; the shared handler starts with an empty
	 * plan id.
	 */
	private PaymentController() {
		registerEvents();
		loadPaymentConfig();
		defaultListener = new PaymentCallbackHandler();
	}

	public static PaymentController getInstance() {
		return INSTANCE;
	}

	/**
	 * Requires a plan id that parses as an integer, or parseInt throws. Because %04d pads -1 to
	 * "-001", plan id "12" at time 5000 ms gives "0012-001-0015000".
	 */
	public static String buildOrderId(String planId) {
		// Plan id padded to four digits, followed by two -1 placeholders and the current time
		return String.format("%04d", Integer.parseInt(planId))
				+ String.format("%04d", -1)
				+ String.format("%04d", -1)
				+ System.currentTimeMillis();
	}

	/**
	 * Turns a gateway PaymentResult into the request posted to SubscriptionController: user from
	 * the session, current catalogue, category and product -1, and gateway type from the method's
	 * value; optional codes and checksum are copied only when non-blank.
	 */
	private PurchaseRequest buildPurchaseRequest(PaymentResult paymentResult, String planId) {
		PurchaseRequestBuilder prb = new PurchaseRequestBuilder();
		prb.setUserName(UserSessionManager.getInstance().getUserName()).setPlanId(planId);
		prb.setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId()).setCategoryId(-1).setProductId(-1);
		prb.setPaymentMode(paymentResult.getPaymentMethod().toString())
				.setOrderId(paymentResult.getOrderId())
				.setAmount(paymentResult.getAmount())
				.setTransactionId(paymentResult.getTxnId())
				.setPaymentTS(String.valueOf(paymentResult.getTxnTs()))
				.setInAppPaymentGatewayType(paymentResult.getPaymentMethod().getValue());
		if (StringUtils.isNotBlank(paymentResult.getCurrencyCode())) {
			prb.setCurrencyCode(paymentResult.getCurrencyCode());
		}
		if (StringUtils.isNotBlank(paymentResult.getCountryCode())) {
			prb.setCountryCode(paymentResult.getCountryCode());
		}
		if (StringUtils.isNotBlank(paymentResult.getChecksumHash())) {
			prb.setChecksumhash(paymentResult.getChecksumHash());
		}
		// The status code is left unset when it equals -8149361; any other value is copied.
		if (paymentResult.getStatusCode() != -8149361) {
			prb.setPaymentStatusCode(paymentResult.getStatusCode());
		}
		// Only a result of 1 is recorded as SUCCESS; any other value becomes FAILED.
		prb.setPaymentStatus((paymentResult.getResult() == 1 ? PaymentStatus.SUCCESS : PaymentStatus.FAILED).ordinal());
		return prb.build();
	}

	/**
	 * Routes a purchase request to the pending listener whose method matches its payment mode; the
	 * first matching branch wins and its marker is cleared. A request for a method with no pending
	 * marker, or for Fortumo or a carrier method, leaves everything unchanged.
	 */
	private void handlePurchaseResult(PurchaseRequest purchaseRequest) {
		boolean result = purchaseRequest.getmPaymentStatus() == PaymentStatus.SUCCESS.ordinal();
		String paymentMode = purchaseRequest.getmPaymentMode();
		String event = result ? "POST_IN_APP_PURCHASE_SUCCESS" : "POST_IN_APP_PURCHASE_FAILURE";

		Logger.log(Log.INFO, TAG, "Received " + event);

		if (googlePlayListener != null
				&& paymentMode.equals(GOOGLE_PLAY_METHOD)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("RESULT", result);
			bundle.putString("PAY_METHOD", GOOGLE_PLAY_METHOD);
			bundle.putString("TXN_TS", "" + purchaseRequest.getmPaymentTS());
			bundle.putString("TXN_ID", purchaseRequest.getmTransactionId());
			bundle.putString("AMOUNT", String.valueOf(purchaseRequest.getAmount()));
			bundle.putString("ORDER_ID", purchaseRequest.getmOrderId());

			// On failure GiapHelper maps the Google Play status code to a string resource, which
			// is passed both as the message and as PAYMENT_FAILURE_REASON.
			if (!result) {
				int errorCode = purchaseRequest.getmPaymentStatusCode();
				bundle.putInt("PAYMENT_FAILURE_REASON_CODE", errorCode);
				String message = UtterApp.appContext.getString(GiapHelper.getInstance().getErrorMessageRes(purchaseRequest.getmPaymentStatusCode()));
				bundle.putString("PAYMENT_FAILURE_REASON", message);
				googlePlayListener.onFailure(message, bundle);
			} else {
				bundle.putBoolean("RESULT", true);
				googlePlayListener.onSuccess(bundle);
			}
			googlePlayListener = null;

		} else if (paytmListener != null
				&& paymentMode.equals(PAYTM_METHOD)) {
			// Paytm and RazorPay report through defaultListener, the object their marker fields
			// point to, with an empty failure message.
			Bundle bundle = new Bundle();
			bundle.putBoolean("RESULT", result);
			bundle.putString("PAY_METHOD", PAYTM_METHOD);
			bundle.putString("TXN_TS", purchaseRequest.getmPaymentTS());
			bundle.putString("TXN_ID", purchaseRequest.getmTransactionId());
			bundle.putString("AMOUNT", String.valueOf(purchaseRequest.getAmount()));
			bundle.putString("ORDER_ID", purchaseRequest.getmOrderId());

			if (!result) {
				String message = "";
				bundle.putString("PAYMENT_FAILURE_REASON", message);
				defaultListener.onFailure(message, bundle);
			} else {
				defaultListener.onSuccess(bundle);
			}
			paytmListener = null;


		} else if (razorPayListener != null
				&& paymentMode.equals(RAZORPAY_METHOD)) {
			// RazorPay failures add no PAYMENT_FAILURE_REASON entry, so the handler's
			// EXTRA_PAYMENT_FAILURE_REASON is null for them.
			Bundle bundle = new Bundle();
			bundle.putBoolean("RESULT", result);
			bundle.putString("PAY_METHOD", RAZORPAY_METHOD);
			bundle.putString("TXN_TS", purchaseRequest.getmPaymentTS());
			bundle.putString("TXN_ID", purchaseRequest.getmTransactionId());
			bundle.putString("AMOUNT", String.valueOf(purchaseRequest.getAmount()));
			bundle.putString("ORDER_ID", purchaseRequest.getmOrderId());

			if (!result) {
				String message = "";
				defaultListener.onFailure(message, bundle);
			} else {
				defaultListener.onSuccess(bundle);
			}
			razorPayListener = null;

		}
	}

	/**
	 * Subscribes to channels 3, 8 and 18 so that eventNotify receives their events.
	 */
	private void registerEvents() {
		EventCenter.getInstance().getChannel(3).register(this, 1000);
		EventCenter.getInstance().getChannel(8).register(this, 500);
		EventCenter.getInstance().getChannel(18).register(this, 1000);
	}

	/**
	 * A blank stored value leaves paymentConfig as it was, so an already loaded config is kept.
	 */
	private void loadPaymentConfig() {
		String json = SettingsManager.getInstance().
				getString("PAYMENT_CONFIG", "");

		if (StringUtils.isNotBlank(json)) {
			paymentConfig = JsonUtils.fromJson(json, PaymentConfig.class);
		}
	}

	/**
	 * Returns the manager's save result; the caller in eventNotify does not check it.
	 */
	private boolean storeHistoryItem(PaymentHistoryItem item) {
		return PaymentHistoryManager.getInstance().savePaymentHistoryItem(item);
	}

	/**
	 * Does nothing without a logged-in user name; otherwise posts the name, and the reply is
	 * handled in eventNotify under request code 9161, where the items are saved.
	 */
	public void fetchPaymentHistory() {
		if (StringUtils.isEmpty(UserSessionManager.getInstance().getUserName())) {
			return;
		}
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");

		String json = JsonUtils.toJson(JsonUtils.toSingleEntryMap("userName", UserSessionManager.getInstance().getUserName()));
		WebServiceHelper.post(DeviceApi.POST_GET_PAYMENT_HISTORY.getUrl(),
				json, headers, 9161, false);
	}

	/**
	 * Tries one reload from settings when no config is held; the result can still be null.
	 */
	public PaymentConfig getPaymentConfig() {
		if (paymentConfig == null) {
			loadPaymentConfig();
		}
		return paymentConfig;
	}

	/**
	 * Handles each event code this controller reacts to; args must be of the type each case casts
	 * it to, and unmatched codes return 3.
	 */
	@Override
	public int eventNotify(int code, Object args) {
		switch (code) {
			// A purchase request delivered as args goes to the listener pending for its payment
			// mode.
			case 227: {
				PurchaseRequest purchaseRequest = (PurchaseRequest) args;
				handlePurchaseResult(purchaseRequest);
				return 3;
			}
			// Reports a developer error to the first pending method in the order Google Play,
			// Paytm, RazorPay, and clears only that marker.
			case 228: {
				if (googlePlayListener != null) {
					googlePlayListener.onError(UtterApp.appContext.getString(R.string.error_developer_error));
					googlePlayListener = null;
				} else if(paytmListener != null){
					paytmListener.onError(UtterApp.appContext.getString(R.string.error_developer_error));
					paytmListener = null;
				} else if(razorPayListener != null){
					razorPayListener.onError(UtterApp.appContext.getString(R.string.error_developer_error));
					razorPayListener = null;
				}
				return 3;
			}
			// A result of 0 sends the gateway's error message to that method's pending listener
			// and clears it; any other result becomes a purchase request carrying the pending
			// listener's plan id and is posted to SubscriptionController. A null result or another
			// method is ignored.
			case 257: {
				PaymentResult paymentResult = (PaymentResult) args;
				if (paymentResult != null) {
					switch (paymentResult.getPaymentMethod()) {
						case Google_Play:
							if (paymentResult.getResult() == 0) {
								if (googlePlayListener != null) {
									googlePlayListener.onError(paymentResult.getErrorMsg());
									googlePlayListener = null;
								}
								return 2;
							}
							// The plan id is read from the pending marker, so startPayment must
							// have set googlePlayListener before a successful result arrives; the
							// Paytm and RazorPay branches below depend on their markers the same
							// way.
							PurchaseRequest requestPurchase = buildPurchaseRequest(paymentResult, googlePlayListener.getPlanId());
							SubscriptionController.getInstance().postPurchase(requestPurchase, false);
							break;
						case Paytm:
							if (paymentResult.getResult() == 0) {
								if (paytmListener != null) {
									paytmListener.onError(paymentResult.getErrorMsg());
									paytmListener = null;
								}
								return 2;
							}
							PurchaseRequest requestPurchasePaytm = buildPurchaseRequest(paymentResult, paytmListener.getPlanId());
							SubscriptionController.getInstance().postPurchase(requestPurchasePaytm, false);
							break;
						case RazorPay:
							if (paymentResult.getResult() == 0) {
								if (razorPayListener != null) {
									razorPayListener.onError(paymentResult.getErrorMsg());
									razorPayListener = null;
								}
								return 2;
							}
							PurchaseRequest requestRazorPay = buildPurchaseRequest(paymentResult, razorPayListener.getPlanId());
							SubscriptionController.getInstance().postPurchase(requestRazorPay, false);
							break;
						default:
							break;
					}
				}
				return 2;
			}
			// Reply to the coupon subscription posted by subscribeToCatalogue.
			case 9173: {
				WebServiceResult result = (WebServiceResult) args;
				switch (result.getType()) {
					case 0:
						switch (result.getStatusCode()) {
							case HttpsURLConnection.HTTP_OK:
								// A non-empty 200 body is read as a CatalogueUnlockCouponResponse
								// whose plan id selects the stored plan that supplies amount,
								// validity, description and promotional amount.
								CatalogueUnlockCouponResponse couponResponse = WebServiceRequest.parseJson(CatalogueUnlockCouponResponse.class,
										(String) result.getBody());
								if (!StringUtils.isEmpty((String) result.getBody())) {
									Logger.log(Log.INFO, TAG, "POST_SUBSCRIBE_CATALOGUE success");
									Plan plan = PlanStore.getInstance().getPlan(couponResponse.getPlanId());
									Bundle bundle = new Bundle();
									bundle.putBoolean("RESULT", true);
									bundle.putString("TXN_TS", String.valueOf(couponResponse.getRechargeTS()));
									bundle.putString("TXN_ID", couponResponse.getTransactionId());
									bundle.putString("PAY_METHOD", COUPON_METHOD);
									bundle.putString("AMOUNT", String.valueOf(plan.getPlanAmount()));
									bundle.putString("PLAN_ID", plan.getPlanId() + "");
									bundle.putInt("PLAN_VALIDITY", plan.getPlanValidity());
									bundle.putString("PLAN_DESCRIPTION", plan.getPlanDescription());
									bundle.putString("PROMOTIONAL_AMOUNT", String.valueOf(plan.getPromotionalPlanAmount()));
									bundle.putString("ORDER_ID", couponResponse.getOrderId());
									// refreshPlans is called before onSuccess publishes the
									// result.
									SubscriptionController.getInstance().refreshPlans();
									defaultListener.onSuccess(bundle);
								} else {
									Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON coupon response null");
									defaultListener.onError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
								}
								break;
							// Status mapping: 400 and unlisted codes give the generic message, 403
							// the invalid or expired coupon message and 401 the user not found
							// message, each sent to onError.
							case HttpsURLConnection.HTTP_BAD_REQUEST:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : Bad Request");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
								break;
							case HttpsURLConnection.HTTP_FORBIDDEN:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : Forbidden : Invalid/Expired coupon");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_invalid_expired_coupon_code));
								break;
							case HttpsURLConnection.HTTP_UNAUTHORIZED:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : Unauthorized : User not found");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_user_not_found));
								break;
							default:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : User not found");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
								break;
						}
						return 2;
					// Type 1, logged as a request status failure, reports the generic error; any
					// other type returns 3 without a callback.
					case 1:
						Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : REQUEST_STATUS_FAILURE");
						defaultListener.onError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
						return 2;
				}
				return 3;
			}
			// Error statuses map to the same messages as the coupon reply; a 200 produces no
			// callback.
			case 9135: {
				WebServiceResult result = (WebServiceResult) args;
				switch (result.getType()) {
					case 0:
						switch (result.getStatusCode()) {
							case HttpsURLConnection.HTTP_OK:
								break;
							case HttpsURLConnection.HTTP_BAD_REQUEST:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : Bad Request");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
								break;
							case HttpsURLConnection.HTTP_FORBIDDEN:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : Forbidden : Invalid/Expired coupon");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_invalid_expired_coupon_code));
								break;
							case HttpsURLConnection.HTTP_UNAUTHORIZED:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : Unauthorized : User not found");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_user_not_found));
								break;
							default:
								Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : User not found");
								defaultListener.onError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
								break;
						}
						return 2;
					case 1:
						Logger.log(Log.INFO, TAG, "POST_RECHARGE_COUPON : REQUEST_STATUS_FAILURE");
						defaultListener.onError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
						return 2;
				}
				return 3;
			}

			// Reply to the payment config request sent by fetchPaymentConfig.
			case 9134: {
				WebServiceResult result = (WebServiceResult) args;
				switch (result.getType()) {
					case 0:
						if (result.getStatusCode() == HttpsURLConnection.HTTP_OK) {
							if (!StringUtils.isEmpty((String) result.getBody())) {
								String json = (String) result.getBody();
								// The JSON is stored before reloading, so loadPaymentConfig parses
								// the value just received; code 279 on channel 8 follows, while an
								// empty 200 body stores nothing and sends no notice.
								SettingsManager.getInstance().putString("PAYMENT_CONFIG", json);
								loadPaymentConfig();
								EventLogger.notifyEvent(8, 279, null);
								Logger.log(Log.INFO, TAG, "Payment Config successfully set !!");
							}
						} else {
							// A non-200 status sends code 280 on channel 8; a type 1 result below
							// only logs.
							EventLogger.notifyEvent(8, 280, null);
							Logger.log(Log.INFO, TAG, "Payment Config not set !!");
						}
						break;
					case 1:
						Logger.log(Log.INFO, TAG, "Payment Config not set !!");
						break;
				}
				return 2;
			}
			// Reply to the history request sent by fetchPaymentHistory.
			case 9161: {
				WebServiceResult result = (WebServiceResult) args;
				switch (result.getType()) {
					case 0:
						if (result.getStatusCode() == HttpsURLConnection.HTTP_OK) {
							Logger.log(Log.INFO, TAG, "Payment History successfully received !!");
							PaymentHistoryResponse historyResponse = WebServiceRequest.parseJson(PaymentHistoryResponse.class,
									result.getBody().toString());
							ArrayList<PaymentHistoryItem> historyItems = historyResponse.getPaymentHistoryList();
							if (historyItems != null && !historyItems.isEmpty()) {
								// Each item is stamped with the user name logged in when the reply
								// arrives, then saved; code 178 is sent even when the list is
								// empty or missing.
								for (int i = 0, size = historyItems.size(); i < size; i++) {
									PaymentHistoryItem item = historyItems.get(i);
									item.setUserName(UserSessionManager.getInstance().getUserName());
									storeHistoryItem(item);
								}
							}
							EventLogger.notifyEvent(8, 178, null);
						} else {
							// Both a non-200 status and a type 1 result send code 179.
							Logger.log(Log.INFO, TAG, "Payment History not received !!");
							EventLogger.notifyEvent(8, 179, null);
						}
						break;
					case 1:
						Logger.log(Log.INFO, TAG, "Payment History not received !!");
						EventLogger.notifyEvent(8, 179, null);
						break;
				}
				return 2;
			}
			// Replays the last purchase request SubscriptionController holds through
			// handlePurchaseResult, then passes null to storePurchaseResult; nothing happens when
			// it holds none.
			case 108:
				PurchaseRequest request = SubscriptionController.getInstance().getLastPurchaseRequest();
				if (request != null) {
					handlePurchaseResult(request);
					SubscriptionController.getInstance().storePurchaseResult(null);
				}
				return 3;
			// Reply to initiatePayment: it is only logged, with a 200 body read as a
			// PurchaseRequest to name the user.
			case 9182:
				WebServiceResult result = (WebServiceResult) args;
				switch (result.getType()) {
					case 0:
						if (result.getStatusCode() == HttpsURLConnection.HTTP_OK) {
							PurchaseRequest purchaseRequest = JsonUtils.fromJson(result.getBody().toString(), PurchaseRequest.class);
							Logger.log(Log.DEBUG, TAG, "POST_INITIATE_PAYMENT success for user : " + purchaseRequest.getUserName());
						}else{
							Logger.log(Log.INFO, TAG, "POST_INITIATE_PAYMENT Failure");
						}
						return 2;
					case 1:
						Logger.log(Log.INFO, TAG, "POST_INITIATE_PAYMENT Failure");
						return 2;
				}
				return 3;
		}
		return 3;
	}

	/**
	 * Only standard users request a config; the queued reply is handled under code 9134, which
	 * stores and reloads it.
	 */
	public void fetchPaymentConfig(String userName) {
		if (UtterApp.isStandardUser) {
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json");
			String requestBody = JsonUtils.toJson(JsonUtils.toSingleEntryMap("userName", userName));
			WebServiceHelper.postQueued(DeviceApi.POST_PAYMENT_CONFIG.getUrl(), requestBody, headers, 9134, false);
		}
	}

	/**
	 * Returns null for a type that PaymentMethod does not map to a method.
	 */
	public String getPaymentMethodName(int type) {
		Enum<?> method = PaymentMethod.getPaymentMethodType(type);
		return (method != null) ? method.toString() : null;
	}

	/**
	 * Builds the main method list from the config held in memory and returns the empty list when
	 * none is held, without the reload isPaymentMethodEnabled would try. Order is RazorPay card,
	 * net banking, wallet and UPI, then Google Play, Fortumo, Robi, Ooredoo Myanmar, Ooredoo
	 * Kuwait and coupon.
	 */
	public ArrayList<PaymentItem> getPaymentItems() {
		// The same list object is returned on each call, so a list obtained earlier changes when
		// this runs again.
		paymentItems.clear();

		if (paymentConfig == null) {
			return paymentItems;
		}

		// RazorPay contributes four entries with ids 8, 10, 9 and 11, in that order.
		if (isPaymentMethodEnabled(PaymentMethod.RazorPay)) {
			paymentItems.add(new PaymentItem(8, null, R.drawable.payment_card_icon, R.string.lbl_payment_method_razor_card, false));
			paymentItems.add(new PaymentItem(10, null, R.drawable.payment_netbanking_icon, R.string.lbl_payment_method_razor_net_banking, false));
			paymentItems.add(new PaymentItem(9, null, R.drawable.payment_wallet_icon, R.string.lbl_payment_method_razor_wallet, false));
			paymentItems.add(new PaymentItem(11, null, R.drawable.payment_upi_icon, R.string.lbl_payment_method_razor_upi, false));
		}
		if (isPaymentMethodEnabled(PaymentMethod.Google_Play)) {
			paymentItems.add(new PaymentItem(2, null, R.drawable.payment_googleplay_icon, R.string.lbl_payment_method_in_app, false));
		}
		if (isPaymentMethodEnabled(PaymentMethod.Fortumo)) {
			paymentItems.add(new PaymentItem(4, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_fortumo, false));
		}

		if (isPaymentMethodEnabled(PaymentMethod.Robi)) {
			paymentItems.add(new PaymentItem(5, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_robi, false));
		}

		if (isPaymentMethodEnabled(PaymentMethod.OoredooIMIMobile)) {
			paymentItems.add(new PaymentItem(6, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_ooredoo_myanmar, false));
		}

		if (isPaymentMethodEnabled(PaymentMethod.OoredooKuwait)) {
			paymentItems.add(new PaymentItem(7, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_ooredoo_kuwait, false));
		}
		if (isPaymentMethodEnabled(PaymentMethod.Coupon)) {
			paymentItems.add(new PaymentItem(3, null, R.drawable.payment_coupon_icon, R.string.title_coupon_code, false));
		}
		return paymentItems;
	}

	/**
	 * Paytm is listed on its own in a fresh list, and is the only item built with the last flag
	 * set to true.
	 */
	public ArrayList<PaymentItem> getPaytmPaymentItems() {

		ArrayList<PaymentItem> paymentItems = new ArrayList<>();

		if (paymentConfig == null) {
			return paymentItems;
		}

		if (isPaymentMethodEnabled(PaymentMethod.Paytm)) {
			paymentItems.add(new PaymentItem(1, null, R.drawable.payment_paytm_icon, R.string.lbl_payment_method_paytm, true));
		}

		return paymentItems;
	}

	public ArrayList<PaymentHistoryItem> getPaymentHistory() {
		return PaymentHistoryManager.getInstance().getPaymentHistory();
	}

	/**
	 * True only for the Ooredoo Myanmar, Robi and Ooredoo Kuwait values.
	 */
	public boolean isCarrierBillingMethod(int paymentMethod) {
		return paymentMethod == PaymentMethod.OoredooIMIMobile.getValue()
				|| paymentMethod == PaymentMethod.Robi.getValue()
				|| paymentMethod == PaymentMethod.OoredooKuwait.getValue();
	}

	/**
	 * Loads the config on demand; with no config, or a method without a case below, the answer is
	 * false.
	 */
	public boolean isPaymentMethodEnabled(PaymentMethod paymentMethod) {
		if (paymentConfig == null) {
			loadPaymentConfig();
		}

		if (paymentConfig != null) {

			switch (paymentMethod) {
				case Paytm:
					// Paytm counts as enabled whenever its PS config block exists; no separate
					// flag is checked.
					return (paymentConfig.getPaytmPSConfig() != null);
				case Google_Play:
					return paymentConfig.isGoogleInAppEnabled();
				case Coupon:
					// Coupon needs both a coupon config block and its enabled flag.
					CouponConfig cc = paymentConfig.getCouponConfig();
					return (cc != null && cc.isCouponEnabled());
				case Fortumo:
					return paymentConfig.isFortumoEnabled();
				case Robi:
					return paymentConfig.isRobiEnabled();
				case OoredooIMIMobile:
					return paymentConfig.isOoredooMMEnabled();
				case OoredooKuwait:
					return paymentConfig.isOoredooKuwaitEnabled();
				case RazorPay:
					return paymentConfig.isRazorEnabled();
			}
		}
		return false;
	}

	/**
	 * Posts the request as JSON to the initiate payment endpoint; the reply arrives under code
	 * 9182 and is only logged.
	 */
	public void initiatePayment(PurchaseRequest request) {
		String json = JsonUtils.toJson(request);
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		WebServiceHelper.postQueued(LambdaApi.POST_INITIATE_PAYMENT.getUrl(), json, headers, 9182, true);
	}

	/**
	 * Redeems a coupon against the current catalogue: the record's sku is sent as userName, its
	 * order id as couponCode and its payment method value as the plan id, which must name a stored
	 * plan. Without a catalogue, with a blank plan id or with an unknown plan, an error toast is
	 * shown and nothing is posted.
	 */
	private void subscribeToCatalogue(PaymentRecord record) {
		HashMap<String, String> builder = new HashMap<>();
		builder.put("Content-Type", "application/json");
		CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();
		String planId = "-1";
		if (currentCatalogue != null) {
			String userName = record.getSku();
			if (StringUtils.isNotBlank(record.getPaymentMethod())) {
				Plan plan = PlanStore.getInstance().getPlan(Integer.parseInt(record.getPaymentMethod()));
				if (plan == null) {
					planId = "-1";
				} else {
					planId = plan.getPlanId() + "";
				}
				// An unknown plan leaves planId at "-1", which stops the request here.
				if (planId.equalsIgnoreCase("-1")) {
					UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
					return;
				}
				String requestBody = JsonUtils.toJson(JsonUtils.toMap(
						new String[]{"userName", "couponCode", "catalogueId", "planId"},
						new String[]{userName, record.getOrderId(), String.valueOf(currentCatalogue.getCatalogueId()), planId}));
				WebServiceHelper.postWithOptions(DeviceApi.POST_SUBSCRIBE_CATALOGUE.getUrl(),
						requestBody, builder, 9173, false, true);
				// The plan id is set on the shared handler after posting; the reply handled under
				// code 9173 reports through that handler.
				defaultListener.setPlanId(record.getPaymentMethod());
			} else {
				UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
			}
		} else {
			UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
		}
	}

	private void subscribeWithoutCatalogue(PaymentRecord record) {
		// Not handled.
	}

	/**
	 * Launches the flow for methodName, using paymentRecord's payment method value as the plan id.
	 * Returns false when the config is missing, the Paytm or coupon config block is missing, or
	 * the name matches no method, and true once a method branch has run.
	 */
	public boolean startPayment(String methodName, PaymentRecord paymentRecord, Context context) {
		// RazorPay and Paytm first post a PENDING record with status code -1 and no timestamp or
		// transaction id. This check is case-sensitive and runs before the config checks, so the
		// record is sent even when the method then returns false.
		if(methodName.equals(RAZORPAY_METHOD)||methodName.equals(PAYTM_METHOD)){
			PurchaseRequestBuilder prb = new PurchaseRequestBuilder();
			prb.setUserName(UserSessionManager.getInstance().getUserName()).setPlanId(paymentRecord.getPaymentMethod());
			prb.setPaymentMode(methodName)
					.setPaymentStatus(PaymentStatus.PENDING.ordinal())
					.setPaymentStatusCode(-1)
					.setOrderId(paymentRecord.getOrderId())
					.setPaymentTS(null)
					.setTransactionId(null)
					.setInAppPaymentGatewayType(PaymentMethod.valueOf(methodName).getValue());
			prb.setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId()).setCategoryId(-1)
					.setProductId(-1);
			initiatePayment(prb.build());
		}
		// Every method below needs a loaded config; unlike isPaymentMethodEnabled, no reload is
		// tried here.
		if (paymentConfig == null) {
			Logger.log(Log.ERROR, TAG, "Cancelling Payment since Payment Config wrongly set ");
			return false;
		}

		// From here on, names are matched ignoring case.
		if (methodName.equalsIgnoreCase(PaymentController.PAYTM_METHOD)) {
			if (paymentConfig.getPaytmPSConfig() == null) {
				Logger.log(Log.ERROR, TAG, "Cancelling Payment since " + PAYTM_METHOD + " Payment Config not available");
				return false;
			}
			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + PAYTM_METHOD);
			// The plan is set before Paytm is marked pending, so the later result finds both the
			// marker and the plan; code 225 on channel 8 is sent before the checksum request.
			defaultListener.setPlanId(paymentRecord.getPaymentMethod());
			paytmListener = defaultListener;
			EventLogger.notifyEvent(8, 225, null);
			PaytmHelper.getInstance().
					requestChecksum(paymentRecord, context);
		} else if (methodName.equalsIgnoreCase(PaymentController.COUPON_METHOD)) {
			if (paymentConfig.getCouponConfig() == null) {
				Logger.log(Log.ERROR, TAG, "Cancelling Payment since " + COUPON_METHOD + " Payment Config not available");
				return false;
			}

			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + COUPON_METHOD);
			// Coupons go through the catalogue subscription only when SubscriptionController
			// reports a subscription catalogue.
			if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {
				subscribeToCatalogue(paymentRecord);
			} else {
				subscribeWithoutCatalogue(paymentRecord);
			}
		} else if (methodName.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {

			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + GOOGLE_PLAY_METHOD);
			// Google Play and RazorPay follow the same plan-then-marker order as Paytm; the
			// context must be an Activity for the cast.
			defaultListener.setPlanId(paymentRecord.getPaymentMethod());
			googlePlayListener = defaultListener;
			GiapHelper.getInstance().
					launchPurchaseFlow((Activity) context, paymentRecord.getCarrierId());
		} else if (methodName.equalsIgnoreCase(PaymentController.FORTUMO_METHOD)) {

			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + FORTUMO_METHOD);
			defaultListener.setPlanId(paymentRecord.getPaymentMethod());
			// Fortumo and the carrier methods receive defaultListener directly and set no marker
			// field, so the handling for codes 227, 228 and 257 does not apply to them.
			FortumoHelper.getInstance().startPayment((Activity) context, paymentRecord.getFortumoConfig(), defaultListener);
		} else if (methodName.equalsIgnoreCase(PaymentController.ROBI_METHOD)) {

			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + ROBI_METHOD);
			defaultListener.setPlanId(paymentRecord.getPaymentMethod());
			CarrierBillingHelper.getInstance().
					startTransaction(paymentRecord.getCarrierBillingConfig(), defaultListener);
		} else if (methodName.equalsIgnoreCase(PaymentController.OOREDOO_MYANMAR_METHOD)) {

			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + OOREDOO_MYANMAR_METHOD);
			defaultListener.setPlanId(paymentRecord.getPaymentMethod());
			CarrierBillingHelper.getInstance().startTransaction(paymentRecord.getCarrierBillingConfig(), defaultListener);
		} else if (methodName.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {

			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + OOREDOO_KUWAIT_METHOD);
			defaultListener.setPlanId(paymentRecord.getPaymentMethod());
			// Ooredoo Kuwait starts with the consent variant of the carrier transaction; Robi and
			// Ooredoo Myanmar use the plain one.
			CarrierBillingHelper.getInstance().startTransactionForConsent(paymentRecord.getCarrierBillingConfig(), defaultListener);
		}else if (methodName.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD)){

			Logger.log(Log.INFO, TAG, "Starting payment transaction using " + RAZORPAY_METHOD);
			defaultListener.setPlanId(paymentRecord.getPaymentMethod());
			razorPayListener = defaultListener;
			EventLogger.notifyEvent(8, 225, null);
			RazorPayHelper.getInstance().launchCheckout((Activity) context, paymentRecord, paymentRecord.getQuantity());

		} else {
			// An unknown name returns false without touching any listener state.
			return false;
		}
		return true;
	}

}

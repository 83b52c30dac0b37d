/*
 * Runs carrier billing and consent page payments and a header enrichment lookup. It turns their
 * web responses into PaymentCallback calls, events and a stored subscription type. One instance is
 * built when the class loads, and it registers itself on event channels 3 and 8. Requests go out
 * through WebServiceHelper tagged 9174, 9175 or 9176, and their results come back to eventNotify
 * under the same ids. Both start methods store the caller's callback in one shared field before
 * posting, and every callback made in eventNotify, including those for events 212, 213, 214 and
 * 219, goes to whichever callback was stored last.
 */
package com.dordavia.sling.model.payment;

import android.os.Bundle;
import android.util.Log;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.PaymentApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.model.CarrierHEResponse;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;

public class CarrierBillingHelper implements EventListener {
    private static final String TAG = "CarrierBillingHelper";
    private static final CarrierBillingHelper INSTANCE = new CarrierBillingHelper();
    /**
     * The one callback shared by all requests. Each start call replaces it, so if two payments are
     * in flight, both results reach the newer callback.
     */
    private PaymentController.PaymentCallback mPaymentStatusListener;

    /**
     * Private, so getInstance's object is the only one and listener registration happens once.
     */
    private CarrierBillingHelper() {
        initListeners();
    }

    public static CarrierBillingHelper getInstance() {
        return INSTANCE;
    }


    @Override
    public int eventNotify(int eventId, Object arg) {
        // Every path through this switch, early returns included, returns 2.
        switch (eventId) {
            // firebase payment success
            case 212:
                Logger.log(Log.DEBUG, TAG, "FIREBASE_PAYMENT_SUCCESS Success");
                mPaymentStatusListener.onSuccess((Bundle) arg);
                break;
            // firebase payment failure
            case 213:
                Logger.log(Log.DEBUG, TAG, "FIREBASE_PAYMENT_FAILURE Success");
                mPaymentStatusListener.onFailure(null, (Bundle) arg);
                break;
            // payment cancelled
            case 214:
                // Cancellation reaches onError with a localized message, not onFailure.
                mPaymentStatusListener.onError(UtterApp.appContext.getString(R.string.err_paytm_back_or_cancel));
                break;
            // firebase payment error
            case 219:
                Logger.log(Log.DEBUG, TAG, "FIREBASE_PAYMENT_ERROR Success");
                mPaymentStatusListener.onError(null);
                break;
            // carrier billing request result
            case 9174:
                WebServiceResult r = (WebServiceResult) arg;
                // A transport failure (type other than 0) and a non-200 status both end in onError
                // with the generic failure text.
                if (r.getType() != 0) {
                    mPaymentStatusListener.onError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    return 2;
                } else if (r.getStatusCode() != 200) {
                    mPaymentStatusListener.onError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    return 2;
                } else {
                    //carrier api response
                    CarrierBillingResponse carrierResponse = WebServiceRequest.parseJson(CarrierBillingResponse.class, (String) r.getBody());
                    if (carrierResponse == null) {
                        mPaymentStatusListener.onError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    } else {
                        // Maps the method id to a PaymentController tag; an id matching none of
                        // the three leaves PAY_METHOD null in the bundle.
                        String frag = null;
                        if (carrierResponse.getPaymentMethodId() == PaymentMethod.OoredooIMIMobile.getValue()) {
                            frag = PaymentController.OOREDOO_MYANMAR_METHOD;
                        } else if (carrierResponse.getPaymentMethodId() == PaymentMethod.Robi.getValue()) {
                            frag = PaymentController.ROBI_METHOD;
                        } else if (carrierResponse.getPaymentMethodId() == PaymentMethod.OoredooKuwait.getValue()) {
                            frag = PaymentController.OOREDOO_KUWAIT_METHOD;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("PAY_METHOD", frag);
                        bundle.putString("TXN_TS", carrierResponse.getTransactionTS());
                        bundle.putString("TXN_ID", null);
                        bundle.putString("ORDER_ID", carrierResponse.getOrderId());
                        bundle.putString("CONSENT_URL", carrierResponse.getConsentUrl());
                        // The double amount is turned into a string, so 49.0 becomes "49.0".
                        bundle.putString("AMOUNT", carrierResponse.getAmount() + "");
                        // For the Kuwait method the outcome is not known yet: the bundle is passed
                        // to the transaction status subscription, event 211 is posted carrying it,
                        // and no callback is called.
                        if (carrierResponse.getPaymentMethodId() == PaymentMethod.OoredooKuwait.getValue()) {
                            FirebaseStorylineController.getInstance().subscribeToTransactionStatus(bundle);
                            EventLogger.notifyEvent(8, 211, bundle);

                        } else {
                            EventLogger.notifyEvent(8, 207, null);
                            // The int status is compared with the SUCCESS enum's ordinal. Any
                            // other value counts as failure, and a blank error message is sent as
                            // an empty reason.
                            if (carrierResponse.getPaymentStatus() == PaymentController.PaymentStatus.SUCCESS.ordinal()) {
                                bundle.putBoolean("RESULT", true);

                                mPaymentStatusListener.onSuccess(bundle);
                            } else {
                                bundle.putBoolean("RESULT", false);
                                bundle.putString("PAYMENT_FAILURE_REASON", StringUtils.isNotBlank(carrierResponse.getErrorMessage()) ? carrierResponse.getErrorMessage() : "");
                                mPaymentStatusListener.onFailure("", bundle);
                            }
                        }
                    }
                }
                break;
            // carrier consent page request result
            case 9175: {
                WebServiceResult r2 = (WebServiceResult) arg;
                if (r2.getType() != 0) {
                    mPaymentStatusListener.onError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    return 2;
                } else if (r2.getStatusCode() != 200) {
                    mPaymentStatusListener.onError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    return 2;
                } else {
                    //carrier api response
                    CarrierBillingResponse carrierResponse = WebServiceRequest.parseJson(CarrierBillingResponse.class, (String) r2.getBody());
                    String frag = null;
                    if (carrierResponse.getPaymentMethodId() == PaymentMethod.OoredooKuwait.getValue()) {
                        frag = PaymentController.OOREDOO_KUWAIT_METHOD;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("PAY_METHOD", frag);
                    bundle.putString("TXN_TS", carrierResponse.getTransactionTS());
                    bundle.putString("TXN_ID", null);
                    bundle.putString("ORDER_ID", carrierResponse.getOrderId());
                    bundle.putString("CONSENT_URL", carrierResponse.getConsentUrl());
                    bundle.putString("AMOUNT", carrierResponse.getAmount() + "");
                    if (carrierResponse.getPaymentMethodId() == PaymentMethod.OoredooKuwait.getValue()) {
                        EventLogger.notifyEvent(8, 211, bundle);
                    }
                }
            }
            break;
            // header enrichment request result
            case 9176:
                WebServiceResult result = (WebServiceResult) arg;
                if (result.getType() != 0)
                    EventLogger.notifyEvent(8, 216, null);
                else if (result.getStatusCode() != 200)
                    EventLogger.notifyEvent(8, 216, null);
                else {
                    // The body is read through toString here, while the billing cases cast it to
                    // String.
                    CarrierHEResponse carrierHEResponse = JsonUtils.fromJson(result.getBody().toString(), CarrierHEResponse.class);
                    if (carrierHEResponse == null)
                        EventLogger.notifyEvent(8, 216, null);
                    else {
                        // Stored so that getUserCarrierSubscriptionType can read it later. Event
                        // 215 marks success, and 216 marks each failure branch above.
                        SettingsManager.getInstance().putInt("CARRIER_SUBSCRIPTION_TYPE", carrierHEResponse.getSubsType());
                        EventLogger.notifyEvent(8, 215, null);
                    }
                }
                break;
        }
        return 2;
    }

    /**
     * Sends a GET with a JSON content type to the URL held in settings; the reply arrives in
     * eventNotify as 9176.
     */
    public void getHEForKuwait() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.getWithOptions(SettingsManager.getInstance().getString("OOREDOO_KUWAIT_HE_URL", ""), null, headers, 9176, true, true);
    }

    /**
     * Returns -1 until a header enrichment reply has been stored.
     */
    public int getUserCarrierSubscriptionType() {
        return SettingsManager.getInstance().getInt("CARRIER_SUBSCRIPTION_TYPE", -1);
    }

    public void initListeners() {
        // Both channels are registered with the same value 1000; the event ids that eventNotify
        // handles arrive through them.
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }


    /**
     * Stores the callback before posting so the 9174 result finds it. The config is sent as JSON,
     * and event 206 is posted once the post call returns.
     */
    public void startTransaction(CarrierBillingConfig carrierBillingConfig, PaymentController.PaymentCallback callback) {
        mPaymentStatusListener = callback;
        String configJson = JsonUtils.toJson(carrierBillingConfig);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.postWithOptions(PaymentApi.POST_CARRIER_BILLING.getUrl(), configJson, headers,
                9174, true, true);
        EventLogger.notifyEvent(8, 206, null);

    }
    /**
     * Same as startTransaction, but it posts to the consent page endpoint and its reply is tagged
     * 9175.
     */
    public void startTransactionForConsent(CarrierBillingConfig carrierBillingConfig, PaymentController.PaymentCallback callback) {
        mPaymentStatusListener = callback;
        String configJson = JsonUtils.toJson(carrierBillingConfig);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.postWithOptions(PaymentApi.POST_CARRIER_CONSENT_PAGE.getUrl(), configJson, headers,
                9175, true, true);
        EventLogger.notifyEvent(8, 206, null);
    }
}

/*
 * Runs a Paytm payment in two steps: requestChecksum posts the order details to the backend
 * checksum endpoint, and eventNotify receives the reply, parses it into a PaytmPSConfig and hands
 * it to startTransaction, which opens the Paytm production checkout. The Context saved by
 * requestChecksum is the one startTransaction later passes to the SDK, so requestChecksum has to
 * run before a transaction starts. Failed web calls, unparsable replies and the SDK callbacks each
 * become a PaymentResult: result 0 for early failures, 1 for success and 2 for other finished
 * transactions.
 */
package com.dordavia.sling.payment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.model.payment.PaymentResult;
import com.dordavia.sling.model.payment.PaytmPSConfig;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Singleton that fetches a checksum from the backend and then runs the Paytm transaction. Every
 * outcome, success or failure, is posted as a PaymentResult through EventLogger.notifyEvent(18,
 * 257, ...).
 */
public class PaytmHelper implements EventListener {

    /**
     * Built eagerly when the class loads, so the constructor registers this instance for events
     * exactly once.
     */
    private static final PaytmHelper instance = new PaytmHelper();

    /**
     * Set on every requestChecksum call and read in startTransaction; with one shared instance, a
     * later request replaces the Context of an earlier one still waiting for its checksum.
     */
    private Context context;

    private PaytmHelper() {
        registerEvents();
    }

    public static PaytmHelper getInstance() {
        return instance;
    }

    private void registerEvents() {
        // Subscribes this instance to EventCenter channel 3, passing 1000; events on that channel
        // are then delivered to eventNotify.
        EventCenter.getInstance().getChannel(3).register(this, 1000);
    }

    public void requestChecksum(PaymentRecord paymentRecord, Context context) {
        // Kept for startTransaction, which runs later from eventNotify and takes no Context
        // argument of its own.
        this.context = context;

        // Request keys are filled from the record's getters, with getSku sent as CUST_ID and
        // getPurchaseTime as TXN_AMOUNT; the raw HashMap lets values of any type go into the JSON.
        HashMap params = new HashMap<>();
        params.put("ORDER_ID", paymentRecord.getOrderId());
        params.put("CUST_ID", paymentRecord.getSku());
        params.put("TXN_AMOUNT", paymentRecord.getPurchaseTime());

        // MOBILE_NO and EMAIL are left out entirely, rather than sent empty, when the payment code
        // or purchase token is blank.
        if (StringUtils.isNotBlank(paymentRecord.getPaymentCode())) {
            params.put("MOBILE_NO", paymentRecord.getPaymentCode());
        }

        if (StringUtils.isNotBlank(paymentRecord.getPurchaseToken())) {
            params.put("EMAIL", paymentRecord.getPurchaseToken());
        }

        String jsonParams = JsonUtils.toJson(params);

        // The response arrives through eventNotify with event id 9188
        WebServiceHelper.post(LambdaApi.GET_PAYMENT_PAYTM_CHECKSUM.getUrl(), jsonParams, null, 9188, true);
    }

    public void startTransaction(PaytmPSConfig paytmPSConfig) {

        // Every order value, including CHECKSUMHASH, is taken unchanged from the config the
        // backend returned.
        PaytmPGService Service = PaytmPGService.getProductionService();

        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("MID", paytmPSConfig.getMid());
        paramMap.put("CHANNEL_ID", paytmPSConfig.getChannelId());
        paramMap.put("INDUSTRY_TYPE_ID", paytmPSConfig.getIndustryTypeId());
        paramMap.put("WEBSITE", paytmPSConfig.getWebsite());
        paramMap.put("ORDER_ID", paytmPSConfig.getOrderId());
        paramMap.put("CUST_ID", paytmPSConfig.getCustId());
        // Optional fields are added only when non-blank, matching the way requestChecksum builds
        // its request.
        if (StringUtils.isNotBlank(paytmPSConfig.getMobileNo())) {
            paramMap.put("MOBILE_NO", paytmPSConfig.getMobileNo());
        }
        if (StringUtils.isNotBlank(paytmPSConfig.getEmail())) {
            paramMap.put("EMAIL", paytmPSConfig.getEmail());
        }
        paramMap.put("TXN_AMOUNT", paytmPSConfig.getTxnAmount());
        paramMap.put("CALLBACK_URL", paytmPSConfig.getCallbackUrl());
        paramMap.put("CHECKSUMHASH", paytmPSConfig.getChecksumHash());

        PaytmOrder paytmOrder = new PaytmOrder(paramMap);

        // The service is initialised with the order before the transaction is started on the saved
        // Context.
        Service.initialize(paytmOrder, null);
        // Each callback below logs and posts a failure result with result 0, except
        // onTransactionResponse, which maps the response bundle into a full result. The message
        // comes either from the app's string resources or from the callback's own argument.
        Service.startPaymentTransaction(context, true, true, new PaytmPaymentTransactionCallback() {

            @Override
            public void onBackPressedCancelTransaction() {
                Logger.log(Log.INFO, "PaytmHelper", "error: onBackPressedCancelTransaction : ");
                EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm,
                        UtterApp.appContext.getResources().getString(R.string.err_paytm_back_or_cancel)));
            }

            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
                Logger.log(Log.INFO, "PaytmHelper", "error: someUIErrorOccurred : " + inErrorMessage);
                EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm, inErrorMessage));
            }

            @Override
            public void networkNotAvailable() {
                Logger.log(Log.INFO, "PaytmHelper", "error: networkNotAvailable ");
                EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm,
                        UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach)));
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                Logger.log(Log.INFO, "PaytmHelper", "error: onErrorLoadingWebPage : iniErrorCode(" + iniErrorCode + ") :"
                        + inErrorMessage + "| inFailingUrl : " + inFailingUrl);
                EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm, inErrorMessage));
            }

            // The response code and bundle are ignored here. This reports the same back/cancel
            // message as onBackPressedCancelTransaction.
            @Override
            public void onTransactionCancel(String inResponseCode, Bundle inResponse) {
                Logger.log(Log.INFO, "PaytmHelper", "error: onTransactionCancel : ");
                EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm,
                        UtterApp.appContext.getResources().getString(R.string.err_paytm_back_or_cancel)));
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
                Logger.log(Log.INFO, "PaytmHelper", "error: clientAuthenticationFailed : " + inErrorMessage);
                EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm, inErrorMessage));
            }

            @Override
            public void onTransactionResponse(Bundle inResponse) {
                Logger.log(Log.INFO, "PaytmHelper", "onTransactionResponse :" + inResponse);
                // The result is filled straight from the response bundle's keys, so a key the
                // bundle lacks leaves that field null or unset.
                PaymentResult paymentResult = new PaymentResult();
                paymentResult.setOrderId(inResponse.getString("ORDERID"));
                try {
                    // TXNDATE is parsed with the pattern yyyy-MM-dd HH:mm:ss.S into epoch
                    // milliseconds in the device's default time zone. If the date is missing or
                    // malformed, the exception is only logged, txnTs stays unset, and the rest of
                    // the result is still posted.
                    String txnDate = inResponse.getString("TXNDATE");
                    paymentResult.setTxnTs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(txnDate).getTime());
                } catch (Exception e) {
                    Logger.log(Log.DEBUG, "PaytmHelper", "error in getting txn_ts");
                }
                paymentResult.setTxnId(inResponse.getString("TXNID"));
                paymentResult.setPaymentMethod(PaymentMethod.Paytm);
                paymentResult.setAmount(Double.valueOf(inResponse.getString("TXNAMOUNT")));

                String respCode = inResponse.getString("RESPCODE");

                // A blank RESPCODE leaves the status code at its default; otherwise the code is
                // parsed as an integer, so "141" becomes 141.
                if (StringUtils.isNotBlank(respCode))
                    paymentResult.setStatusCode(Integer.parseInt(respCode));

                // The empty-string default keeps the error message non-null for the equals check
                // after the switch.
                String respMsg = inResponse.getString("RESPMSG", "");
                // Only TXN_SUCCESS gives result 1 and keeps the response checksum. PENDING,
                // TXN_FAILURE and any other status all give result 2, with RESPMSG as the error
                // message.
                switch (inResponse.getString("STATUS")) {
                    case "TXN_SUCCESS":
                        paymentResult.setResult(1);
                        paymentResult.setChecksumHash(inResponse.getString("CHECKSUMHASH"));
                        break;
                    case "PENDING":
                        paymentResult.setResult(2);
                        paymentResult.setErrorMsg(respMsg);
                        break;
                    case "TXN_FAILURE":
                        paymentResult.setResult(2);
                        paymentResult.setErrorMsg(respMsg);
                        break;
                    default:
                        paymentResult.setResult(2);
                        paymentResult.setErrorMsg(respMsg);
                        break;
                }
                // A result-2 response with code 141 and exactly this message is reported as the
                // back/cancel failure (result 0) instead. For example, STATUS TXN_FAILURE with
                // RESPCODE 141 and that RESPMSG posts the same result as pressing back. Every
                // other response is posted as built.
                if (paymentResult.getResult() == 2 &&
                        paymentResult.getStatusCode() == 141 &&
                        paymentResult.getErrorMsg().equals("User has not completed transaction.")) {
                    Logger.log(Log.INFO, "PaytmHelper", "error: onBackPressedCancelTransaction : ");
                    EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm,
                            UtterApp.appContext.getResources().getString(R.string.err_paytm_back_or_cancel)));
                }else {
                    EventLogger.notifyEvent(18, 257, paymentResult);
                }
            }

        });
    }

    @Override
    public int eventNotify(int i, Object data) {
        // Handles only the 9188 checksum reply and returns 2 for it; any other event id returns 3.
        switch (i) {
            case 9188:
                WebServiceResult webServiceResult = (WebServiceResult) data;
                // A non-zero result type and an HTTP status other than 200 both report the
                // unable-to-reach message with result 0, and no transaction starts.
                if (webServiceResult.getType() != 0) {
                    EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm,
                            UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach)));
                } else {
                    if (webServiceResult.getStatusCode() != 200) {
                        EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm,
                                UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach)));
                    } else {
                        // The body is read as JSON into a PaytmPSConfig; a null parse result is
                        // reported the same way as a failed call.
                        PaytmPSConfig paytmPSConfig = JsonUtils.fromJson(webServiceResult.getBody().toString(), PaytmPSConfig.class);
                        if (paytmPSConfig != null) {
                            startTransaction(paytmPSConfig);
                        } else {
                            EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.Paytm,
                                    UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach)));
                        }
                    }
                }

                return 2;
        }

        return 3;
    }
}

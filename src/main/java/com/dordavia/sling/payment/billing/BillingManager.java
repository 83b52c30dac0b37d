package com.dordavia.sling.payment.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dordavia.sling.payment.GiapHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintain connection to
 * it through BillingClient and cache temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    private final BillingListener listener;
    private BillingClient billingClient;

    /**
     * Written from connection callbacks and read by runWhenReady. It turns false on disconnect, so
     * the next request reconnects first.
     */
    private boolean isReady;
    /**
     * Holds the last setup response code, whether or not setup succeeded.
     */
    private int setupResponseCode;
    /**
     * Created lazily on the first consumePurchase call.
     */
    private Set<String> consumedTokens;

    public BillingManager(Context context, BillingListener listener) {
        Logger.log(Log.DEBUG, "BillingManager", "Creating Billing client.");

        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();
        Logger.log(Log.DEBUG, "BillingManager", "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startSetup(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                listener.onBillingReady();

                Logger.log(Log.DEBUG, "BillingManager", "Setup successful");
            }
        });
    }

    /**
     * A task passed here while disconnected runs only after a successful reconnection. If setup
     * fails, the task is dropped without any callback.
     */
    private void runWhenReady(Runnable executeWhenFinished) {
        if (isReady) {
            // Execute the function immediately
            executeWhenFinished.run();
        } else {
            // Start the setup process
            startSetup(executeWhenFinished);
        }

    }

    private void handlePurchaseQuery(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, quit.
        if (billingClient == null || result.getResponseCode() != 0) {
            Logger.log(Log.ERROR, "BillingManager",
                    "Billing client was null or result code (" + result.getResponseCode()
                            + ") was bad - quitting");
            return;
        }

        Logger.log(Log.DEBUG, "BillingManager", "Query inventory was successful.");

        // Pass the queried purchases on as a purchase update
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,  List<Purchase> purchases) {
        // This switch only logs. The listener below is called for every code, including
        // cancellation (1) and errors.
        switch (billingResult.getResponseCode()) {
            case 0:
                Logger.log(Log.INFO, "BillingManager", "onPurchasesUpdated() success");
                break;
            case 1:
                Logger.log(Log.INFO, "BillingManager",
                        "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                break;
            default:
                Logger.log(Log.ERROR, "BillingManager",
                        "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }

        listener.onPurchasesUpdated2(billingResult.getResponseCode(), purchases);
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void launchPurchaseFlow(Activity activity, String sku,
                                        String oldSku) {
        // Passes null oldSkus, so the log below reports no replacement.
        launchUpgradeFlow(activity, sku, null, oldSku);
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void launchUpgradeFlow(final Activity activity, final String sku,
                                  final ArrayList<String> oldSkus ,
                                  final String oldSku) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                Logger.log(Log.DEBUG, "BillingManager",
                        "Launching in-app purchase flow. Replace old SKU? "
                                + (oldSkus != null));

                // SKU details must already be cached by GiapHelper. If none is found, no flow is
                // launched and no callback fires.
                SkuDetails skuDetails = GiapHelper.getInstance().findSkuDetails(sku);
                if(skuDetails != null) {
                    BillingFlowParams.Builder builder2 = BillingFlowParams.newBuilder();
                    builder2.setSkuDetails(skuDetails);
                    BillingFlowParams  flowParams = builder2.build();

                    billingClient.launchBillingFlow(activity,flowParams);
                }
            }
        };

        runWhenReady(purchaseFlowRequest);
    }

    /**
     * Ask the Play Store which SKUs of the current list of SKUs (provided by the client)
     * are published (i.e. purchasable) or not
     */
    public void querySkuDetails(final String skuType,
                                final List<String> skuList) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder c = SkuDetailsParams.newBuilder();
                c.setSkusList(skuList);
                c.setType(skuType);
                // The response code is forwarded as a raw int, failures included.
                billingClient.querySkuDetailsAsync(c.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(billingResult.getResponseCode(), skuDetailsList);
                    }
                });
            }

        };

        runWhenReady(queryRequest);
    }

    /**
     * Return the current status of the app's consumption mechanism.
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * Retrieve all the in-app purchases made from this app
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // queryPurchases runs synchronously inside the task. The time around it is only
                // logged.
                Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

                Logger.log(Log.INFO, "BillingManager",
                        "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                                + "ms");

                handlePurchaseQuery(result);
            }
        };

        runWhenReady(queryToExecute);
    }

    /**
     * Consume the purchase with the given token, once per token
     */
    public void consumePurchase(final String token) {
        // The token is recorded before the request is queued, so a repeat call with the same token
        // is skipped even if the first consume failed or never ran.
        if (consumedTokens == null) {
            consumedTokens = new HashSet<String>();
        } else if (consumedTokens.contains(token)) {
            Logger.log(Log.INFO, "BillingManager",
                    "Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumedTokens.add(token);

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                listener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
            }
        };

        final ConsumeParams.Builder c = ConsumeParams.newBuilder();
        c.setPurchaseToken(token);
        final ConsumeParams params = c.build();

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                billingClient.consumeAsync(params, consumeListener);
            }
        };

        runWhenReady(consumeRequest);
    }

    /**
     * Connects the billing client and runs the given task once setup succeeds
     */
    public void startSetup(final Runnable executeOnSuccess) {
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.log(Log.DEBUG, "BillingManager",
                        "Setup finished. Response code: " + billingResult.getResponseCode());

                // executeOnSuccess runs only on code 0. Other codes leave isReady unchanged.
                if (billingResult.getResponseCode() == 0) {
                    isReady = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }

                setupResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                isReady = false;
            }
        });
    }



    /**
     * Disconnect the billing client
     */
    public void destroy() {
        Logger.log(Log.DEBUG, "BillingManager", "Destroying the manager.");

        // Only a connected client is ended and cleared. Otherwise the reference is kept.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Listener for Billing-related events
     */
    public interface BillingListener {
        void onConsumeFinished(String token, int result);

        void onBillingReady();

        void onSkuDetailsResponse(int result, List<SkuDetails> skuDetailsList);

        void onPurchasesUpdated2(int responseCode, List<Purchase> purchases);
    }
}

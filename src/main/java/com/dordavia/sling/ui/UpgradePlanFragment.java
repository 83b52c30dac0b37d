/*
 * Shows the plan upgrade and payment screen. The fragment arguments supply a plan id, a product id
 * and a multiplan flag, and these build an UpgradePlanViewModel. Its view type selects one of four
 * layouts: top-up, single plan, multi plan or product. The screen then lists payment options, or
 * fetches a payment config first when there are none. Events on channels 8 and 18 drive the
 * loading dialogs, refresh the options when a config arrives, and move on to the summary or
 * consent screens. onClick routes each tapped view id into a payment flow. Listeners live from
 * onCreateView to onDestroyView, and image auto-scroll runs between onStart and onStop.
 */
package com.dordavia.sling.ui;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.UpgradeScreenViewPagerItem;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.payment.CarrierBillingConfig;
import com.dordavia.sling.model.payment.CarrierBillingHelper;
import com.dordavia.sling.model.payment.CarrierSubscriptionType;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.payment.PurchaseRequest;
import com.dordavia.sling.model.payment.PurchaseRequestBuilder;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.model.viewmodel.payment.UpgradePlanViewModel;
import com.dordavia.sling.payment.PaymentRecord;
import com.dordavia.sling.payment.RazorPayHelper;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.ui.utils.CallbackCountDownTimer;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.ui.utils.views.BulletTextView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.ui.utils.views.WrapContentViewPager;
import com.dordavia.sling.util.HtmlTagHandler;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

/**
 * Acts as the click listener for its own views, the payment adapter and its dialogs, so one
 * onClick switch handles option rows, dialog buttons and the help icon.
 */
public class UpgradePlanFragment extends BaseFragment implements View.OnClickListener, EventListener, CallbackCountDownTimer.Listener {

    boolean isMultiPlan;
    /**
     * Created in onCreate only when arguments are present; every view method after that reads it
     * without a null check.
     */
    UpgradePlanViewModel viewModel;
    LinearLayout paytmContainer;
    LinearLayout multiPlanLayout;
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBar;
    Toolbar toolbar;
    TextView titleText;
    ImageView helpIcon;
    RelativeLayout topUpLayout;
    RelativeLayout singlePlanLayout;
    LinearLayout productSubscriptionLayout;
    private LoadingProgressDialog loadingDialog;
    LinearLayout summaryContainer;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the auto-scroll runnable runs there.
     */
    Handler handler = new Handler();
    /**
     * Shared by the page-change listener, which records manual swipes, and the auto-scroll
     * runnable, which advances from it, so auto-scroll continues from wherever the user left off.
     */
    int currentImagePosition = 0;
    /**
     * Number of pager pages, set in setupSinglePlan; it bounds the auto-scroll wrap-around.
     */
    int imageCount = 0;
    View rootView;
    /**
     * Progress dialog for a payment config fetch. It is recreated on each fetch and dismissed by
     * events 279 and 280.
     */
    private LoadingProgressDialog pendingDialog;
    private WrapContentViewPager imagesPager;
    /**
     * Assigned only in setupSinglePlan, so the start and stop helpers do nothing for the other
     * layouts.
     */
    private Runnable autoScrollRunnable;
    private TextView offerText;
    private Plan plan;
    private CallbackCountDownTimer flashSaleTimer;
    private RecyclerView paymentItemsRecycler;
    private PaymentMethodAdapter paymentAdapter;
    private String planId;
    /**
     * Read with Bundle.getInt, so it is 0 when the argument is absent.
     */
    private int productId;
    /**
     * Built lazily once with dialog id 405 and reused on every later config failure.
     */
    private MessageDialog retryDialog;
    /**
     * Holds the carrier confirmation dialog shown by cases 5 to 7, so startPurchase can dismiss it
     * once the user confirms.
     */
    ConfirmationDialog confirmDialog;

    /**
     * Cancels any running timer before creating a new one, so only one countdown ever calls back
     * onTick and onFinish; ticks come every 1000 ms until timeLeft runs out.
     */
    private void startFlashSaleTimer(long timeLeft) {
        cancelFlashSaleTimer();
        flashSaleTimer = new CallbackCountDownTimer(timeLeft, 1000L, this);
        flashSaleTimer.start();
    }

    /**
     * The first run comes 3 s after onStart; the runnable then reposts itself every 3 s until
     * stopImageAutoScroll removes it.
     */
    private void startImageAutoScroll() {
        if (null != autoScrollRunnable) {
            handler.postDelayed(autoScrollRunnable, 3 * 1000);
        }
    }

    private void stopImageAutoScroll() {
        if (null != autoScrollRunnable) {
            handler.removeCallbacks(autoScrollRunnable);
        }
    }

    private void cancelFlashSaleTimer() {
        if (null != flashSaleTimer) {
            flashSaleTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // planId must be a decimal integer string, because it is passed through
            // Integer.parseInt on the next lines and is also used as text in orders and analytics.
            planId = bundle.getString("EXTRA_PLAN_ID");
            productId = bundle.getInt("EXTRA_PRODUCT_ID");
            isMultiPlan = bundle.getBoolean("EXTRA_IS_MULTIPLAN", false);
            // The view model decides the view type, title, amounts and payment items used by every
            // later method, so it must exist before onCreateView.
            viewModel = new UpgradePlanViewModel(getActivity(), Integer.parseInt(planId), isMultiPlan);
            plan = viewModel.getPlan();
        }
    }

    private void showAmountSection() {
        // Used only for non-catalogue plans: view type 4 binds the product header and every other
        // type binds the top-up amounts.
        if (viewModel.getViewType() == 4) {
            bindProductAmounts();
        } else {
            bindTopUpAmounts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_upgrade_plan, container, false);
        collapsingToolbar = rootView.findViewById(R.id.cpCollapsingToolbar);
        // Only the single-plan layout (view type 2) has a collapsing header, so collapsing is
        // disabled for the other types.
        collapsingToolbar.setEnabled(viewModel.getViewType() == 2);
        appBar = rootView.findViewById(R.id.cpAppBar);
        toolbar = rootView.findViewById(R.id.tbBar);
        toolbar.setNavigationIcon(R.drawable.chat_ab_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        titleText = toolbar.findViewById(R.id.tvTitle);
        helpIcon = toolbar.findViewById(R.id.ivHelp);
        titleText.setText(viewModel.getTitle());
        helpIcon.setOnClickListener(this);
        UiUtils.setViewVisible(helpIcon, viewModel.showFaqMenuItem());
        paymentItemsRecycler = rootView.findViewById(R.id.rvPaymentItems);
        // The payment list sits inside the nested scroll view, so its own nested scrolling is
        // turned off and the parent scrolls the whole page as one.
        ViewCompat.setNestedScrollingEnabled(paymentItemsRecycler, false);
        ViewCompat.setNestedScrollingEnabled(rootView.findViewById(R.id.nsvParent), true);

        topUpLayout = rootView.findViewById(R.id.layoutTopup);
        productSubscriptionLayout = rootView.findViewById(R.id.layoutProductSubscription);
        singlePlanLayout = rootView.findViewById(R.id.layoutCatalogueSubscriptionSinglePlan);
        multiPlanLayout = rootView.findViewById(R.id.layoutCatalogueSubscriptionMultiPlan);
        // Needs all four layout fields found above; exactly one layout becomes visible for types 1
        // to 4.
        updatePlanSectionVisibility();

        // Runs before loadingDialog is created, so nothing in the plan binding may show that
        // dialog.
        loadPlanView();
        // Shared by events 206, 207, 225, 226, 229, 230, 211 and 231 and by the 404 dialog
        // confirmation.
        loadingDialog = UiUtils.createProgressDialog(getContext(), getString(R.string.msg_please_wait));
        // Listeners are registered before setupPaymentOptions, since the config it may fetch can
        // answer (event 279) before it returns.
        registerEventListeners();
        setupPaymentOptions();
        return rootView;
    }

    private void bindProductAmounts() {
        final android.widget.TextView amountView = (android.widget.TextView) rootView.findViewById(R.id.tvAmount);
        final android.widget.TextView actualAmountView = (android.widget.TextView) rootView.findViewById(R.id.tvActualAmount);
        final android.widget.TextView productName = (android.widget.TextView) rootView.findViewById(R.id.tvProductName);
        final ImageView productIcon = (ImageView) rootView.findViewById(R.id.ivProductIcon);
        // Setting a null StateListAnimator removes the app bar's elevation animation, and with it
        // the shadow under the product header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBar.setStateListAnimator(null);
        }
        final Product product = CatalogueController.getInstance().getProduct(productId);
        if (product != null) {
            int imageWidth = (int) getResources().getDimension(R.dimen.product_icon);

            productName.setText(product.getProductName());

            String imageUrl = null;
            // A null URL sends Glide to the placeholder drawable, because no fallback or error
            // image is set.
            if (!StringUtils.isEmpty(product.getImageURL()) && product.getImageURL().trim().length() > 0) {
                imageUrl = product.getImageURL();
            }

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(imageWidth, imageWidth)
                    .placeholder(R.drawable.product_image_placeholder);

            Glide.with(getActivity())
                    .load(imageUrl)
                    .apply(options)
                    .into(productIcon);
        }
        amountView.setText(viewModel.getAmountPayable());
        actualAmountView.setText(viewModel.getActualAmount());
        // When a separate actual amount exists, its full text is highlighted in white from index 0
        // to its length; otherwise the view is hidden and only the payable amount shows.
        if (!StringUtils.isEmpty(viewModel.getActualAmount())) {
            WordHandler wordHandler = new WordHandler(getActivity());
            SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0, actualAmountView.getText().length());
            ArrayList<SelectedTextIndices> indices = new ArrayList<>();
            indices.add(selectedTextIndices);
            wordHandler.highlightWords(actualAmountView, indices, R.color.white);
        } else {
            actualAmountView.setVisibility(View.GONE);
        }
    }

    private void addQuickPayOptions(ArrayList<PaymentItem> quickPaymentItems) {
        // Only payment method id 1 has a quick-pay row; other quick-pay items are skipped
        // silently.
        for (PaymentItem paymentItem : quickPaymentItems) {
            switch (paymentItem.getPaymentMethodId()) {
                // 1 is the Paytm payment method
                case 1:
                    setupPaytmOption(paymentItem);
                    break;
            }
        }
    }

    private void bindTopUpAmounts() {
        // Hides the shadow view in the host activity; restoreParentUi shows it again when this
        // view is destroyed.
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);
        final android.widget.TextView sessionsView = (android.widget.TextView) rootView.findViewById(R.id.tvNoOfLiveSessions);
        // Shows "-" when the plan has no description.
        sessionsView.setText(plan.getPlanDescription() != null ? plan.getPlanDescription() : "-");
        final android.widget.TextView amountView = (android.widget.TextView) rootView.findViewById(R.id.tvTopUpAmount);
        final android.widget.TextView actualAmountView = (android.widget.TextView) rootView.findViewById(R.id.tvTopUpActualAmount);
        amountView.setText(viewModel.getAmountPayable());
        actualAmountView.setText(viewModel.getActualAmount());
        if (!StringUtils.isEmpty(viewModel.getActualAmount())) {
            WordHandler wordHandler = new WordHandler(getActivity());
            SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0, actualAmountView.getText().length());
            ArrayList<SelectedTextIndices> indices = new ArrayList<>();
            indices.add(selectedTextIndices);
            wordHandler.highlightWords(actualAmountView, indices, R.color.black);
        } else {
            // With no actual amount there is no highlighted pair, so the payable amount is set to
            // black instead.
            amountView.setTextColor(getResources().getColor(R.color.black));
            actualAmountView.setVisibility(View.GONE);
        }
    }

    private void registerEventListeners() {
        // Both channels are unregistered in onDestroyView; events from either channel arrive at
        // eventNotify.
        EventCenter.getInstance().getChannel(8).register(this, 1000);
        EventCenter.getInstance().getChannel(18).register(this, 1000);
    }

    /**
     * Runs once from onCreateView and again after event 279, rebuilding the adapter each time from
     * the view model's current items.
     */
    private void setupPaymentOptions() {
        UiUtils.setViewVisible(rootView.findViewById(R.id.llPaymentOptionsContainer),
                viewModel.hasNormalPaymentOptions());

        // With no options at all, it only fetches the config and leaves the list empty. The 279
        // handler refreshes the items and calls back here; the 280 handler offers a retry.
        if (viewModel.hasNoPaymentOptions()) {
            fetchPaymentConfig();
        } else {
            UiUtils.setViewVisible(rootView.findViewById(R.id.rlPaymentSecurityContainer),
                    viewModel.showSecurityBanner());
            if (viewModel.hasQuickPaymentOptions()) {
                ArrayList<PaymentItem> quickPaymentItems = viewModel.getQuickPayPaymentItems();
                addQuickPayOptions(quickPaymentItems);
            }
            paymentAdapter = new PaymentMethodAdapter(getActivity(), viewModel.getPaymentItems(),
                    plan != null ? plan.getOffer() : "", this);
            paymentItemsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            paymentItemsRecycler.setAdapter(paymentAdapter);
        }
    }

    /**
     * Logs a payment-attempt storyline event, then builds a record for the current user. The
     * promotional amount wins when it parses to non-zero, and the amount is scaled by 100. For
     * example, a promotional "199" gives 199.0 × 100 and tocAmount "19900.0"; an empty or "0"
     * promotional amount with amount "49.5" gives "4950.0".
     */
    private PaymentRecord buildPaymentRequest(int selectedRadioButtonId, String paymentMethod) {
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put(FirebaseStorylineController.methodKey, paymentMethod);
        FirebaseStorylineController.getInstance().logStorylineEvent(
                FirebaseStorylineController.paymentAttemptEvent,
                eventParams);
        UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
        final String email = user.getUserEmail();
        final String mobile = user.getContactNo();

        double promotionalAmount = !StringUtils.isEmpty(viewModel.getPromotionalAmount()) ?
                Double.parseDouble(viewModel.getPromotionalAmount()) : 0;
        String planAmount = (promotionalAmount == 0) ? viewModel.getAmount()
                : viewModel.getPromotionalAmount();
        // Float arithmetic plus String.valueOf means the result always carries a decimal part,
        // such as "4950.0", never a bare integer.
        String tocAmount = String.valueOf(Float.valueOf(planAmount) * 100.0F);

        return new PaymentRecord(PaymentController.buildOrderId(planId),
                user.getId(), tocAmount, email, mobile, planId, selectedRadioButtonId);
    }

    /**
     * Undoes onResume and the bind methods: shows the host's action bar and its shadow view again.
     * The host activity must be a ScrMyPlan.
     */
    private void restoreParentUi() {
        ((ScrMyPlan) getActivity()).getSupportActionBar().show();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Listeners come off first, so events arriving during teardown no longer reach views that
        // are being destroyed.
        unregisterEventListeners();
        setMenuVisibility(false);
        restoreParentUi();
        // Stops the flash-sale countdown so onTick and onFinish do not fire after the view is
        // gone.
        cancelFlashSaleTimer();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the screen tracking that onResume started under the same "FrgUpgradePlan" name.
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgUpgradePlan");
    }

    /**
     * Called when the flash-sale countdown reaches zero: it marks the expiry as pending and hides
     * the offer text. setupSinglePlan checks that flag and will not restart the timer later.
     */
    @Override
    public void onFinish() {
        Logger.log(Log.DEBUG, "FrgUpgradePlan", "Plan screen onFinish true");
        SubscriptionController.getInstance().setPendingExpiry(true);
        UiUtils.setViewVisible(offerText, false);
    }

    private void loadPlanView() {
        // Without a plan, no layout content is bound; only the visibility set by
        // updatePlanSectionVisibility applies.
        if (plan == null) return;
        if (viewModel.isCatalogueSubscription()) {
            setupPlanView();
        } else {
            showAmountSection();
        }
    }

    @Override
    public void onResume() {
        // Hides the host action bar while this screen is resumed; restoreParentUi shows it again
        // in onDestroyView.
        super.onResume();
        ((ScrMyPlan) getActivity()).getSupportActionBar().hide();
        AnalyticsEvent.Builder screenEvent = new AnalyticsEvent.Builder();
        screenEvent.setScreenName(getString(R.string.anl_scr_payment_options));
        AnalyticsHelper.getInstance().trackScreen(
                getActivity(),
                "FrgUpgradePlan",
                screenEvent.build());
    }

    /**
     * Show dialog
     */
    private void showCarrierBlockedDialog(final String dialogContent) {
        // Posted to the UI thread so the dialog can be shown from any caller. Dialog id 0 and a
        // null listener mean its button only closes it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ConfirmationDialog(getActivity(), 0, dialogContent,
                        getString(R.string.dlg_btn_ok), true, null).show();
            }
        });
    }

    private void showPurchaseFailedDialog() {
        // Dialog id 404 routes its positive button through onClick to handleDialogConfirm, which
        // shows loading and asks SubscriptionController to refresh plans.
        MessageDialog.Builder builder = new MessageDialog.Builder(getContext(), 404);
        builder.setMessage(getString(R.string.msg_post_payment_plan_subscription_failed));
        builder.setPositiveText(getString(R.string.lbl_restore_purchases));
        builder.setClickListener(this);
        MessageDialog dialog = builder.build();
        showDialog(dialog);
    }

    private void showPaymentConfigError() {
        // Dismisses any copy already on screen before showing the shared instance again, so
        // repeated failures do not stack dialogs.
        dismissDialog(retryDialog);

        if (retryDialog == null) {
            MessageDialog.Builder builder = new MessageDialog.Builder(getActivity(), 405);
            builder.setMessage(getString(R.string.dlg_fetch_payment_config_failed));
            builder.setPositiveText(getString(R.string.dlg_btn_retry));
            builder.setNegativeText(getString(R.string.cancel));
            builder.setClickListener(this);
            builder.setCanceledOnTouchOutside(true);
            // The negative button does not close the dialog by itself; handleErrorDialogClick
            // dismisses it and leaves the screen.
            builder.setDismissOnNegative(false);
            retryDialog = builder.build();
        }

        showDialog(retryDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart, onCreateView has already run, so autoScrollRunnable exists if this is the
        // single-plan layout.
        startImageAutoScroll();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopImageAutoScroll();
    }

    private void setupPaytmOption(PaymentItem paymentItem) {
        paytmContainer = rootView.findViewById(R.id.llPaytmContainer);
        // The separator under the quick-pay row shows only for non-catalogue plans.
        UiUtils.setViewVisible(paytmContainer.findViewById(R.id.llPaytmSeparator),
                !viewModel.isCatalogueSubscription());
        paytmContainer.setVisibility(View.VISIBLE);
        paytmContainer.setOnClickListener(this);
        // Replacing the row's id with 1 makes its clicks land in onClick case 1.
        paytmContainer.setId(1);
    }

    @Override
    public int eventNotify(int eventCode, final Object data) {
        switch (eventCode) {
            case 109:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPurchaseFailedDialog();
                    }
                });
                break;
            // Only after an unsuccessful config fetch: the retry dialog appears only if the view
            // model still has no payment options.
            case 280:
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(pendingDialog);
                            if (viewModel != null && viewModel.hasNoPaymentOptions()) {
                                showPaymentConfigError();
                            }
                        }
                    });
                }
                break;
            // Refreshes the view model's items and rebuilds the option list, so the list filled
            // after a fetch is built the same way as on first load.
            case 279:
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(pendingDialog);
                            if (viewModel != null) {
                                viewModel.refreshPaymentItems();
                            }
                            setupPaymentOptions();
                        }
                    });
                }
                break;
            case 206:
                showDialog(loadingDialog);
                break;
            case 207:
                dismissDialog(loadingDialog);
                break;
            case 225:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(loadingDialog);
                    }
                });
                break;
            case 226:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.setMessage(getString(R.string.msg_processing_payment));
                        }
                    }
                });
                break;
            // Both codes replace this fragment with PaymentSummaryFragment; data must be a Bundle,
            // which becomes the summary's arguments.
            case 229:
            case 230:
                dismissDialog(loadingDialog);
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment paymentVerificationFragment = new PaymentSummaryFragment();
                            paymentVerificationFragment.setArguments((Bundle) data);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.flContainer, paymentVerificationFragment);
                            transaction.commit();
                        }
                    });
                }
                break;
            // Adds the consent fragment on top rather than replacing, and pushes it on the back
            // stack, so back returns to this screen; data must be a Bundle.
            case 211: {
                dismissDialog(loadingDialog);
                Fragment paymentConsentFragment = new PaymentConsentFragment();
                paymentConsentFragment.setArguments((Bundle) data);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.flContainer, paymentConsentFragment);
                transaction.addToBackStack("FrgPaymentConsent");
                transaction.commit();
                break;
            }

            // Waits 500 ms after dismissing loading before showing data as a toast; it re-checks
            // that the fragment is still added and data is non-null, because it may have been
            // detached in that gap.
            case 231:
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissDialog(loadingDialog);
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (getActivity() != null && isAdded() && data != null) {
                                                UiUtils.showToastWithDuration((String) data, Toast.LENGTH_SHORT);
                                            }
                                        }
                                    }, 500);
                        }

                    });
                }
                break;
        }
        return 2;
    }

    /**
     * Only the retry dialog (405) has a handled negative button: it closes the dialog, shows an
     * error toast and goes back.
     */
    private void handleErrorDialogClick(MessageDialog dialog) {
        switch (dialog.getDialogId()) {
            case 405:
                dismissDialog(dialog);
                UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * The dialog is dismissed before acting. For 404 it shows loading and refreshes plans; for 405
     * it fetches the config again.
     */
    private void handleDialogConfirm(MessageDialog dialog) {
        dismissDialog(dialog);
        switch (dialog.getDialogId()) {
            case 404:
                showDialog(loadingDialog);
                SubscriptionController.getInstance().refreshPlans();
                break;
            case 405:
                fetchPaymentConfig();
                break;
        }
    }

    /**
     * Any earlier pending dialog is dismissed and replaced, so at most one fetch progress dialog
     * is shown; the result comes back as event 279 or 280.
     */
    private void fetchPaymentConfig() {
        dismissDialog(pendingDialog);
        pendingDialog = UiUtils.createProgressDialog(getActivity(), getString(R.string.msg_please_wait));
        showDialog(pendingDialog);
        PaymentController.getInstance().fetchPaymentConfig(UserSessionManager.getInstance().getUserName());
    }

    @Override
    public void onClick(View view) {
        // The connectivity check comes before the switch, so with no network every click is
        // refused, including dialog buttons and the help icon.
        if (!NetworkUtils.isConnected()) {
            UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            return;
        }
        switch (view.getId()) {
            case R.id.btnPositive:
                // The tag must hold an Integer payment method id. Only ids that PaymentController
                // treats as carrier billing go on to startPurchase; other ids do nothing.
                int paymentId = (Integer) view.getTag();
                if (PaymentController.getInstance().isCarrierBillingMethod(paymentId)) {
                    startPurchase(paymentId);
                }
                break;
            case R.id.btnPositiveDlgBtnText:
                handleDialogConfirm((MessageDialog) view.getTag());
                break;
            case R.id.btnNegativeDlgBtnText:
                handleErrorDialogClick((MessageDialog) view.getTag());
                break;
            case R.id.ivHelp:
                SupportReporter.getInstance().reportIssue(getContext(), "Payment Options");
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "BTN_CLICKED", getString(R.string.anl_payment_faq_btn_clicked)).build());
                break;

            // Id 1 is the quick-pay row set by setupPaytmOption. Its amount rule matches
            // buildPaymentRequest, but the chosen amount string is passed unscaled and without a
            // radio-button id.
            case 1: {
                AnalyticsEvent.Builder paytmEvent = new AnalyticsEvent.Builder("PaymentOptions", "ITEM_CLICKED",
                        String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_PAYTM"));
                paytmEvent.addCustomDimension(4, planId);
                paytmEvent.addCustomDimension(5, "PAYMENT_OPTION_PAYTM");
                AnalyticsHelper.getInstance().sendEvent(paytmEvent.build());
                HashMap<String, Object> paytmParams = new HashMap<>();
                paytmParams.put(FirebaseStorylineController.methodKey, PaymentController.PAYTM_METHOD);
                FirebaseStorylineController.getInstance().logStorylineEvent(
                        FirebaseStorylineController.paymentAttemptEvent,
                        paytmParams);
                UtterUser paytmUser = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
                final String paytmEmail = paytmUser.getUserEmail();
                final String paytmMobile = paytmUser.getContactNo();
                double paytmPromoAmount = !StringUtils.isEmpty(viewModel.getPromotionalAmount()) ?
                        Double.parseDouble(viewModel.getPromotionalAmount()) : 0;
                String paytmAmount = (paytmPromoAmount == 0) ? viewModel.getAmount()
                        : viewModel.getPromotionalAmount();
                final PaymentRecord paytmRequest = new PaymentRecord(PaymentController.buildOrderId(planId),
                        paytmUser.getId(), paytmAmount, paytmEmail, paytmMobile, planId);
                if (!PaymentController.getInstance().startPayment(PaymentController.PAYTM_METHOD, paytmRequest, getActivity())) {
                    UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 2: {
                AnalyticsEvent.Builder inAppEvent = new AnalyticsEvent.Builder("PaymentOptions", "ITEM_CLICKED",
                        String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_IN_APP"));
                inAppEvent.addCustomDimension(4, planId);
                inAppEvent.addCustomDimension(5, "PAYMENT_OPTION_IN_APP");
                AnalyticsHelper.getInstance().sendEvent(inAppEvent.build());
                HashMap<String, Object> inAppParams = new HashMap<>();
                inAppParams.put(FirebaseStorylineController.methodKey, PaymentController.GOOGLE_PLAY_METHOD);
                FirebaseStorylineController.getInstance().logStorylineEvent(
                        FirebaseStorylineController.paymentAttemptEvent,
                        inAppParams);
                // This record carries only the view model's SKU id and the plan id; no user or
                // amount fields are read here.
                final PaymentRecord inAppPaymentRequest = new PaymentRecord(viewModel.getSkuID(), planId);
                if (!PaymentController.getInstance().startPayment(PaymentController.GOOGLE_PLAY_METHOD, inAppPaymentRequest, getActivity())) {
                    UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 3: {
                AnalyticsEvent.Builder couponEvent = new AnalyticsEvent.Builder("PaymentOptions", "ITEM_CLICKED",
                        String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_COUPON_CODE"));
                couponEvent.addCustomDimension(4, planId);
                couponEvent.addCustomDimension(5, "PAYMENT_OPTION_COUPON_CODE");
                AnalyticsHelper.getInstance().sendEvent(couponEvent.build());
                HashMap<String, Object> couponParams = new HashMap<>();
                couponParams.put(FirebaseStorylineController.methodKey, PaymentController.COUPON_METHOD);
                FirebaseStorylineController.getInstance().logStorylineEvent(
                        FirebaseStorylineController.paymentAttemptEvent,
                        couponParams);
                Bundle args = new Bundle();
                // A blank plan id is sent as "-1". The coupon screen is pushed by the ScrMyPlan
                // host into the same container.
                args.putString(CouponCodeFragment.PLAN_ID_KEY, StringUtils.isNotBlank(planId) ? planId : "-1");
                Fragment couponCodeFragment = new CouponCodeFragment();
                couponCodeFragment.setArguments(args);
                ((ScrMyPlan) getActivity()).pushFragment(couponCodeFragment, R.id.flContainer);
                break;
            }

            case 4: {
                AnalyticsEvent.Builder fortumoEvent = new AnalyticsEvent.Builder("PaymentOptions", "ITEM_CLICKED",
                        String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_FORTUMO"));
                fortumoEvent.addCustomDimension(4, planId);
                fortumoEvent.addCustomDimension(5, "PAYMENT_OPTION_FORTUMO");
                AnalyticsHelper.getInstance().sendEvent(fortumoEvent.build());
                HashMap<String, Object> fortumoParams = new HashMap<>();
                fortumoParams.put(FirebaseStorylineController.methodKey, PaymentController.FORTUMO_METHOD);
                FirebaseStorylineController.getInstance().logStorylineEvent(
                        FirebaseStorylineController.paymentAttemptEvent,
                        fortumoParams);
                // Without the plan's method-specific config, no payment starts and only an error
                // toast shows.
                if (plan.getFortumoConfig() != null) {
                    final PaymentRecord paymentRequest = new PaymentRecord(plan.getFortumoConfig(), planId);
                    if (!PaymentController.getInstance().startPayment(PaymentController.FORTUMO_METHOD, paymentRequest, getActivity())) {
                        UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                    }
                } else {
                    UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 5: {
                AnalyticsEvent.Builder robiEvent = new AnalyticsEvent.Builder("PaymentOptions", "ITEM_CLICKED",
                        String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_ROBI"));
                robiEvent.addCustomDimension(4, planId);
                robiEvent.addCustomDimension(5, "PAYMENT_OPTION_ROBI");
                AnalyticsHelper.getInstance().sendEvent(robiEvent.build());
                HashMap<String, Object> carrierParams = new HashMap<>();
                carrierParams.put(FirebaseStorylineController.methodKey, PaymentController.ROBI_METHOD);
                FirebaseStorylineController.getInstance().logStorylineEvent(
                        FirebaseStorylineController.paymentAttemptEvent,
                        carrierParams);
                // Analytics and the storyline event are sent before this check, so an empty plan
                // id still logs an attempt but shows no dialog.
                if (StringUtils.isEmpty(planId)) {
                    return;
                }
                // A non-zero promotional price wins; for example, promotional 0 with plan amount
                // 150 gives 150. The confirmation dialog carries the method's PaymentMethod value
                // and this fragment as listener.
                final double planPrice = (plan.getPromotionalPlanAmount() != 0) ?
                        plan.getPromotionalPlanAmount() : plan.getPlanAmount();
                final String formattedPlanPrice = StringUtils.formatDoubleNoDecimal(planPrice);
                confirmDialog = new ConfirmationDialog(getActivity(), PaymentMethod.Robi.getValue(), String
                        .format(getString(R.string.dlg_payment_robi_confirm_carrier), formattedPlanPrice),
                        "Ok", "Cancel", true, this);
                showDialog(confirmDialog);
                break;
            }
            case 6: {
                AnalyticsEvent.Builder ooredooMyanmarEvent = new AnalyticsEvent.Builder("PaymentOptions", "ITEM_CLICKED",
                        String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_OOREDOO_MYANMAR"));
                ooredooMyanmarEvent.addCustomDimension(4, planId);
                ooredooMyanmarEvent.addCustomDimension(5, "PAYMENT_OPTION_OOREDOO_MYANMAR");
                AnalyticsHelper.getInstance().sendEvent(ooredooMyanmarEvent.build());
                HashMap<String, Object> ooredooMyanmarParams = new HashMap<>();
                ooredooMyanmarParams.put(FirebaseStorylineController.methodKey, PaymentController.OOREDOO_MYANMAR_METHOD);
                FirebaseStorylineController.getInstance().logStorylineEvent(
                        FirebaseStorylineController.paymentAttemptEvent,
                        ooredooMyanmarParams);
                if (StringUtils.isEmpty(planId)) {
                    return;
                }
                // The currency symbol is looked up from the stored USER_COUNTRY setting, using an
                // empty string when it is unset.
                String currencySymbol = LoginController.getInstance().getCurrencySymbol(
                        SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                final double ooredooMyanmarPlanPrice = (plan.getPromotionalPlanAmount() != 0) ?
                        plan.getPromotionalPlanAmount() : plan.getPlanAmount();
                final String ooredooMyanmarFormattedPlanPrice = StringUtils.formatDoubleNoDecimal(ooredooMyanmarPlanPrice);
                confirmDialog = new ConfirmationDialog(getActivity(), PaymentMethod.OoredooIMIMobile.getValue(), String
                        .format(getString(R.string.dlg_payment_confirm_carrier), currencySymbol, ooredooMyanmarFormattedPlanPrice),
                        "Ok", "Cancel", true, this);
                showDialog(confirmDialog);
                break;
            }
            case 7: {
                // A blocked carrier subscription returns before any analytics or storyline event,
                // showing only the blocked notice.
                if (CarrierBillingHelper.getInstance().getUserCarrierSubscriptionType() == CarrierSubscriptionType.BLOCK.getValue()) {
                    showCarrierBlockedDialog(getString(R.string.lbl_carrier_block));
                    return;
                }
                AnalyticsEvent.Builder ooredooKuwaitEvent = new AnalyticsEvent.Builder("PaymentOptions", "ITEM_CLICKED",
                        String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_OOREDOO_KUWAIT"));
                ooredooKuwaitEvent.addCustomDimension(4, planId);
                ooredooKuwaitEvent.addCustomDimension(5, "PAYMENT_OPTION_OOREDOO_KUWAIT");
                AnalyticsHelper.getInstance().sendEvent(ooredooKuwaitEvent.build());
                HashMap<String, Object> ooredooKuwaitParams = new HashMap<>();
                ooredooKuwaitParams.put(FirebaseStorylineController.methodKey, PaymentController.OOREDOO_KUWAIT_METHOD);
                FirebaseStorylineController.getInstance().logStorylineEvent(
                        FirebaseStorylineController.paymentAttemptEvent,
                        ooredooKuwaitParams);
                if (StringUtils.isEmpty(planId)) {
                    return;
                }
                String ooredooKuwaitCurrencySymbol = LoginController.getInstance().getCurrencySymbol(
                        SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                final double ooredooKuwaitPlanPrice = (plan.getPromotionalPlanAmount() != 0) ?
                        plan.getPromotionalPlanAmount() : plan.getPlanAmount();
                final String ooredooKuwaitFormattedPlanPrice = StringUtils.formatDoubleNoDecimal(ooredooKuwaitPlanPrice);
                confirmDialog = new ConfirmationDialog(getActivity(), PaymentMethod.OoredooKuwait.getValue(), String
                        .format(getString(R.string.dlg_payment_confirm_carrier), ooredooKuwaitCurrencySymbol, ooredooKuwaitFormattedPlanPrice),
                        "Ok", "Cancel", true, this);
                showDialog(confirmDialog);
                break;
            }
            case 8: {
                // Cases 8 to 11 differ only in the helper index passed both as the radio-button id
                // and for the method name: 8→0, 9→2, 10→1, 11→3.
                final PaymentRecord razorPayRecord = buildPaymentRequest(0, RazorPayHelper.getInstance().getPaymentMethodName(0));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, razorPayRecord, getActivity())) {
                    UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 9: {
                final PaymentRecord razorPayRecord = buildPaymentRequest(2, RazorPayHelper.getInstance().getPaymentMethodName(2));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, razorPayRecord, getActivity())) {
                    UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 10: {
                final PaymentRecord razorPayRecord = buildPaymentRequest(1, RazorPayHelper.getInstance().getPaymentMethodName(1));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, razorPayRecord, getActivity())) {
                    UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 11: {
                final PaymentRecord razorPayRecord = buildPaymentRequest(3, RazorPayHelper.getInstance().getPaymentMethodName(3));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, razorPayRecord, getActivity())) {
                    UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            }
        }
    }

    private void setupPlanView() {
        // View type 1 shows top-up amounts even for catalogue subscriptions. A flash-sale plan
        // always gets the single-plan view, even when the view model reports multiplan.
        if (viewModel.getViewType() == 1) {
            bindTopUpAmounts();
        } else if (!viewModel.isFlashSalePlan() && viewModel.isMultiplan()) {
            setupMultiPlan();
        } else {
            setupSinglePlan();
        }
    }

    private void setupMultiPlan() {
        // The description is set only when a current catalogue exists; a null plan shows "-".
        if (CatalogueController.getInstance().getCurrentCatalogue() != null) {
            android.widget.TextView description = (android.widget.TextView) multiPlanLayout.findViewById(R.id.tvPlanDescription);
            description.setText(plan != null ? Html.fromHtml(String.valueOf(plan.getPlanDescription()), null, new HtmlTagHandler()) : "-");
        }

        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);

        summaryContainer = (LinearLayout)rootView.findViewById(R.id.llSummaryContainer);
        final PlanItemViewModel planViewModel = viewModel.getPlanViewModel();
        // Checking the child count keeps bullets from being added a second time if this runs again
        // on the same view. Points with blank text are skipped.
        if (planViewModel.hasSummaryPoints() && summaryContainer.getChildCount() < 1) {
            summaryContainer.setVisibility(View.VISIBLE);
            ArrayList<PlanItemViewModel.SummaryPoint> points = viewModel.getPlanViewModel().getSummaryPoints();
            for (int i = 0; i < points.size(); i++) {
                BulletTextView bulletView = new BulletTextView(getActivity());
                PlanItemViewModel.SummaryPoint summary = points.get(i);
                if (StringUtils.isNotBlank(summary.getPoint())) {
                    bulletView.setPointText(summary.getPoint());
                    bulletView.setColor(summary.getHighlightColor());
                    summaryContainer.addView(bulletView);
                }
            }
        }
    }

    private void setupSinglePlan() {
        final android.widget.TextView description = (android.widget.TextView) singlePlanLayout.findViewById(R.id.tvPlanDescription);
        description.setText(Html.fromHtml(String.valueOf(plan.getPlanDescription()), null, new HtmlTagHandler()));
        offerText = (TextView)singlePlanLayout.findViewById(R.id.tvOfferText);
        // If the trial is not blocked, the offer shows when it is non-blank. If the trial is
        // blocked with a pending expiry, the offer is hidden. If it is blocked without a pending
        // expiry, visibility is left for the flash-sale branch below.
        if (!SubscriptionController.getInstance().isTrialBlocked()) {
            UiUtils.setTextIfVisible(offerText, StringUtils.isNotBlank(plan.getOffer()), plan.getOffer());
        } else if (SubscriptionController.getInstance().getPendingExpiry()) {
            UiUtils.setViewVisible(offerText, false);
        }
        imagesPager = (WrapContentViewPager)singlePlanLayout.findViewById(R.id.vpImages);
        final CirclePageIndicator imageIndicator = (CirclePageIndicator)singlePlanLayout.findViewById(R.id.ciImages);
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);
        ArrayList<UpgradeScreenViewPagerItem> pagerItems = viewModel.getCatalogueUIPagerItems();
        // Stored for the auto-scroll wrap-around; it must match the adapter's page count.
        imageCount = pagerItems.size();
        UpgradeScreenPagerAdapter upgradeScreenPagerAdapter = new UpgradeScreenPagerAdapter(getActivity(),
                pagerItems);
        imagesPager.setAdapter(upgradeScreenPagerAdapter);
        imageIndicator.setViewPager(imagesPager);
        imageIndicator.setSnap(true);

        // mutate gives this toolbar its own copy of the drawable, so the colour filter set on
        // scroll does not tint other views sharing that drawable.
        toolbar.getNavigationIcon().mutate();
        titleText.setText(viewModel.getTitle());

        // Fade the header images in and the toolbar colours out as the app bar collapses
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // ratio goes from 0 when expanded to 1 when fully collapsed. For example, an
                // offset of -150 over a range of 300 gives 0.5. The header content fades by 1 −
                // ratio, while the title and the white-to-primary toolbar blend follow ratio.
                float ratio = (float)Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
                float alpha = 1 - ratio;
                imagesPager.setAlpha(alpha);
                imageIndicator.setAlpha(alpha);
                description.setAlpha(alpha);
                titleText.setAlpha(ratio);
                toolbar.setBackgroundColor(ColorUtils.blendARGB(
                        getResources().getColor(R.color.white),
                        getResources().getColor(R.color.primary), ratio));
                // The navigation and help icons move from grey_4 to white as the bar collapses, so
                // they stay visible on the darker collapsed toolbar.
                toolbar.getNavigationIcon().setColorFilter(
                        ColorUtils.blendARGB(
                                getResources().getColor(R.color.grey_4),
                                getResources().getColor(R.color.white), ratio), PorterDuff.Mode.SRC_IN);
                helpIcon.setColorFilter(
                        ColorUtils.blendARGB(
                                getResources().getColor(R.color.grey_4),
                                getResources().getColor(R.color.white), ratio), PorterDuff.Mode.SRC_IN);
            }
        });

        imageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                // Tracks manual page changes so the next auto-scroll step starts from the page the
                // user chose.
                currentImagePosition = i;
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Wraps to the first page after the last. With 3 images, position 2 goes to 0 and
                // 0 goes to 1; with 0 images it stays at 0.
                if (currentImagePosition + 1 >= imageCount) {
                    currentImagePosition = 0;
                } else {
                    currentImagePosition += 1;
                }
                imagesPager.setCurrentItem(currentImagePosition);
                handler.postDelayed(this, 3 * 1000);
            }
        };
        // The countdown starts only for a flash-sale plan whose trial is blocked and whose expiry
        // is not yet pending; onFinish later sets that flag, so the timer does not start again.
        if (viewModel.isFlashSalePlan() && SubscriptionController.getInstance().isTrialBlocked()
                && !SubscriptionController.getInstance().getPendingExpiry()) {
            long flashSaleTimeLeft = SubscriptionController.getInstance().getFlashSaleTimeLeft();
            startFlashSaleTimer(flashSaleTimeLeft);
            UiUtils.setViewVisible(offerText, true);
        }
    }

    private void unregisterEventListeners() {
        EventCenter.getInstance().getChannel(8).unregister(this);
        EventCenter.getInstance().getChannel(18).unregister(this);
    }

    /**
     * Closes the carrier confirmation dialog, then builds a PENDING purchase request. Order id,
     * timestamp, transaction id and payment mode are null, and category and product are -1. The
     * request is wrapped in a CarrierBillingConfig and started under the method name that
     * PaymentController maps from the id; a false return shows an error toast.
     */
    private void startPurchase(final int paymentMethodId) {
        dismissDialog(confirmDialog);
        PurchaseRequest purchaseRequest = new PurchaseRequestBuilder()
                .setUserName(UserSessionManager.getInstance().getUserName())
                .setPlanId(planId)
                .setPaymentMode(null)
                .setPaymentStatus(PaymentController.PaymentStatus.PENDING.ordinal())
                .setPaymentStatusCode(-1)
                .setOrderId(null)
                .setPaymentTS(null)
                .setTransactionId(null)
                .setInAppPaymentGatewayType(paymentMethodId)
                .setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId())
                .setCategoryId(-1)
                .setProductId(-1)
                .build();
        purchaseRequest.setmOrderId(null);
        PaymentRecord purchaseRecord = new PaymentRecord(new CarrierBillingConfig(purchaseRequest),
                planId);
        String paymentMethodName = PaymentController.getInstance().getPaymentMethodName(paymentMethodId);
        if (!PaymentController.getInstance().startPayment(paymentMethodName, purchaseRecord, getActivity())) {
            UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // offerText is set only in setupSinglePlan, so a tick before that binding has nothing to
        // update.
        if (offerText != null) {
            offerText.setText(String.format(getString(R.string.msg_flash_sale_timer), TimeUtils.formatDuration(millisUntilFinished)));
        }
    }

    /**
     * update plan section
     */
    private void updatePlanSectionVisibility() {
        // Types 1 to 4 each show exactly one of the four layouts; any other type hides all four.
        int viewType = viewModel.getViewType();
        UiUtils.setViewVisible(multiPlanLayout, viewType == 3);
        UiUtils.setViewVisible(singlePlanLayout, viewType == 2);
        UiUtils.setViewVisible(topUpLayout, viewType == 1);
        UiUtils.setViewVisible(productSubscriptionLayout, viewType == 4);
    }
}

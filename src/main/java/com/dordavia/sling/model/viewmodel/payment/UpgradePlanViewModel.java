/*
 * Builds the display state for a plan purchase screen from a plan id. It loads the plan, chooses
 * one of four view types, derives the title from that type, fetches the regular and quick-pay
 * payment lists, decides from them whether to show a security banner, and formats the payable and
 * original amounts. All of this runs once in the constructor in a fixed order, because the title
 * reads the view type and the banner flag reads the payment lists. The screen then reads the
 * results through getters. Only refreshPaymentItems recomputes anything afterwards, and it touches
 * just the payment lists and the banner flag.
 */
package com.dordavia.sling.model.viewmodel.payment;

import android.content.Context;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.UpgradeScreenViewPagerItem;
import com.dordavia.sling.model.catalogue.GroupLanguage;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;

import java.util.ArrayList;

public class UpgradePlanViewModel {

    /**
     * View type codes returned by getViewType. initViewType picks one of them, and initTitle maps
     * them to a title, with type 4 and any unknown value sharing the course title.
     */
    public static final int VIEW_TYPE_TOPUP_PLAN = 1;
    public static final int VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN = 2;
    public static final int VIEW_TYPE_CATALOGUE_SUBSCRIPTION_MULTI_PLAN = 3;
    public static final int VIEW_TYPE_PRODUCT_SUBSCRIPTION = 4;

    private String title = "";
    private Plan plan;
    private boolean isCatalogueSubscription;
    private Context context;
    private PlanItemViewModel planItemViewModel;
    private boolean isMultiplan;
    private boolean isFlashSalePlan;
    private String actualAmount;
    private String amountPayable;
    private ArrayList<PaymentItem> paymentItems = new ArrayList<>();
    private ArrayList<PaymentItem> quickPayItems = new ArrayList<>();
    /**
     * The constructor always replaces this default through initViewType, so it is only seen before
     * construction finishes.
     */
    int viewType = VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN;
    boolean showSecurityBanner;
    boolean showFaqMenuItem;

    public UpgradePlanViewModel(Context context, int id, boolean isMultiplan) {
        this.context = context;
        plan = SubscriptionController.getInstance().getPlan(id);
        this.planItemViewModel = new PlanItemViewModel(plan);
        isCatalogueSubscription = SubscriptionController.getInstance().isSubscriptionCatalogue();
        this.isMultiplan = isMultiplan;
        // The FAQ menu entry is shown only on single-plan screens.
        showFaqMenuItem = !isMultiplan;
        // Order matters here: initTitle reads viewType, and initSecurityBannerFlag scans the lists
        // that initPaymentItems fills.
        initViewType();
        initTitle();
        initPaymentItems();
        initSecurityBannerFlag();
        initAmountsForUI();
        initFlashSalePlanFlag();
    }

    private void initAmountsForUI() {

        // The currency symbol is looked up from the country stored under USER_COUNTRY, and an
        // empty string is passed when none is saved.
        String currencySymbol = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));

        // Both strings start with the symbol, and the number is appended below.
        amountPayable = actualAmount = currencySymbol;

        // The formatted promotional amount is parsed back to a number, so this relies on
        // formatDoubleNoDecimal yielding text that Double.parseDouble accepts; otherwise the
        // constructor throws NumberFormatException.
        double promotionalAmount = Double.parseDouble(getPromotionalAmount());

        // Example with symbol $, plan amount 499 and promotional amount 299: amountPayable becomes
        // $299 and actualAmount becomes $499. With a promotional amount of 0 or below,
        // amountPayable becomes $499 and actualAmount is set to empty.
        if(promotionalAmount > 0) {
            amountPayable += StringUtils.formatNoDecimalString(getPromotionalAmount());
            actualAmount += StringUtils.formatNoDecimalString(getAmount());
        }else {
            amountPayable += StringUtils.formatNoDecimalString(getAmount());
            actualAmount = "";
        }
    }

    private void initPaymentItems() {
        // Both lists are taken as PaymentController returns them and replace any earlier lists;
        // refreshPaymentItems calls this again.
        paymentItems = PaymentController.getInstance().getPaymentItems();
        quickPayItems = PaymentController.getInstance().getPaytmPaymentItems();
    }

    private void initSecurityBannerFlag() {

        showSecurityBanner = false;

        // The two lists are merged so that a matching method in either one turns the banner on.
        ArrayList<PaymentItem> allPaymentItems = new ArrayList<>();
        allPaymentItems.addAll(paymentItems);
        allPaymentItems.addAll(quickPayItems);

        // Payment methods that show the security banner
        for(PaymentItem paymentItem : allPaymentItems) {
            // One matching method id is enough, so the loop stops at the first match. This is the
            // only place the flag is set, and it is cleared above before each scan.
            if(paymentItem.getPaymentMethodId() == 8 ||
                    paymentItem.getPaymentMethodId() == 10 ||
                    paymentItem.getPaymentMethodId() == 11  ||
                    paymentItem.getPaymentMethodId() == 9 ||
                    paymentItem.getPaymentMethodId() == 2 ||
                    paymentItem.getPaymentMethodId() == 1) {
                showSecurityBanner = true;
                break;
            }
        }
    }

    private void initTitle() {
        // Both catalogue types share the premium title, while product subscriptions and any other
        // value fall through to the course title.
        if (viewType == UpgradePlanViewModel.VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN ||
                viewType == UpgradePlanViewModel.VIEW_TYPE_CATALOGUE_SUBSCRIPTION_MULTI_PLAN)
            title = context.getString(R.string.lbl_upgrade_to_premium);
        else if(viewType == UpgradePlanViewModel.VIEW_TYPE_TOPUP_PLAN)
            title = context.getString(R.string.title_buy_sessions);
        else
            title = context.getString(R.string.title_buy_course);
    }

    private void initViewType() {

        // Plan type 3 overrides every other input, so even a multi-plan request for such a plan
        // gets the top-up view. Otherwise the multiplan flag is checked before the catalogue flag.
        if (plan.getPlanTypeId() == 3)
            viewType = UpgradePlanViewModel.VIEW_TYPE_TOPUP_PLAN;
        else if (isMultiplan)
            viewType = UpgradePlanViewModel.VIEW_TYPE_CATALOGUE_SUBSCRIPTION_MULTI_PLAN;
        else if (isCatalogueSubscription)
            viewType = UpgradePlanViewModel.VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN;
        else
            viewType = UpgradePlanViewModel.VIEW_TYPE_PRODUCT_SUBSCRIPTION;
    }
    
    public String getActualAmount() {
        return actualAmount;
    }

    /**
     * This is formatted from the plan amount on every call, unlike getAmountPayable, which returns
     * the string built once in the constructor.
     */
    public String getAmount() {
        return StringUtils.formatDoubleNoDecimal(plan.getPlanAmount());
    }

    public String getAmountPayable() {
        return amountPayable;
    }

    /**
     * Builds the upgrade screen pages in a fixed order. The classroom, journey and expert-practice
     * pages are added only when their checks pass, while the premium-courses and trusted-by-users
     * pages are always added, so the list holds between two and five items.
     */
    public ArrayList<UpgradeScreenViewPagerItem> getCatalogueUIPagerItems() {

        // This is the subtitle of the premium-courses page, with the unlock count label filled
        // into the format string.
        String renamedTopicsLabel = String.format(context.getString(R.string.lbl_access_topics),
                CatalogueController.getInstance().getUnlockCountLabel(false));

        ArrayList<UpgradeScreenViewPagerItem> pagerItems = new ArrayList<>();

        if (PublicVideoChatController.getInstance().hasChats()) {
            pagerItems.add(new UpgradeScreenViewPagerItem(context.getString(R.string.lbl_access_classrooms),
                    context.getString(R.string.lbl_learn_with_experts),
                    R.drawable.premium_04));
        }

        String premiumCourseMessage = context.getString(R.string.lbl_unlock_all_premium_courses);
        String userName = UserSessionManager.getInstance().getUserName();
        // The multi-language message replaces the default only when the user name is not blank, a
        // group language exists for it, and the lookup returns non-null.
        if (StringUtils.isNotBlank(userName)) {
            if (GroupController.getInstance().hasGroupLanguage(userName)) {
                GroupLanguage groupLanguage = GroupController.getInstance().getGroupLanguageForUser(userName);
                if (groupLanguage != null) {
                    premiumCourseMessage = String.format(context.getString(R.string.lbl_unlock_all_premium_courses_mlg), groupLanguage.getGroupLanguageName());
                }
            }
        }
        pagerItems.add(new UpgradeScreenViewPagerItem(premiumCourseMessage, renamedTopicsLabel, R.drawable.premium_01));

        if (CatalogueController.getInstance().isJourneyEnabled()) {
            pagerItems.add(new UpgradeScreenViewPagerItem(context.getString(R.string.lbl_journeys),
                    context.getString(R.string.lbl_journeys_description),
                    R.drawable.premium_05));
        }

        if(CatalogueController.getInstance().isExpertChatEnabled()) {

            // For plan type 4 the text uses the plural resource with the plan's live session
            // count, so 3 sessions selects the quantity form for 3 and inserts 3. Any other plan
            // type gets the ask-doubts text.
            String practiceMsg = plan.getPlanTypeId() == 4 ?
                    context.getResources().getQuantityString(R.plurals.lbl_get_practice_sessions, plan.getNoOfLiveSessions(), plan.getNoOfLiveSessions())
                    : context.getString(R.string.lbl_ask_doubts);

            pagerItems.add(new UpgradeScreenViewPagerItem(context.getString(R.string.lbl_practice_with_our_expert), practiceMsg, R.drawable.premium_02));
        }

        pagerItems.add(new UpgradeScreenViewPagerItem(context.getString(R.string.lbl_trusted_by_users), context.getString(R.string.lbl_payment_screen_vp_message), R.drawable.premium_03));

        return pagerItems;
    }

    /**
     * Returns the held list itself, so a caller's changes to it also affect hasNoPaymentOptions
     * and hasNormalPaymentOptions.
     */
    public ArrayList<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    public Plan getPlan() {
        return plan;
    }

    public PlanItemViewModel getPlanViewModel() {
        return planItemViewModel;
    }

    public String getPromotionalAmount() {
        return StringUtils.formatDoubleNoDecimal(plan.getPromotionalPlanAmount());
    }

    public ArrayList<PaymentItem> getQuickPayPaymentItems() {
        return quickPayItems;
    }

    public String getSkuID() {
        return plan.getSkuId();
    }

    public String getTitle() {
        return title;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * True only when both the regular and the quick-pay lists are empty.
     */
    public boolean hasNoPaymentOptions() {
        return paymentItems.isEmpty() && quickPayItems.isEmpty();
    }

    public boolean hasNormalPaymentOptions() {
        return !paymentItems.isEmpty();
    }

    public boolean hasQuickPaymentOptions() {
        return !quickPayItems.isEmpty();
    }

    /**
     * The constructor calls this last; calling it again re-reads the flash-sale status for the
     * same plan.
     */
    public void initFlashSalePlanFlag() {
        this.isFlashSalePlan = SubscriptionController.getInstance().isFlashPlan(plan);
    }

    public boolean isCatalogueSubscription() {
        return isCatalogueSubscription;
    }

    public boolean isFlashSalePlan() {
        return isFlashSalePlan;
    }

    public boolean isMultiplan() {
        return isMultiplan;
    }

    /**
     * Re-fetches both payment lists and recomputes the banner flag. Amounts, title, view type and
     * the flash-sale flag keep their constructor values.
     */
    public void refreshPaymentItems() {
        initPaymentItems();
        initSecurityBannerFlag();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Changes only viewType and keeps the title derived from the earlier type, so call setTitle as
     * well if the title should match.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean showFaqMenuItem() {
        return showFaqMenuItem;
    }

    public boolean showSecurityBanner() {
        return showSecurityBanner;
    }
}

/*
 * Coordinates catalogue content for the rest of the app. It requests catalogues, catalogue topics
 * and group config from web services, receives the results through eventNotify, writes them into
 * the local stores, and serves lookups, view models, feature flags and home-screen banners built
 * from those stores. A catalogue fetch comes back as bus id 9149. Its handler saves catalogues,
 * categories, products and configs, clears chapters and trends, starts a topic fetch whose 9180
 * result is parsed on a background task, and rebuilds the cached CurrentCatalogue. Most feature
 * checks read that lazily built CurrentCatalogue, which comes from the first stored catalogue and
 * its stored configs, so configs must be saved before resetCurrentCatalogue runs. The screen flows
 * after login choose between language selection and the catalogue screen, and may start a refresh
 * first.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.ads.AdmobHelper;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.database.CatalogueStore;
import com.dordavia.sling.database.CategoryCache;
import com.dordavia.sling.database.ChapterManager;
import com.dordavia.sling.database.DownloadFileManager;
import com.dordavia.sling.database.ProductProgressStore;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.ProductCache;
import com.dordavia.sling.database.ProductPlanMappingManager;
import com.dordavia.sling.database.DeviceProgressTracker;
import com.dordavia.sling.database.TrendRepository;
import com.dordavia.sling.database.UserBotScriptManager;
import com.dordavia.sling.database.UserCatalogueManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.database.PlanSubscriptionRepository;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.NotificationCanceller;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.TrendCategory;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueBannerItem;
import com.dordavia.sling.model.catalogue.CatalogueConfigs;
import com.dordavia.sling.model.catalogue.CatalogueTopicsResponse;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;
import com.dordavia.sling.model.catalogue.DeviceCatalogueResponse;
import com.dordavia.sling.model.catalogue.GroupConfigResponse;
import com.dordavia.sling.model.catalogue.GroupLanguage;
import com.dordavia.sling.model.catalogue.GroupLanguageViewModel;
import com.dordavia.sling.model.catalogue.PVCCategoryVM;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.ProductChapter;
import com.dordavia.sling.model.catalogue.ProductPlanMapping;
import com.dordavia.sling.model.catalogue.TopicInfo;
import com.dordavia.sling.model.catalogue.UnlockCourseResponse;
import com.dordavia.sling.model.catalogue.UserCatalogue;
import com.dordavia.sling.model.livechat.publicvideochat.PVCViewModel;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrLanguageSelection;
import com.dordavia.sling.ui.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance that receives event-center callbacks. It holds the cached current
 * catalogue and a UI selection index as its only instance state; everything else is read from or
 * written to the store singletons on each call.
 */
public class CatalogueController implements EventListener {
    /**
     * Created eagerly when the class loads, so the private constructor and its listener
     * registration run once, before any caller can reach getInstance.
     */
    private static CatalogueController instance = new CatalogueController();
    /**
     * Public and writable from anywhere, starting at -1; in this class it is only read by
     * getActiveCatalogueProgress, which hands it to DeviceProgressTracker.countReportsSince.
     */
    public static long activeCatalogueId = -1;

    /**
     * Null until getCurrentCatalogue first finds a stored catalogue; resetCurrentCatalogue drops
     * it so the next read rebuilds it from CatalogueStore and PlanStore, and until then store
     * changes are not reflected here.
     */
    private CurrentCatalogue currentCatalogue;
    /**
     * Only stored and returned by the getter and setter; stays -1 until setSelectedIndex is
     * called.
     */
    private int selectedIndex = -1;

    /**
     * Private so that getInstance is the only way in; registering here ties listener setup to that
     * one eager instance.
     */
    private CatalogueController() {
        registerEventListeners();
    }

    /**
     * Returns the eagerly created instance, with no lazy creation or locking involved.
     */
    public static CatalogueController getInstance() {
        return instance;
    }

    /**
     * False whenever no current catalogue can be built: isExpertChatEnabled is false then, even
     * though isUtterLiveChatEnabled reports true in that case.
     */
    public boolean isExpertChatAndLiveChatEnabled() {
        return isExpertChatEnabled() && isUtterLiveChatEnabled();
    }

    /**
     * Reached only on a first login by a user who has a group language. A pending language
     * selection takes precedence, and on that branch no catalogue refresh is started here;
     * otherwise launchCatalogueScreen handles the refresh.
     */
    private void handleMlgFlowAfterLogin(Context context, Bundle fromIntent, boolean isAlreadyLoggedIn) {
        Logger.log(Log.DEBUG, "CatalogueController", "handleMLGCatalogueScreenFlowPostLogin");
        LoginController loginController = LoginController.getInstance();
        if (loginController.isLanguageSelectionPending()) {
            launchMlgSelectionScreen(context, fromIntent);
        } else {
            launchCatalogueScreen(context, fromIntent, isAlreadyLoggedIn);
        }
    }

    /**
     * Subscribes this controller to channels 3 and 21 of the event center, passing 1000 as the
     * second argument, so their events reach eventNotify. Because it runs in the constructor, it
     * completes before any request in this class can be sent.
     */
    private void registerEventListeners() {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.getChannel(3).register(this, 1000);

        eventCenter.getChannel(21).register(this, 1000);
    }

    /**
     * When the user was not already logged in, this may force a plan refresh and then starts a
     * non-forced catalogue fetch. The catalogue screen is launched right away, without waiting for
     * either response.
     */
    private void launchCatalogueScreen(Context context, Bundle fromIntent, boolean isAlreadyLoggedIn) {
        Logger.log(Log.DEBUG, "CatalogueController", "launchCatalogueScreen");
        if (!isAlreadyLoggedIn) {
            // getCatalogueUpdateTs returns 0 when no current catalogue can be built, so with
            // nothing stored the forced plan refresh is skipped; plans are then refreshed by the
            // 9149 handler once catalogues arrive.
            long t = getCatalogueUpdateTs();
            if(t != 0) {
                Logger.log(Log.DEBUG, "CatalogueController", "launchCatalogueScreen : getPlansAndSubscriptions");
                SubscriptionController.getInstance().refreshPlansOrForce(true);
            }
            // getInstance is this same singleton; the fetch sends the stored catalogue timestamp
            // rather than 0.
            getInstance().refreshCatalogues();
        }
        ScrCatalogue.launch(context, fromIntent);
    }

    /**
     * Opens the language selection screen, passing 1 and the incoming extras unchanged.
     */
    private void launchMlgSelectionScreen(Context context, Bundle fromIntent) {
        Logger.log(Log.DEBUG, "CatalogueController", "launchMLGSelectionScreen");
        ScrLanguageSelection.start(context, 1, fromIntent);
    }

    /**
     * Runs on the SaveCatalogueTopicsTask background thread. It deserialises the 9180 body and
     * saves the chapters of every product-chapter entry under the response's catalogue id. It
     * returns false and saves nothing when the body does not parse into a response, or when the
     * product chapter list is null or empty.
     */
    private boolean parseCatalogueTopics(WebServiceResult result) {
        String body = result.getBody().toString();

        CatalogueTopicsResponse catalogueTopicsResponse = JsonUtils.fromJson(body, CatalogueTopicsResponse.class);

        if (catalogueTopicsResponse != null && catalogueTopicsResponse.getProductChapterList() != null && !catalogueTopicsResponse.getProductChapterList().isEmpty()) {
            for (ProductChapter productChapter : catalogueTopicsResponse.getProductChapterList()) {
                // Each entry carries its own category and product ids, and saveChapters stamps
                // them onto every chapter and trend it stores.
                saveChapters(catalogueTopicsResponse.getCatalogueId(), productChapter.getCategoryId(), productChapter.getProductId(), productChapter.getChapters());
            }
            return true;
        } else {
            Logger.log(Log.ERROR, "CatalogueController", "eventNotify catalogueTopicsResponse null ");
            return false;
        }
    }

    /**
     * Builds the cached value on first use from the first stored catalogue. The subscription flag
     * is true only when the stored value is 1, and the feature flags and update timestamp come
     * from the stored CatalogueConfigs. Returns null when no catalogue is stored, or on this call
     * when that catalogue's configs are missing. Once non-null, the same object is returned until
     * resetCurrentCatalogue clears it.
     */
    public CurrentCatalogue getCurrentCatalogue() {
        if (currentCatalogue == null) {
            Catalogue catalogue = getFirstCatalogue();
            if (catalogue != null) {
                currentCatalogue = new CurrentCatalogue(catalogue.getCatalogueId());
                currentCatalogue.setCatalogueName(catalogue.getCatalogueName());
                currentCatalogue.setCatalogueSubscription(catalogue.isCatalogueSubscription() == 1);
                currentCatalogue.setUnlockExpertBotCount(catalogue.getUnlockExpertBotCount());

                CatalogueConfigs catalogueConfigs = CatalogueStore.getInstance().
                        getCatalogueConfigs(catalogue.getCatalogueId());

                // The 9149 handler saves catalogues well before their configs, so a read between
                // those two writes finds a catalogue without configs.
                if (catalogueConfigs == null) {
                    Logger.log(Log.DEBUG, "CatalogueController", "catalogue found but configs missing");
                    return null;
                }

                //set catalogue configs
                currentCatalogue.setCatalogueUpdateTS(catalogueConfigs.getCatalogueUpdateTS());
                currentCatalogue.setExpertChatEnabled(catalogueConfigs.isExpertChatEnabled());
                currentCatalogue.setUtterLiveChatEnabled(catalogueConfigs.isUtterLiveChatEnabled());
                currentCatalogue.setShareDialogEnabled(catalogueConfigs.isShareDialogEnabled());
                currentCatalogue.setUtterNotificationsEnabled(catalogueConfigs.isUtterNotificationsEnabled());
                currentCatalogue.setTranslationEnabled(catalogueConfigs.isTranslationEnabled());
                currentCatalogue.setMeaningEnabled(catalogueConfigs.isMeaningEnabled());
                currentCatalogue.setJourneyEnabled(catalogueConfigs.isJourneyEnabled());
                currentCatalogue.setAdMobsEnabled(catalogueConfigs.isAdMobsEnabled());

                //set isPaidCatalogue
                boolean isPaidCatalogue = false;
                // Paid status is true when PlanStore.getAllPlans returns at least one plan; the
                // catalogue id plays no part in this check, so a single stored plan marks the
                // catalogue paid.
                ArrayList<Plan> plans = PlanStore.getInstance().getAllPlans();
                if (plans.size() > 0) {
                    isPaidCatalogue = true;
                }
                currentCatalogue.setPaidCatalogue(isPaidCatalogue);
            }
        }
        return currentCatalogue;
    }

    /**
     * -1 means no catalogue. isCurrentCatalogue compares against this value, so
     * isCurrentCatalogue(-1) is true when nothing is loaded.
     */
    public int getCurrentCatalogueId() {
        CurrentCatalogue currentCatalogue = getCurrentCatalogue();
        if (currentCatalogue != null) {
            return currentCatalogue.getCatalogueId();
        } else {
            return -1;
        }
    }

    public void showRewardedAd(Context context) {
        AdmobHelper.getInstance().showAd(context, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Returns null for an empty store. getCurrentCatalogue and getFirstTopicInfo both start from
     * this entry, in the order CatalogueStore.getCatalogues returns.
     */
    public Catalogue getFirstCatalogue() {
        CatalogueStore store = CatalogueStore.getInstance();
        ArrayList<Catalogue> catalogues = store.getCatalogues();
        return catalogues.isEmpty() ? null : catalogues.get(0);
    }

    /**
     * Walks from the first catalogue to its first category, first product, first chapter and first
     * trend, each in its store's order, and returns null as soon as any level is null or empty.
     * For example, if the first chapter has no trends the result is null, even when later chapters
     * have trends.
     */
    public TopicInfo getFirstTopicInfo() {
        CatalogueController catalogueController = CatalogueController.getInstance();
        Catalogue firstCatalogue = catalogueController.getFirstCatalogue();
        if (firstCatalogue != null) {
            ArrayList<Category> categories = catalogueController.getCategories(firstCatalogue.getCatalogueId());
            if (categories != null && !categories.isEmpty()) {
                Category selectedCategory = categories.get(0);
                ArrayList<Product> products =
                        catalogueController.getProductsByCategory(selectedCategory.getCategoryId());
                if (products != null && !products.isEmpty()) {
                    Product selectedProduct = products.get(0);
                    ArrayList<Chapter> chapters =
                            ChapterController.getInstance().getChapters(selectedProduct.getProductId());
                    if (chapters != null && !chapters.isEmpty()) {
                        Chapter selectedChapter = chapters.get(0);
                        ArrayList<Trend> trends = catalogueController.getTrends(selectedChapter.getChapterId());
                        if (trends != null && !trends.isEmpty()) {
                            Trend selectedTrend = trends.get(0);
                            return new TopicInfo(selectedTrend, selectedChapter.getChapterId(),
                                    selectedProduct.getProductId(), selectedCategory.getCategoryId(), firstCatalogue.getCatalogueId());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Wraps each group language from GroupController in a view model, keeping the same order. With
     * isHeader true only the first entry gets the header flag; an empty language list yields an
     * empty result.
     */
    public ArrayList<GroupLanguageViewModel> getGroupLanguageViewModels(boolean isHeader) {
        ArrayList<GroupLanguageViewModel> groupLanguageViewModels = new ArrayList<>();
        GroupController groupController = GroupController.getInstance();
        ArrayList<GroupLanguage> groupLanguages = groupController.getGroupLanguages();

        for (int i = 0; i < groupLanguages.size(); i++) {
            GroupLanguageViewModel groupLanguageViewModel =
                    GroupLanguageViewModel.createGroupLanguageViewModel(groupLanguages.get(i));
            if (isHeader && i == 0) {
                groupLanguageViewModel.setIsHeader(true);
            }
            groupLanguageViewModels.add(groupLanguageViewModel);
        }
        return groupLanguageViewModels;
    }

    /**
     * Returns the subscription count that PlanSubscriptionRepository keeps for this catalogue and
     * user name.
     */
    public int getTotalLiveSessions(int catalogueId, String userName) {
        return PlanSubscriptionRepository.getInstance().getSubscriptionCount(catalogueId, userName);
    }

    /**
     * Returns null when there are no public video chats. With 8 or more chats the list is cut to
     * the first 7 and a limit card built with 1 is appended, so the category holds at most 8
     * entries; with 7 or fewer, every chat is shown and no card is added. Example: 12 chats give 7
     * chat cards plus the limit card.
     */
    public PVCCategoryVM getPvcCategory() {
        List<PVCViewModel> pvcViewModels = getPublicVideoChatList();

        if (pvcViewModels.isEmpty()) return null;

        // limit dummy view
        if (pvcViewModels.size() >= 8) {
            // subList is a view, and adding to it inserts into the backing list built by
            // getPublicVideoChatList; that list is created fresh for this call, so no shared list
            // is changed.
            pvcViewModels = pvcViewModels.subList(0, 7);
            pvcViewModels.add(new PVCViewModel(1)); //limit card - view all
        }

        return new PVCCategoryVM(pvcViewModels);
    }


    /**
     * Reads the store subscription state once and passes it to every view model, so all chats in
     * one list share the same subscribed flag; order follows
     * PublicVideoChatController.getChatList.
     */
    public ArrayList<PVCViewModel> getPublicVideoChatList() {
        ArrayList<PVCViewModel> pvcViewModels = new ArrayList<>();

        boolean isSubscribed = SubscriptionController.getInstance().hasStoreSubscription();

        ArrayList<PublicVideoChat> publicVideoChats = PublicVideoChatController.getInstance().getChatList();
        for (PublicVideoChat pvc : publicVideoChats) {
            PVCViewModel pvcViewModel = new PVCViewModel(pvc, isSubscribed);
            pvcViewModels.add(pvcViewModel);
        }
        return pvcViewModels;
    }

    /**
     * Picks one home banner or returns null, and a null view-model list returns null before any
     * check. With journey enabled, the only possible banner is start-journey, shown while the
     * journey has not started; payment banners are never considered in that case. Otherwise,
     * payment banners are offered only to unpaid users of a subscription catalogue who have at
     * least one view model and at least one stored plan.
     */
    public CatalogueBannerItem buildHomeBanner(Context context, ArrayList<CatalogueViewModel> catalogueViewModels) {
        if (catalogueViewModels == null) return null;

        boolean firstSixTopicUnlocked = CatalogueController.getInstance().isJourneyEnabled();
        CatalogueBannerItem bannerItem;
        if(firstSixTopicUnlocked) {
            boolean isJourneyStarted = JourneyController.getInstance().hasStartedJourney();
            if(!isJourneyStarted) {
                bannerItem = new CatalogueBannerItem(context.getString(R.string.lbl_start_your_journey),
                        context.getString(R.string.lbl_take_test), "", -1, "OJS");
                return bannerItem;
            }
        } else {
            boolean checkPayment = SubscriptionController.getInstance().isSubscriptionCatalogue() && !SubscriptionController.getInstance().isPaidUser();
            if (checkPayment && !catalogueViewModels.isEmpty()) {
                ArrayList<Plan> activePlans = PlanStore.getInstance().getAllPlans();
                if (activePlans != null && !activePlans.isEmpty()) {
                    // banner according to get access to all topics for pending plans
                    boolean firstLaunchOfPayment = SubscriptionController.getInstance().isTrialBlocked();
                    // Trial-blocked users first get a flash or non-flash plan banner from
                    // buildPaymentBanner. If no matching plan is found, selection falls through to
                    // the plan-count rules below.
                    if (firstLaunchOfPayment) {
                        bannerItem = buildPaymentBanner(context.getString(R.string.lbl_upgrade_to_premium),
                                activePlans, SubscriptionController.getInstance().getPendingExpiry());
                        if (bannerItem != null) {
                            return bannerItem;
                        }
                    }

                    // banner according to get access to all topics from regular plans
                    if (activePlans.size() != 1) {
                        // Any plan count other than one reaches this banner, which here means two
                        // or more because the list is non-empty. Example: three stored plans give
                        // the generic all-topics banner with no offer text.
                        bannerItem = new CatalogueBannerItem(context.getString(R.string.lbl_get_access_to_all_topics),
                                context.getString(R.string.lbl_upgrade_to_premium), "", -1, "PAYMENT");
                        return bannerItem;
                    }

                    // single plan banner
                    boolean singlePlanBanner = !StringUtils.isEmpty(activePlans.get(0).getPlanDescription());
                    if (singlePlanBanner) {
                        bannerItem = new CatalogueBannerItem(activePlans.get(0).getPlanDescription(),
                                context.getString(R.string.lbl_upgrade_to_premium), "", -1, "PAYMENT");
                        bannerItem.setOfferText(activePlans.get(0).getOffer());
                        return bannerItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * When dismissedTimerPlanValid is true the banner uses
     * SubscriptionController.findNonFlashPlan, otherwise findFlashPlan. Either way the plan
     * description is the first text, and null is returned when no matching plan exists.
     * buildHomeBanner passes getPendingExpiry as this flag.
     */
    public CatalogueBannerItem buildPaymentBanner(String primaryText, ArrayList<Plan> activePlans, boolean dismissedTimerPlanValid) {

        if (dismissedTimerPlanValid) { // ignore flash plan
            Plan nonFlashPlan = SubscriptionController.getInstance().findNonFlashPlan(activePlans);
            if (nonFlashPlan != null)
                return new CatalogueBannerItem(nonFlashPlan.getPlanDescription(), primaryText, "", -1, "PAYMENT");
        } else { // consider flash plan
            Plan bannerPlan = SubscriptionController.getInstance().findFlashPlan(activePlans);
            if (bannerPlan != null)
                return new CatalogueBannerItem(bannerPlan.getPlanDescription(), primaryText, "", -1, "PAYMENT");
        }

        return null;
    }

    public ArrayList<Plan> getPlansInRange(int productId, int type) {
        return PlanStore.getInstance().getPlansForProductAndType(productId, type);
    }

    /**
     * Wraps only the premium catalogues from the store, unlike getCatalogueViewModels, which wraps
     * every stored catalogue.
     */
    public ArrayList<CatalogueViewModel> getAllCatalogueViewModels() {
        ArrayList<Catalogue> catalogues = CatalogueStore.getInstance().getPremiumCatalogues();
        ArrayList<CatalogueViewModel> catalogueViewModels = new ArrayList<>();
        for (Catalogue catalogue :
                catalogues) {
            catalogueViewModels.add(new CatalogueViewModel(catalogue));
        }
        return catalogueViewModels;
    }

    public Product getProduct(int productId) {
        return ProductCache.getInstance().getProduct(productId);
    }

    public ArrayList<ProductPlanMapping> getProductPlanMappings(int productId) {
        return ProductPlanMappingManager.getInstance().getMappingsByProduct(productId);
    }

    /**
     * This and getTotalTopicCount take the same ids and differ only in the ProductProgressStore
     * method they call: getProgressOrMinusOne here, getProgressOrZero there.
     */
    public int getCompletedTopicCount(int categoryId, int productId, int catalogueId) {
        return ProductProgressStore.getInstance()
                .getProgressOrMinusOne(categoryId, productId, catalogueId);
    }

    public int getTotalTopicCount(int categoryId, int productId, int catalogueId) {
        return ProductProgressStore.getInstance()
                .getProgressOrZero(categoryId, productId, catalogueId);
    }

    /**
     * Plain variant with the score, expired, grid-card and premium-journey flags all false, so no
     * score lookups are made.
     */
    public ArrayList<ProductViewModel> getProductViewModels(int catalogueId, int categoryId,
                                                                   boolean isExpertChatEnabled, boolean isUtterLiveChatEnabled) {
        return getFlaggedProductViewModels(catalogueId, categoryId, isExpertChatEnabled, isUtterLiveChatEnabled,
                false, false, false, false);
    }

    /**
     * Builds one view model per product of the category, in ProductCache order. With
     * isScoreEnabled, every product triggers getFinalBotScore, which reads that product's local
     * reports and trends, so the cost grows with the product count. The grid-card and
     * premium-journey flags only set markers, applied to every product alike.
     */
    public ArrayList<ProductViewModel> getFlaggedProductViewModels(int catalogueId, int categoryId, boolean isExpertChatEnabled,
                                                                   boolean isUtterLiveChatEnabled, boolean isScoreEnabled, boolean isSubscriptionExpired,
                                                                   boolean isGridCardVisible, boolean isPremiumJourney) {
        ArrayList<Product> products = ProductCache.getInstance().getProductsByCategory(categoryId);
        ArrayList<ProductViewModel> productViewModels = new ArrayList<>();
        for (Product product : products) {
            ProductViewModel productViewModel = new ProductViewModel(product,
                    catalogueId, categoryId, isExpertChatEnabled, isUtterLiveChatEnabled, isSubscriptionExpired);
            if(isScoreEnabled) {
                productViewModel.setScore(getFinalBotScore(productViewModel.getProductId()));
            }

            if(isGridCardVisible) {
                productViewModel.setRecommendedJourneyCatalogueProduct(true);
            }

            if(isPremiumJourney){
                productViewModel.setPremiumJourneyCatalogueProduct(true);
            }
            productViewModels.add(productViewModel);
        }
        return productViewModels;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Builds the walkthrough banner list, which always ends with the promo-code banner and so
     * holds one to three items. A subscription catalogue may add a start-journey or first-session
     * banner and, for unpaid users with stored plans, an upgrade banner. Any other catalogue gets
     * the how-it-works banner instead.
     */
    public ArrayList<CatalogueBannerItem> getBannerItems(Context context) {
        ArrayList<CatalogueBannerItem> bannerItems = new ArrayList<>();
        boolean isSubscriptionCatalogue = false;

        if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {
            isSubscriptionCatalogue = true;
            // With journey enabled, the start-journey banner shows until the journey starts;
            // otherwise the first-session banner shows while the current user has no bot scripts
            // stored.
            boolean isFirstSixTopicUnlocked = CatalogueController.getInstance().isJourneyEnabled();
            if(isFirstSixTopicUnlocked) {
                boolean isJourneyStarted = JourneyController.getInstance().hasStartedJourney();
                if(!isJourneyStarted) {
                    bannerItems.add(new CatalogueBannerItem(context.getString(R.string.lbl_start_your_journey),
                            context.getString(R.string.lbl_start_your_journey), "", R.drawable.walkthrough_hsw, "OJS"));
                }
            } else {
                boolean isFirstSessionPending = !UserBotScriptManager.getInstance()
                    .hasScripts(UserSessionManager.getInstance().getUserName());
                if(isFirstSessionPending) {
                    bannerItems.add(new CatalogueBannerItem(context.getString(R.string.lbl_start_your_first_session),
                            context.getString(R.string.lbl_start_your_first_session), "", R.drawable.walkthrough_hsw, "SFS"));
                }
            }

            boolean hasPlan = SubscriptionController.getInstance().isPaidUser();
            // The current catalogue is only a guard here: a null value skips the upgrade banner
            // even when plans exist.
            if (!hasPlan && getCurrentCatalogue() != null) {
                ArrayList<Plan> plans = PlanStore.getInstance().getAllPlans();
                if(plans != null && !plans.isEmpty()) {
                    CatalogueBannerItem catalogueUnpaidItem = new CatalogueBannerItem(context.getString(R.string.lbl_upgrade_to_premium_sentence_case),
                            context.getString(R.string.lbl_upgrade_to_premium_sentence_case), "",
                            R.drawable.walkthrough_upgrade, "PAYMENT");
                    // Offer text is attached only when the trial is blocked and there is no
                    // pending expiry. It is then taken from the flash plan found among the stored
                    // plans, and only if that offer is not blank.
                    if(SubscriptionController.getInstance().isTrialBlocked() && !SubscriptionController.getInstance().getPendingExpiry()) {
                        Plan nonFlashPlans = SubscriptionController.getInstance().findFlashPlan(plans);
                        if (nonFlashPlans != null && StringUtils.isNotBlank(nonFlashPlans.getOffer())) {
                            catalogueUnpaidItem.setOfferText(nonFlashPlans.getOffer());
                        }
                    }
                    bannerItems.add(catalogueUnpaidItem);
                }
            }
        }

        // Catalogues that are not subscription catalogues get the how-it-works banner in place of
        // the journey, session and upgrade banners.
        if (!isSubscriptionCatalogue) {
            bannerItems.add(new CatalogueBannerItem(context.getString(R.string.lbl_how_sling_works_2),
                    context.getString(R.string.lbl_how_sling_works), "", R.drawable.walkthrough_hsw, "HSW"));
        }

        bannerItems.add(new CatalogueBannerItem(context.getString(R.string.second_walkthrough_message_2),
                context.getString(R.string.lbl_enter_code), "", R.drawable.walkthrough_promocode, "PROMO_CODE"));

        return bannerItems;
    }

    public Trend getTrend(int trendId) {
        return TrendRepository.getInstance().getTrendById(trendId);
    }

    /**
     * Sums the normalized right counts of the product's trends that have a report, then divides by
     * the size of the report map. Example: 4 reports and 5 trends, two of them reported at 0.5 and
     * 1.0, give 1.5 / 4 = 0.375 before MathUtils.round with 1. With no reports or no trends the
     * value passed to round is 0.
     */
    public float getFinalBotScore(int productId){
        HashMap<Integer, UserReports> reports = ProductTopicReportController.getInstance()
                .getLocalReports(productId);
        ArrayList<Trend> trends = getChapterTrends(productId);
        float averageRightCount = 0f;

        if (reports != null && !reports.isEmpty() && !trends.isEmpty()) {

            for (Trend trend :
                    trends) {
                if (reports.get(trend.getTrendId()) != null)
                    averageRightCount += reports.get(trend.getTrendId()).getRightCountNormalized();
            }
            averageRightCount = averageRightCount / reports.size();
        }
        Logger.log(Log.DEBUG, "CatalogueController", "getFinalBotUserReport " + productId + " - " + averageRightCount);
        return MathUtils.round(averageRightCount, 1);
    }

    /**
     * Passes isCompleted to sumTopicCountInCatalogue for the current catalogue. Counts up to 10
     * are shown exactly; above 10 the count is rounded down to a multiple of 5 and a plus sign is
     * appended. Examples: 7 gives "7", 25 gives "25+", and 23 gives 23 - 3, shown as "20+".
     */
    public String getUnlockCountLabel(boolean isCompleted) {
        TrendRepository trendRepository = TrendRepository.getInstance();
        CatalogueController catalogueController = CatalogueController.getInstance();

        int activeTopicCount = trendRepository.sumTopicCountInCatalogue(catalogueController
                .getCurrentCatalogueId(), isCompleted);
        if (activeTopicCount <= 10) {
            return String.valueOf(activeTopicCount);
        } else {
            int modulusWithFive = activeTopicCount % 5;
            if (modulusWithFive == 0) {
                return activeTopicCount + "+";
            } else if (modulusWithFive >= 1 && modulusWithFive <= 4) {
                return activeTopicCount - (modulusWithFive) + "+";
            } else {
                return String.valueOf(activeTopicCount);
            }
        }
    }

    public UserProductProgress getProductProgress(int productId, int catalogueId, int userReportCount) {
        return ProductProgressStore.getInstance()
                .getProgressItem(productId, catalogueId, userReportCount);
    }

    /**
     * Returns the saved deep link, or an empty string when none is stored; saveDeepLink and
     * clearDeepLink write the same settings key.
     */
    public String getBranchDeepLink() {
        SettingsManager settingsManager = SettingsManager.getInstance();
        return settingsManager.getString("BRANCH_UTTER_DEEP_LINK", "");
    }

    /**
     * Entry point after login. Only on a first login is the group language checked: users who have
     * one go through handleMlgFlowAfterLogin, which may show language selection, and every other
     * case goes straight to launchCatalogueScreen.
     */
    public void handleCatalogueScreenFlow(Context context, Bundle fromIntent, boolean isAlreadyLoggedIn) {
        LoginController loginController = LoginController.getInstance();
        boolean isFirstLogin = loginController.isFirstLogin();
        Logger.log(Log.DEBUG, "CatalogueController", "handleCatalogueScreenFlow isFirstLogin: " + isFirstLogin + " isAlreadyLoggedIn: " + isAlreadyLoggedIn);

        if (isFirstLogin) {
            GroupController groupController = GroupController.getInstance();
            UserSessionManager userSessionManager = UserSessionManager.getInstance();

            if (groupController.hasGroupLanguage(userSessionManager.getUserName())) {
                handleMlgFlowAfterLogin(context, fromIntent, isAlreadyLoggedIn);
            } else {
                launchCatalogueScreen(context, fromIntent, isAlreadyLoggedIn);
            }
        } else {
            launchCatalogueScreen(context, fromIntent, isAlreadyLoggedIn);
        }
    }

    public boolean hasCatalogue(String userName) {
        return CatalogueStore.getInstance().hasCatalogue(userName);
    }

    /**
     * When the user was already logged in, this starts a forced fetch that sends timestamp 0
     * instead of the stored one, then launches the catalogue screen without waiting for the
     * result.
     */
    public void handleMlgCatalogueScreenFlow(Context context, Bundle fromIntent, boolean isAlreadyLoggedIn) {
        Logger.log(Log.DEBUG, "CatalogueController", "handleMLGCatalogueScreenFlow");

        if (isAlreadyLoggedIn) {
            getInstance().fetchCatalogues(true);
        }
        ScrCatalogue.launch(context, fromIntent);
    }

    /**
     * Cancels four notifications by id and three named unique tasks. eventNotify runs it with the
     * application context for bus ids 148 and 276.
     */
    public void cancelTopicNotificationsAndTasks(Context context) {
        NotificationCanceller notificationCanceller = NotificationCanceller.getInstance();
        notificationCanceller.cancel(1004);
        notificationCanceller.cancel(1005);
        notificationCanceller.cancel(1006);
        notificationCanceller.cancel(1007);

        SlingTaskHelper.cancelUniqueTask(context, "TASK_DAILY_ENGAGEMENT_NOTIFICATION");
        SlingTaskHelper.cancelUniqueTask(context, "TASK_TOPIC_NOTIFICATIONS_SHORT");
        SlingTaskHelper.cancelUniqueTask(context, "TASK_TOPIC_NOTIFICATIONS_LONG");
    }

    /**
     * Writes an empty string rather than removing the key, so after a clear getBranchDeepLink
     * returns the same value as when nothing was ever saved.
     */
    public void clearDeepLink() {
        SettingsManager settingsManager = SettingsManager.getInstance();
        settingsManager.putString("BRANCH_UTTER_DEEP_LINK", "");
    }

    /**
     * The 9149 handler calls this right before saving the new user catalogue, so that new entry
     * replaces whatever UserCatalogueManager held.
     */
    public void clearCatalogueCache() {
        UserCatalogueManager.getInstance().clearCatalogues();
    }

    /**
     * False when no current catalogue exists; otherwise this is the ads flag copied from the first
     * catalogue of the last successful catalogue response.
     */
    public boolean isAdMobsEnabled() {
        CurrentCatalogue currentCatalogue = getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isAdMobsEnabled();
    }

    /**
     * Dispatches by bus id, and any id not listed returns 3. For web service results, type 1 marks
     * a failed call and type 0 a completed call whose status code is checked next. The returned
     * integer differs per id: 1 for catalogues, unlock and group config, 2 for topics, 3 for the
     * notification-cancel events.
     */
    @Override
    public int eventNotify(int busId, Object object) {
        switch (busId) {
            case 148:
            case 276:
                Logger.log(Log.DEBUG, "CatalogueController", "cancelTopicNotificationsAndTasks");
                cancelTopicNotificationsAndTasks(UtterApp.appContext);
                return 3;
            // Result of fetchCatalogues. A failure or a non-200 status notifies event 154. An
            // empty or unparsable body notifies event 153 with null, while success notifies 153
            // with the first catalogue id.
            case 9149: {
                WebServiceResult result = (WebServiceResult) object;
                switch (result.getType()) {
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Failed to get Catalogues ");
                        EventLogger.notifyEvent(8, 154, null);
                        return 1;
                    case 0:
                        int statusCode = result.getStatusCode();
                        if (statusCode != 200) {
                            Logger.log(Log.INFO, "CatalogueController", "Failed to get Catalogues ");
                            EventLogger.notifyEvent(8, 154, null);
                            return 1;
                        }

                        Logger.log(Log.INFO, "CatalogueController", "Catalogue Received");
                        String body = result.getBody().toString();

                        DeviceCatalogueResponse response =
                                JsonUtils.fromJson(body, DeviceCatalogueResponse.class);

                        // Only the first catalogue of the response is expanded: every catalogue is
                        // saved to CatalogueStore, but categories, products, configs, the topic
                        // fetch and the follow-up requests all use catalogues.get(0).
                        if (response != null && response.getCatalogues() != null
                                && !response.getCatalogues().isEmpty()) {

                            Logger.log(Log.ERROR, "CatalogueController", "getCatalogues returned non-empty Catalogue!");
                            List<Catalogue> catalogues = response.getCatalogues();

                            //store catalogues info coming from api in db
                            CatalogueStore catalogueStore = CatalogueStore.getInstance();
                            catalogueStore.saveCatalogues(catalogues);

                            //the first catalogue becomes the current catalogue
                            Catalogue catalogue = catalogues.get(0);

                            //replace existing catalogue with new catalogue forcefully
                            clearCatalogueCache();
                            // Links the session's user name to the first catalogue's id and its
                            // coupon flag.
                            UserCatalogue userCatalogue = new UserCatalogue(
                                    UserSessionManager.getInstance().getUserName(),
                                    catalogue.getCatalogueId(),
                                    catalogue.getIsCoupon());
                            UserCatalogueManager.getInstance().saveCatalogue(userCatalogue);

                            //store categories in db
                            CategoryCache categoryCache = CategoryCache.getInstance();
                            // Categories are saved under the first catalogue's id, and the loop
                            // below saves each category's products under that same catalogue id
                            // and the category's own id.
                            categoryCache.saveCategories(catalogue.getCategories(), catalogue.getCatalogueId());

                            List<Category> categories = catalogue.getCategories();

                            //store products from each category of catalogue
                            for (int i = 0; i < categories.size(); i++) {
                                Category category = categories.get(i);
                                ProductCache productCache = ProductCache.getInstance();
                                productCache.saveProducts(catalogue.getCatalogueId(),
                                        category.getCategoryId(),
                                        category.getProducts());
                            }

                            //delete old chapters and trends
                            ChapterManager chapterManager = ChapterManager.getInstance();
                            // Chapters and trends are cleared before the topic request is sent.
                            // The 9180 result refills them later on a background task, so until it
                            // arrives the stores hold no chapters or trends.
                            chapterManager.clearChapters();
                            TrendRepository trendRepository = TrendRepository.getInstance();
                            trendRepository.clearTrends();

                            //fetch catalogue topics for this catalogue
                            fetchCatalogueTopics(catalogue.getCatalogueId());

                            //store catalogue config information
                            CatalogueConfigs catalogueConfigs = new CatalogueConfigs(catalogue.getCatalogueId());
                            // Flags come from two sources. The timestamp, expert chat, live chat,
                            // share dialog, notifications and journey flags come from the response
                            // itself. Translation, meaning and ads come from the first catalogue.
                            // Expert chat arrives as an int, and only 1 counts as enabled.
                            catalogueConfigs.setCatalogueUpdateTS(response.getTimeStamp());
                            catalogueConfigs.setExpertChatEnabled(response.getIsExpertChatEnabled() == 1);
                            catalogueConfigs.setUtterLiveChatEnabled(response.isUtterLiveChatEnabled());
                            catalogueConfigs.setShareDialogEnabled(response.isShareDialogEnabled());
                            catalogueConfigs.setUtterNotificationsEnabled(response.isUtterNotificationsEnabled());
                            catalogueConfigs.setJourneyEnabled(response.isJourneyEnabled());
                            catalogueConfigs.setTranslationEnabled(catalogue.isTranslationEnabled());
                            catalogueConfigs.setMeaningEnabled(catalogue.isMeaningEnabled());
                            catalogueConfigs.setAdMobsEnabled(catalogue.isAdMobsEnabled());

                            // Must come before resetCurrentCatalogue below, because
                            // getCurrentCatalogue returns null while the configs for the first
                            // catalogue are not stored.
                            catalogueStore.saveCatalogueConfigs(catalogueConfigs);

                            //reset currentcatalogue to the received catalogue id
                            resetCurrentCatalogue();

                            //fetch plans and subscriptions for this catalogue
                            SubscriptionController.getInstance().refreshPlans();

                            //fetch catalogue topic reports from api
                            ProductTopicReportController.getInstance()
                                    .fetchCatalogueTopicReport(catalogue.getCatalogueId());

                            //fetch user product progress (completed topic count) from api
                            ProductProgressController.getInstance()
                                    .fetchUserProductProgress();

                            // group config request
                            getInstance().postGroupConfigRequest();

                            // Follow-up work depends on the response flags: journey catalogues are
                            // fetched with true, live chat starts listening, and notification
                            // scheduling is posted to a BackgroundHandler.
                            if (response.isJourneyEnabled()) {
                                JourneyController.getInstance().fetchAllCatalogues(true);
                            }

                            if (response.isUtterLiveChatEnabled()) {
                                LiveChatCommunicationController.getInstance().startListening();
                            }

                            if(response.isUtterNotificationsEnabled()) {
                                // The posted runnable schedules the engagement notification every
                                // time. It also schedules the purchase-premium task when
                                // LoginController still reports a first login at the moment the
                                // runnable runs.
                                BackgroundHandler backgroundHandler = new BackgroundHandler();
                                backgroundHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginController.getInstance().scheduleEngagementNotification();
                                        boolean isFirstLogin = LoginController.getInstance().isFirstLogin();
                                        if(isFirstLogin) {
                                            SlingTaskHelper.schedulePurchasePremiumPostSignup(UtterApp.appContext);
                                        }
                                    }
                                });
                            }

                            // This only marks the catalogue as needing its bot list fetched in the store. Nothing in
                            // this method queues the downloads.
                            if(catalogue.isAutoBotDownload()){
                                CatalogueStore.getInstance().setBotsFetchListRequired(catalogue.getCatalogueId(), true);
                                Logger.log(8, "CatalogueController", "Fetching bots to download list");
                            }

                            //reset trends and category download status
                            DownloadFileManager.getInstance().resetIncomplete();

                            // Success notifies event 153 with the first catalogue's id; the case
                            // then leaves the inner switch and returns 1 below.
                            EventLogger.notifyEvent(8, 153, catalogues.get(0).getCatalogueId());

                            //firebase storyline event log
                            HashMap<String, Object> propMap = new HashMap<>();
                            // The storyline event gets the first catalogue's name under
                            // FirebaseStorylineController.nameKey.
                            propMap.put(FirebaseStorylineController.nameKey, response.getCatalogues().get(0).getCatalogueName());
                            FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.catalogueFetchedEvent, propMap);

                        } else {
                            //if empty response
                            Logger.log(Log.ERROR, "CatalogueController", "getCatalogues returned empty Catalogue!");
                            EventLogger.notifyEvent(8, 153, null);
                            return 1;
                        }
                }
                return 1;
            }
            // Unlock result. Type 1, and every status other than 200, notifies event 169. Status
            // 200 parses an UnlockCourseResponse, refreshes plans and notifies event 168 with that
            // response. Every path returns 1.
            case 9155: {
                WebServiceResult result = (WebServiceResult) object;
                switch (result.getType()) {
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Failed to Unlock Catalogue");
                        EventLogger.notifyEvent(8, 169, null);
                        return 1;
                    case 0:
                        switch (result.getStatusCode()) {
                            case 200:
                                Logger.log(Log.INFO, "CatalogueController", "Course Unlocked");
                                String resultInBody = (String) result.getBody();
                                UnlockCourseResponse unlockCourseResponse = WebServiceRequest.parseJson(UnlockCourseResponse.class, resultInBody);
                                SubscriptionController.getInstance().refreshPlans();
                                EventLogger.notifyEvent(8, 168, unlockCourseResponse);
                                break;
                            case 400:
                                Logger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Bad request");
                                EventLogger.notifyEvent(8, 169, null);
                                break;
                            case 401:
                                Logger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Unauthorized");
                                EventLogger.notifyEvent(8, 169, null);
                                break;
                            case 403:
                                Logger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Forbidden ");
                                // For 403 the body is parsed as an integer and sent with event
                                // 169, so it must be a plain integer string or Integer.parseInt
                                // throws NumberFormatException.
                                EventLogger.notifyEvent(8, 169, Integer.parseInt(result.getBody().toString()));
                                break;
                            default:
                                Logger.log(Log.INFO, "CatalogueController", "Failed to Unlock Catalogue");
                                EventLogger.notifyEvent(8, 169, null);
                                break;
                        }
                        break;
                }
                return 1;
            }
            // Result of fetchCatalogueTopics, and every path returns 2. On 200 the whole result is
            // handed to SaveCatalogueTopicsTask, so parsing and saving happen off this thread and
            // finish after this method has returned.
            case 9180: {
                WebServiceResult result = (WebServiceResult) object;
                switch (result.getType()) {
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Get Catalogue Topics failed");
                        return 2;
                    case 0:
                        int statusCode = result.getStatusCode();
                        if (statusCode != 200) {
                            Logger.log(Log.INFO, "CatalogueController", "Get Catalogue Topics failed");
                            return 2;
                        }

                        // A new task is made per result, because an AsyncTask instance can only be
                        // executed once; execute uses the default serial executor, so two topic
                        // results are saved one after the other.
                        SaveCatalogueTopicsTask task = new SaveCatalogueTopicsTask();
                        task.execute(result);
                        return 2;
                }
                return 2;
            }
            // Result of postGroupConfigRequest. Failures are only logged, and every path returns
            // 1.
            case 9178: {
                WebServiceResult result = (WebServiceResult) object;
                Object json = result.getBody();

                switch (result.getType()) {
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Get Group Config failed");
                        return 1;
                    case 0:
                        int statusCode = result.getStatusCode();
                        if (statusCode != 200) {
                            Logger.log(Log.INFO, "CatalogueController", "Get Group Config failed");
                            return 1;
                        }

                        // The body is cast to String before parsing, and the profile-mandatory
                        // flag is stored under IS_PROFILE_UPDATE_MANDATORY.
                        GroupConfigResponse groupConfigResponse = JsonUtils.fromJson((String) json, GroupConfigResponse.class);
                        SettingsManager.getInstance().putBoolean("IS_PROFILE_UPDATE_MANDATORY", groupConfigResponse.getIsProfileMandatory());
                        break;
                }
                return 1;
            }
        }
        // Reached by ids not matched above, including any other event delivered on the two
        // registered channels.
        return 3;
    }

    /**
     * The result is routed to eventNotify as bus id 9178. The params map is built first, but an
     * empty user name returns before any request is sent. appId carries the app version code as a
     * string.
     */
    public void postGroupConfigRequest() {
        String userName = UserSessionManager.getInstance().getUserName();

        HashMap<String, Object> params = new HashMap<>();
        params.put("userName", userName);
        params.put("appId", "" + AppConstants.getVersionCode());

        if (StringUtils.isEmpty(userName))
            return;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        WebServiceHelper.getWithOptions(LambdaApi.POST_GROUP_CONFIG.getUrl(), params, headers, 9178, false, false);
    }

    /**
     * False when no current catalogue can be built.
     */
    public boolean isExpertChatEnabled() {
        CurrentCatalogue currentCatalogue = getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isExpertChatEnabled();
    }

    public ArrayList<Category> getCategories(int catalogueId) {
        CategoryCache store = CategoryCache.getInstance();
        return store.getCategories(catalogueId);
    }

    public boolean isMeaningEnabled() {
        CurrentCatalogue currentCatalogue = getInstance().getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isMeaningEnabled();
    }

    public ArrayList<Plan> getPlans(int productId) {
        return PlanStore.getInstance().getPlansForProduct(productId);
    }

    public boolean isShareDialogEnabled() {
        CurrentCatalogue currentCatalogue = getInstance().getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isShareDialogEnabled();
    }

    public ArrayList<Product> getProducts(int catalogueId) {
        ProductCache productCache = ProductCache.getInstance();
        return productCache.getProducts(catalogueId);
    }

    public boolean isTranslationEnabled() {
        CurrentCatalogue currentCatalogue = getInstance().getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isTranslationEnabled();
    }

    public boolean isUtterLiveChatEnabled() {
        CurrentCatalogue currentCatalogue = getInstance().getCurrentCatalogue();
        // reported as enabled while no catalogue is loaded
        return currentCatalogue == null || currentCatalogue.isUtterLiveChatEnabled();
    }

    public ArrayList<Product> getProductsByCategory(int categoryId) {
        return ProductCache.getInstance().getProductsByCategory(categoryId);
    }

    public ArrayList<Trend> getTrends(int chapterId) {
        TrendRepository repository = TrendRepository.getInstance();
        return repository.getTrendsByChapter(chapterId);
    }

    public boolean isUtterNotificationsEnabled() {
        CurrentCatalogue currentCatalogue = getInstance().getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isUtterNotificationsEnabled();
    }

    public ArrayList<Trend> getChapterTrends(int productId) {
        TrendRepository repository = TrendRepository.getInstance();
        return repository.getTrendsByProduct(productId);
    }

    public boolean isCurrentCatalogue(int catalogueId) {
        return getCurrentCatalogueId() == catalogueId;
    }

    public int getTrendCount(int productId) {
        return TrendRepository.getInstance().countTrendsInProduct(productId);
    }

    public boolean isJourneyEnabled() {
        CurrentCatalogue currentCatalogue = getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isJourneyEnabled();
    }

    /**
     * Averages the normalized right count over all of the user's reports for the catalogue. With
     * no reports it returns the rounded 0 before dividing, so the division never sees a zero
     * count. Example: reports of 0.6, 0.9 and 0.3 give 1.8 / 3 = 0.6.
     */
    public float getAverageBotScoreForCatalogue(int catalogueId){
        HashMap<Integer, UserReports> userReports =
                DeviceProgressTracker.getInstance().getUserReportsByKey(UserSessionManager.getInstance().getUserName(),
                        catalogueId);

        float averageRight = 0;
        for (UserReports report : userReports.values()) {
            averageRight += report.getRightCountNormalized();
        }
        if (userReports.size() < 1)
            return MathUtils.round(0F, 1);
        float catalogueReport = (averageRight / userReports.size());
        Logger.log(Log.DEBUG, "CatalogueController", "getAverageBotScoreForCatalogue catalogueId:"
                + catalogueId + " score:" + catalogueReport);
        return MathUtils.round(catalogueReport, 1);
    }

    /**
     * Returns the paid flag set when the current catalogue was built, that is whether any plan was
     * stored at that time. Plan changes made later show only after resetCurrentCatalogue.
     */
    public boolean isPaidCatalogue() {
        CurrentCatalogue currentCatalogue = getCurrentCatalogue();
        return currentCatalogue != null && currentCatalogue.isPaidCatalogue();
    }

    public Catalogue getCatalogueById(int catalogueId){
        return CatalogueStore.getInstance().getCatalogue(catalogueId);
    }

    /**
     * Requires both a subscription catalogue and a paid user; a paid user on any other catalogue
     * is not premium here.
     */
    public boolean isPremiumUser() {
        return (SubscriptionController.getInstance().isSubscriptionCatalogue()
                && SubscriptionController.getInstance().isPaidUser());
    }

    /**
     * Completed topics for the user, divided by the catalogue's topic count and multiplied by 100,
     * returned as a float without rounding or capping. A topic count of 0 returns 0 instead of
     * dividing. Example: 10 completed out of 40 gives 25.0.
     */
    public float getCatalogueCompletionPercentage(int catalogueId) {
        float activeTopicCount = TrendRepository.getInstance()
                .sumTopicCountInCatalogue(catalogueId, false);
        float completedTopicCount = DeviceProgressTracker.getInstance()
                .countTopicsForUser(catalogueId, UserSessionManager.getInstance().getUserName());
        if(activeTopicCount == 0) {
            return 0f;
        } else {
            float progress = (completedTopicCount/activeTopicCount) * 100;
            Logger.log(Log.DEBUG, "CatalogueController", "getCatalogueCompletionPercentage catalogueId: "
                    + catalogueId + " active topics: " + activeTopicCount
                    + " completed topics: " + completedTopicCount + " progress: " + progress);
            return progress;
        }

    }

    /**
     * Reads a comma-separated list of group ids from the remote config key deprecated_group_list
     * and reports whether the user's group id is in it, and a blank value means no group matches.
     * If any entry fails to parse, the whole list is replaced by the fallback list in the catch
     * block. Example: "5,7" parses to 5 and 7, while "5, 7" fails on the leading space, because
     * Integer.parseInt does not trim, so the fallback is used.
     */
    public boolean isDeprecatedGroup(){
        ArrayList<Integer> deprecatedGroupIds = new ArrayList<>();
        String ids = RemoteConfigController.getInstance().getString("deprecated_group_list");
        if(StringUtils.isNotBlank(ids)){
            try {
                String[] idList = ids.split(",");
                for(String id : idList) {
                    deprecatedGroupIds.add(Integer.parseInt(id));
                }
            } catch (Exception e){
                Logger.log(Log.ERROR, "CatalogueController", "error in fetching deprecatedGroupIds: " + e.getMessage());
                deprecatedGroupIds.clear();
                ids = "2,39,42,43,45,46,49";

                String[] idList = ids.split(",");
                for(String id : idList) {
                    deprecatedGroupIds.add(Integer.parseInt(id));
                }
            }
        }
        // The user's group id is matched as an int against the parsed ids; with an empty list the
        // result is false.
        int userGroupId = GroupController.getInstance().getGroupId();
        return deprecatedGroupIds.contains(userGroupId);
    }

    /**
     * Non-forced fetch, which sends the stored catalogue timestamp.
     */
    public void refreshCatalogues() {
        fetchCatalogues(false);
    }

    /**
     * Posts userName and timeStamp as JSON, and the result comes back to eventNotify as bus id
     * 9149. Nothing is sent while no user name is set.
     */
    public void fetchCatalogues(boolean forceUpdate) {
        if (StringUtils.isEmpty(UserSessionManager.getInstance().getUserName())) {
            Logger.log(Log.DEBUG, "CatalogueController", "Cancelling catalogue update since user not set");
            return;
        }

        // forceUpdate sends 0 instead of the stored timestamp; without a current catalogue the
        // stored value is also 0, so both cases send the same request.
        long catalogueUpdateTime = forceUpdate ? 0 : getCatalogueUpdateTs();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        String[] keys = {"userName", "timeStamp"};
        String[] values = {UserSessionManager.getInstance().getUserName(), catalogueUpdateTime + ""};
        Map<String, String> getCatalogueRequestMap = JsonUtils.toMap(keys, values);
        String jsonRequest = JsonUtils.toJson(getCatalogueRequestMap);
        WebServiceHelper.post(DeviceApi.POST_GET_CATALOGUES.getUrl(), jsonRequest, headers, 9149, false);
        Logger.log(Log.DEBUG, "CatalogueController", "getCatalogueNotify " + jsonRequest);
    }

    /**
     * Formats the catalogue id into the topics URL. The result arrives as bus id 9180 and is saved
     * on a background task.
     */
    public void fetchCatalogueTopics(int catalogueId) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.get(String.format(DeviceApi.GET_CATALOGUE_TOPICS.getUrl(), catalogueId), null, headers, 9180, false);
    }

    public void loadRewardedAd(Context context) {
        AdmobHelper.getInstance().loadAd(context, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Defaults to 1 when no current catalogue exists, so hasUnlockedEnoughBots then needs at least
     * one completed script.
     */
    public int getUnlockExpertBotCount() {
        CurrentCatalogue currentCatalogue = getCurrentCatalogue();
        return currentCatalogue != null ? currentCatalogue.getUnlockExpertBotCount() : 1;
    }

    /**
     * Drops the cached value and rebuilds it at once from the stores, so callers must save the
     * catalogues and their configs first; the 9149 handler calls this right after
     * saveCatalogueConfigs.
     */
    public void resetCurrentCatalogue() {
        if (currentCatalogue != null) {
            currentCatalogue = null;
        }
        getCurrentCatalogue();
    }

    /**
     * Returns 0 when no current catalogue exists. fetchCatalogues sends this value as timeStamp,
     * and launchCatalogueScreen treats 0 as the signal to skip the forced plan refresh.
     */
    public long getCatalogueUpdateTs() {
        CurrentCatalogue currentCatalogue = getCurrentCatalogue();
        return currentCatalogue != null ? currentCatalogue.getCatalogueUpdateTS() : 0;
    }

    /**
     * Compares the user's completed script count with the catalogue threshold. Example: a
     * threshold of 3 with 3 completed gives true, 2 completed gives false; with no catalogue the
     * threshold is 1.
     */
    public boolean hasUnlockedEnoughBots() {
        UserBotScriptManager manager = UserBotScriptManager.getInstance();
        UserSessionManager userSessionManager = UserSessionManager.getInstance();
        int unlockedScriptsCount = manager.countCompletedScripts(
                userSessionManager.getUserName());
        int unlockExpertBotCount = getUnlockExpertBotCount();
        return unlockedScriptsCount >= unlockExpertBotCount;
    }

    public ArrayList<CatalogueViewModel> getCatalogueViewModels() {
        ArrayList<Catalogue> catalogues = CatalogueStore.getInstance()
                .getCatalogues();
        ArrayList<CatalogueViewModel> catalogueViewModels = new ArrayList<>();
        for (Catalogue catalogue :
                catalogues) {
            catalogueViewModels.add(new CatalogueViewModel(catalogue));
        }
        return catalogueViewModels;
    }

    /**
     * True at every fourth completed script (4, 8, 12 and so on); 0 completed gives false because
     * of the first check.
     */
    public boolean isBotMilestoneReached() {
        UserBotScriptManager manager = UserBotScriptManager.getInstance();
        UserSessionManager userSessionManager = UserSessionManager.getInstance();
        int unlockedScriptsCount = manager.countCompletedScripts(
                userSessionManager.getUserName());
        Logger.log(Log.DEBUG, "CatalogueController", "Completed bots count " + unlockedScriptsCount);
        return unlockedScriptsCount > 0 && unlockedScriptsCount % 4 == 0;
    }

    public Category getCategory(int categoryId) {
        CategoryCache categoryCache = CategoryCache.getInstance();
        return categoryCache.getCategory(categoryId);
    }

    /**
     * One view model per stored category of the catalogue, in CategoryCache order.
     */
    public ArrayList<CategoryViewModel> getCategoryViewModels(int catalogueId) {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<Category> categories = categoryCache
                .getCategories(catalogueId);
        ArrayList<CategoryViewModel> categoryViewModels = new ArrayList<>();
        for (Category category :
                categories) {
            categoryViewModels.add(new CategoryViewModel(category));
        }
        return categoryViewModels;
    }

    /**
     * Inserts one Chapter per entry, in list order. It then stamps each of that chapter's trends
     * with the catalogue, category and product ids and the chapter's id, and saves it. A chapter
     * whose trend list is null is stored without trends; the chapter list itself must be non-null.
     */
    public void saveChapters(int catalogueId, int categoryId, int productId, List<TrendCategory> chapters) {
        for (int i = 0; i < chapters.size(); i++) {
            TrendCategory chapter = chapters.get(i);
            Chapter c = new Chapter(chapter.getChapterId(), catalogueId, categoryId, productId,
                    chapter.getChapterName(), chapter.getSortKey());

            ChapterManager.getInstance().insertChapter(c);

            ArrayList<Trend> trends = chapter.getTrends();
            if (trends != null) {
                for (Trend t : trends) {
                    t.setCatalogueId(catalogueId);
                    t.setCategoryId(categoryId);
                    t.setProductId(productId);
                    t.setChapterId(c.getChapterId());
                    TrendRepository.getInstance().saveTrend(t);
                }
            }
        }
    }

    /**
     * Passes the static activeCatalogueId, which stays -1 unless assigned elsewhere, as the
     * argument of countReportsSince.
     */
    public int getActiveCatalogueProgress() {
        return DeviceProgressTracker.getInstance().countReportsSince(activeCatalogueId);
    }

    public void saveDeepLink(String deepLink) {
        SettingsManager settingsManager = SettingsManager.getInstance();
        settingsManager.putString("BRANCH_UTTER_DEEP_LINK", deepLink);
    }

    public int countReportsSince(long sinceMillis) {
        return DeviceProgressTracker.getInstance().countReportsSince(sinceMillis);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Runs parseCatalogueTopics off the main thread for a 9180 result; as an inner class it calls
     * the controller's methods directly. Afterwards only the outcome is logged, and a false result
     * triggers no retry.
     */
    private class SaveCatalogueTopicsTask extends AsyncTask<WebServiceResult, Void, Boolean> {

        @Override
        protected Boolean doInBackground(WebServiceResult... catalogueTopicResults) {
            // Only the first argument is read; eventNotify always executes the task with exactly
            // one result.
            return parseCatalogueTopics(catalogueTopicResults[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Logger.log(Log.DEBUG, "CatalogueController", "SaveCatalogueTopicsTask " + success);
        }
    }
}

/*
 * Shows one product as a screen: its header, course progress, plan offer and a scrolling list of
 * chapter headers, topic rows and an optional certificate footer. The product comes from the
 * fragment arguments in onCreate. onCreateView builds the views and starts PrepareTopicsTask,
 * which fills the shared listItems in prepareTopicListData that TopicListAdapter renders, then
 * updateContentVisibility redraws progress and plans. Numeric events in eventNotify rebuild the
 * list after chapter, plan or report updates and run the rewarded-ad unlock through
 * pendingTopicPosition and adRewarded. eventNotify reaches the fragment only between onResume and
 * onPause, when it is the ScrHome event listener.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.ChapterController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.database.DeviceProgressTracker;
import com.dordavia.sling.database.ProductProgressStore;
import com.dordavia.sling.database.TrendRepository;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.ProductInfoViewModel;
import com.dordavia.sling.model.viewmodel.TopicViewModel;
import com.dordavia.sling.ui.paywall.PaywallDialog;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.ExpandableTextView;
import com.dordavia.sling.ui.utils.views.PremiumTagView;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Takes part in three flows: it receives numeric events through eventNotify and onEvent, handles
 * pull-to-refresh through onRefresh, and handles header and dialog clicks through onClick.
 */
public class ProductFragment extends BaseFragment implements EventListener, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,EventCallback
{

    /**
     * Used both as the log tag and as the screen key passed to trackScreen in onResume and
     * stopScreen in onPause, so the two calls match.
     */
    private static final String TAG = "FrgProduct";

    /**
     * Item type codes stored in each CatalogueListItem; getItemViewType returns them and
     * onCreateViewHolder and onBindViewHolder switch on them to choose layout and binding.
     */
    private static final int ITEM_TYPE_CHAPTER = 0;
    private static final int ITEM_TYPE_TOPIC = 1;
    private static final int ITEM_TYPE_FOOTER = 2;

    /**
     * Static, so it is shared by every instance; it is passed as the topic level argument to every
     * TopicViewModel built in prepareTopicListData.
     */
    private static int defaultTopicLevel;

    /**
     * -1 means no device progress entries are known. loadTopicProgress sets it from the progress
     * list size and events 232/233 set it from the event data. A value of -1 makes
     * prepareTopicListData request the server report, and a value of 0 or less makes event 155
     * fetch it too.
     */
    private int trendCount = -1;

    /**
     * Built in onCreate from the Product looked up by id; nearly every method below reads it.
     */
    ProductInfoViewModel product;
    Catalogue catalogue;
    JourneyCatalogue journeyCatalogue;

    /**
     * Starts true and is recalculated in loadTopicProgress, which sets it false once every trend
     * has a local report or progress reaches 100. openCertificate passes it under
     * ScrCertificate.isLockedExtraKey.
     */
    boolean certificateAllowed = true;
    /**
     * Percentage written by loadTopicProgress and shown by updateCourseProgressUi while the course
     * is not yet complete.
     */
    private float courseProgress;

    /**
     * Becomes true as soon as any built topic is a test bot or learn bot, and nothing here sets it
     * back; updateCourseProgressUi shows the final score only when it is true.
     */
    private boolean hasBotTopic;

    /**
     * The adapter holds this same list object, so prepareTopicListData can clear and refill it in
     * place and notifyDataSetChanged then shows the new rows.
     */
    private ArrayList<CatalogueListItem> listItems = new ArrayList<>();

    /**
     * Shown when event 153 starts a chapter update, and dismissed by events 155, 156 and 154.
     */
    private LoadingProgressDialog loadingDialog;

    private View rootView;

    private TopicListAdapter topicAdapter;
    private RecyclerView topicRecyclerView;
    private RelativeLayout planSubscribeSection, catalogueSubscribeSection;

    private TextView emptyListText;

    private LinearLayout detailsSection;
    private com.dordavia.sling.ui.utils.views.TextView actualAmountView, promotionalAmountView, planLabelView;
    private Button buyButton;
    private com.dordavia.sling.ui.utils.views.TextView offerView, validityView;
    private ExpandableTextView descriptionView;
    private ImageView productIconView;
    private PremiumTagView premiumTagView;

    private SwipeRefreshLayout refreshLayout;
    private boolean isRefreshing;
    /**
     * The most recent list-building task. It is replaced on each rebuild, cancelled before the
     * rebuild for events 232/233 while unfinished, and cancelled in onDestroyView.
     */
    private PrepareTopicsTask prepareTask;

    private LinearLayout loadingListView;
    private PermissionActivity hostActivity;

    private LinearLayout courseProgressContainer;
    private ProgressBar courseProgressBar;
    private TextView courseProgressText;
    private ImageView courseCompleteIcon;
    private LinearLayout finalReportContainer;
    private TextView finalScoreText;
    private LinearLayout certificateHeader;

    /**
     * True when any topic has progress status 3 in the device tracker; together with the product's
     * course progress it decides whether the progress bar is shown.
     */
    private boolean hasCompletedTopics;

    private ConfirmationDialog profileDialog;
    private PaywallDialog paywallDialog;

    /**
     * Current topic position of which ad is watched.
     * Resets to -1 once Ad is completed or dismissed.
     */
    private int pendingTopicPosition = -1;
    /**
     * Set by event 317 when an ad reward arrives and cleared by the delayed step of event 316
     * after the unlocked chat opens; 316 shows the paywall again while it is false.
     */
    private boolean adRewarded;

    /**
     * True only for a journey catalogue marked for sequential unlocking; prepareTopicListData then
     * unlocks each topic only after the one before it is completed.
     */
    boolean sequentialUnlocking;


    /**
     * The host activity must be a PermissionActivity or this cast throws; the stored reference is
     * the context for the intents in onClick.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        hostActivity = (PermissionActivity) activity;
    }

    /**
     * Reads EXTRA_PRODUCT_ID, defaulting to -1. If no product is found for the id, it navigates
     * back and returns before registering listeners or loading the catalogue.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            int productId = getArguments().getInt("EXTRA_PRODUCT_ID", -1);
            Product dbProduct = CatalogueController.getInstance().getProduct(productId);
            if (dbProduct == null) {
                getActivity().onBackPressed();
                return;
            }

            product = new ProductInfoViewModel(dbProduct);
        }
        // Paired with unregisterEventListeners in onDestroyView, which must name the same event ids.
        registerEventListeners();
        paywallDialog = new PaywallDialog(getActivity());

        // A journey catalogue is loaded only when the catalogue says it is one; isJourneyCatalogue
        // afterwards just checks that this lookup succeeded.
        catalogue = CatalogueController.getInstance().getCatalogueById(product.getCatalogueId());

        if (catalogue != null && catalogue.isJourneyCatalogue()) {
            journeyCatalogue = JourneyController.getInstance().getJourneyCatalogueById(product.getCatalogueId());
            sequentialUnlocking = journeyCatalogue != null && journeyCatalogue.isSequentialUnlocking();
        }
    }

    /**
     * Must name the same channels as registerEventListeners so no registration outlives the view.
     */
    private void unregisterEventListeners(){
        EventCenter.getInstance().getChannel(8).unregister(this);
        EventCenter.getInstance().getChannel(22).unregister(this);
    }

    /**
     * Registers on channels 8 and 22, each with the argument 1000; onDestroyView removes both
     * through unregisterEventListeners.
     */
    private void registerEventListeners(){
        EventCenter.getInstance().getChannel(8).register(this, 1000);
        EventCenter.getInstance().getChannel(22).register(this, 1000);
    }

    /**
     * @return average final score rounded to one decimal, or zero if no topic report is available
     */
    public String getFormattedReportScore(ProductInfoViewModel product) {
        // Adds up the normalized right count of each chapter trend that has a local report and
        // divides by the number of reports, not the number of trends. Example: reports for trends
        // 1, 2 and 3 scoring 6 and 9 for trends 1 and 2, with trend 3 not in the chapter trends,
        // give (6 + 9) / 3 = 5.0.
        HashMap<Integer, UserReports> reportsHashMap = ProductTopicReportController.getInstance().getLocalReports(product.getId());
        ArrayList<Trend> trends = CatalogueController.getInstance().getChapterTrends(product.getId());
        float avgScore = 0.0f;
        // With no reports or no trends, it returns zero put through the same rounding and
        // formatting as a real score.
        if (null == reportsHashMap || reportsHashMap.isEmpty() || trends.isEmpty()) {
            return UiUtils.formatFloat(MathUtils.round(avgScore, 1));
        }

        float totalScore = 0;

        for (Trend trend : trends) {
            if (reportsHashMap.get(trend.getTrendId()) != null)
                totalScore += reportsHashMap.get(trend.getTrendId()).getRightCountNormalized();
        }

        // The rounding to one decimal happens after the division, so 7.46 becomes 7.5 before
        // formatting.
        avgScore = totalScore / reportsHashMap.size();
        int size = reportsHashMap.size();
        float roundTo = MathUtils.round(avgScore, 1);
        Logger.log(Log.DEBUG, TAG, "getUserReport " + avgScore + " " + size + " " + totalScore + " " + trends.size());

        return String.format("%s", UiUtils.formatFloat(roundTo));
    }

    private boolean isJourneyCatalogue(){
        return journeyCatalogue != null;
    }

    /**
     * Asks for fresh chapters and disables the swipe until a result arrives. isRefreshing tells
     * the event 155 handler this was a user refresh, so it rebuilds the list instead of first
     * fetching reports; events 155, 156 and 154 re-enable the swipe.
     */
    @Override
    public void onRefresh() {
        ChapterController.getInstance().updateChapters(product.getId());
        refreshLayout.setEnabled(false);
        isRefreshing = true;
    }

    /**
     * Returns a topic id to progress status map from the device tracker, and as a side effect
     * updates trendCount, hasCompletedTopics, courseProgress, certificateAllowed, the product's
     * progress and the stored progress record.
     */
    public HashMap<Integer, Integer> loadTopicProgress() {

        HashMap<Integer, Integer> progressMap = new HashMap<>();

        int totalReportsCount = CatalogueController.getInstance().getTotalTopicCount(product.getCatalogueId(), product.getCategoryId(), product.getId());

        ArrayList<DeviceProgressTrackerResponse> list = DeviceProgressTracker.getInstance().getProgressList(product.getCatalogueId(), product.getCategoryId(), product.getId());

        // With no device progress and a total of zero, it returns an empty map and leaves
        // courseProgress, trendCount and certificateAllowed as they were.
        if (!list.isEmpty() || totalReportsCount > 0) {
            trendCount = list.size() > 0 ? list.size() : -1;
            progressMap.clear();
            for (DeviceProgressTrackerResponse response : list) {
                progressMap.put(response.getTopicId(), response.getProgressStatus());
            }

            hasCompletedTopics = progressMap.containsValue(3);
            if (hasCompletedTopics || totalReportsCount > 0) {
                float localReportsCount = ProductTopicReportController.getInstance().countLocalReports(product.getCatalogueId(), product.getCategoryId(), product.getId());
                float trendsInCategory = CatalogueController.getInstance().getTrendCount(product.getId());
                // With no trends in the product it returns before dividing by zero, so progress is
                // neither updated nor stored.
                if (trendsInCategory < 1) {
                    return progressMap;
                }
                // The local percentage is truncated, then the larger of it and the controller's
                // total count is kept. Example: 3 local reports of 8 trends give 37.5, truncated
                // to 37; with a total of 2 the progress stays 37, and with a total of 50 it
                // becomes 50.
                courseProgress = (int) (localReportsCount / trendsInCategory * 100);
                float serverReportCount = totalReportsCount;
                if (courseProgress > serverReportCount) {
                    serverReportCount = (int) courseProgress;
                }
                courseProgress = serverReportCount;
                product.setCourseProgress(serverReportCount);
                // For the example above, 3 of 8 reports and 37 percent leave certificateAllowed
                // true; 8 of 8 reports, or any progress of 100 or more, make it false.
                certificateAllowed = !(localReportsCount == trendsInCategory || courseProgress >= 100);
                // Stores the integer percentage for the signed-in user name with the current time
                // in milliseconds.
                ProductProgressStore.getInstance().updateProgress(new UserProductProgress(
                        UserSessionManager.getInstance().getUserName(),
                        product.getId(),
                        product.getCategoryId(),
                        product.getCatalogueId(),
                        (int) courseProgress,
                        System.currentTimeMillis()
                ));
            }
        }

        return progressMap;
    }

    /**
     * Fills listItems from the given chapters, or from ChapterController when the argument is null
     * as in refreshTopicList and later rebuilds. It returns false only when there are no chapters;
     * otherwise it returns true even if every chapter was skipped, so callers use listItems.size()
     * to decide what to show. It runs on the task's background thread or on the caller's thread
     * from refreshTopicList.
     */
    private boolean prepareTopicListData(ArrayList<Chapter> catalogueChapters) {

        boolean isAdMobsEnabled = CatalogueController.getInstance().isAdMobsEnabled();
        boolean isJourneyCatalogue = isJourneyCatalogue();

        ArrayList<Chapter> chapters;

        if (null == catalogueChapters) {
            chapters = ChapterController.getInstance().getChapters(product.getId());
        } else {
            chapters = catalogueChapters;
        }

        HashMap<Integer, Integer> mapOfProgress = loadTopicProgress();
        // Topics without a local report receive null from this map and are built with no report.
        HashMap<Integer, UserReports> mapOfReports = new HashMap<Integer, UserReports>();

        HashMap<Integer, UserReports> reportMap = ProductTopicReportController.getInstance().getLocalReports(product.getId());
        if (reportMap.size() > 0) {
            mapOfReports.clear();
            mapOfReports.putAll(reportMap);
        }
        // Clearing comes before the empty-chapter return, so a product with no chapters is left
        // with an empty list instead of stale rows.
        listItems.clear();


        int topicsListSize = chapters.size();
        if (topicsListSize <= 0) {
            return false;
        }

        // No device progress is known, so the server report is requested; its result arrives as
        // event 232 or 233, which builds the list again.
        if (trendCount == -1) {
            ProductTopicReportController.getInstance().fetchProductTopicReport(product.getId());
        }

        // Carried across chapter boundaries, so the first topic of a chapter is unlocked only if
        // the last topic of the previous chapter is completed.
        boolean isPreviousTopicCompleted = false;
        for (int i = 0; i < topicsListSize; i++) {
            Chapter chapter = chapters.get(i);
            List<Trend> topics = CatalogueController.getInstance().getTrends(chapter.getChapterId());
            // A chapter whose topic list is null is skipped, header included; a chapter with an
            // empty list still gets its header but no topics.
            if (null == (topics)) {
                Logger.log(Log.ERROR, TAG, "prepareTopicListData trendList empty " + chapter.getChapterId() + " prod id" + product.getId());
                continue;
            }
            listItems.add(new CatalogueListItem(ITEM_TYPE_CHAPTER, chapter.getChapterName()));
            int topicListSize = topics.size();
            if (topicListSize > 0) {
                for (int j = 0; j < topicListSize; j++) {
                    Trend topic = topics.get(j);
                    if (!hasBotTopic && (topic.getIsTestBot() == 1 || topic.getIsLearnBot() == 1))
                        hasBotTopic = true;

                    // First and last are measured over the whole product, not per chapter; the
                    // adapter uses them to hide the timeline above the first topic and below the
                    // last. If the first chapter has no topics, no topic is marked first.
                    boolean isFirstTopic = (i == 0) && (j == 0);
                    boolean isLastTopic = (i == topicsListSize - 1) && (j == topicListSize - 1);
                    if (sequentialUnlocking) {
                        // a topic is unlocked once the previous one is completed; the very first is always unlocked
                        boolean isUnlocked = isPreviousTopicCompleted || (i == 0 && j == 0);
                        TopicViewModel viewModel = new TopicViewModel(isJourneyCatalogue ? 1 : 0, isAdMobsEnabled, topic, defaultTopicLevel, mapOfProgress.get(topic.getTrendId()), mapOfReports.get(topic.getTrendId()), isUnlocked, isFirstTopic, isLastTopic);
                        listItems.add(new CatalogueListItem(ITEM_TYPE_TOPIC, viewModel));
                        // Status 3 means completed. Example: statuses 3, 3, 1 and 0 unlock topics
                        // one, two and three and lock topic four, since topic three is not
                        // completed.
                        isPreviousTopicCompleted = viewModel.getProgressStatus() == 3;
                    } else {
                        // Without sequential unlocking every topic is built with true for the
                        // unlocked argument.
                        listItems.add(new CatalogueListItem(ITEM_TYPE_TOPIC, new TopicViewModel(isJourneyCatalogue ? 1 : 0, isAdMobsEnabled, topic, defaultTopicLevel, mapOfProgress.get(topic.getTrendId()), mapOfReports.get(topic.getTrendId()), true, isFirstTopic, isLastTopic)));
                    }
                }
            }
        }

        // Certified products end the list with a footer row, bound to the certificate container in
        // the view holder.
        if (product.isCertified()) {
            listItems.add(listItems.size(), new CatalogueListItem(ITEM_TYPE_FOOTER, null));
        }
        return listItems.size() > -1;
    }

    /**
     * Builds the list off the main thread. onPreExecute can show the loading view first, and
     * onPostExecute shows the list when items were built or the device is offline. A cancelled
     * task does not reach onPostExecute, since AsyncTask calls onCancelled instead.
     */
    class PrepareTopicsTask extends AsyncTask<Void,Void,Boolean>
    {

        /**
         * chapters may be null, in which case prepareTopicListData reads them from
         * ChapterController.
         */
        boolean shouldShowLoading = true;
        ArrayList<Chapter> chapters;

        public PrepareTopicsTask(boolean shouldShowLoading, ArrayList<Chapter> chapters)
        {
            this.shouldShowLoading = shouldShowLoading;
            this.chapters = chapters;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return prepareTopicListData(chapters);
        }

        @Override
        protected void onPostExecute(Boolean hasItems)
        {
            super.onPostExecute(hasItems);
            // When no chapters were built and the device is online, nothing changes, so the
            // loading view stays until a later event rebuilds the list.
            if(hasItems)
            {
                showTopicList();
                updateContentVisibility(listItems.size()>0);
            }
            else if(!NetworkUtils.isConnected())
            {
                showTopicList();
                updateContentVisibility(listItems.size()>0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(shouldShowLoading)
                showLoading();
        }
    }

    /**
     * Builds the list synchronously on the calling thread and passes the build result straight on,
     * which is true whenever the product has chapters.
     */
    private void refreshTopicList()
    {

        updateContentVisibility(prepareTopicListData(null));
    }

    /**
     * Shows or hides the plan offer and the validity line. Offers are hidden with no plans or on a
     * subscription catalogue, in both cases before the validity line is touched. The first plan in
     * the list is the one offered.
     */
    private void updatePlanSubscriptionUi()
    {
        ArrayList<Plan> planList = CatalogueController.getInstance().getPlansInRange(product.getId(), 2);

        if(null == planList || planList.isEmpty())
        {
            planSubscribeSection.setVisibility(View.GONE);
            return;
        }

        UserPlanSubscription purchasedPlan = SubscriptionController.getInstance().getUserSubscription(product.getCatalogueId(),product.getCategoryId(),product.getId());
        Plan currentPlan = purchasedPlan != null ? SubscriptionController.getInstance().getPlan(purchasedPlan.getPlanId()) : null;

        // An upgrade is offered when nothing was purchased, the purchased plan cannot be found, or
        // the purchased plan has type 1.
        boolean showUpgrade = currentPlan == null || currentPlan.getPlanTypeId() == 1;
        showUpgrade = showUpgrade || purchasedPlan == null;

        if(SubscriptionController.getInstance().isSubscriptionCatalogue())
        {
            planSubscribeSection.setVisibility(View.GONE);
            return;
        }

        // A light buy is offered when the user holds no subscription to this product.
        boolean showLightBuy = !SubscriptionController.getInstance().isSubscriptionCatalogue();
        showLightBuy = showLightBuy && SubscriptionController.getInstance().hasNoSubscription(product.getCatalogueId(),product.getCategoryId(),product.getId());
        

        // a validity of four or more digits is treated as a lifetime plan
        boolean isBasePlanExpiry = String.valueOf(planList.get(0).getPlanValidity()).length() >= 4;
        if(showUpgrade || showLightBuy)
        {
            Plan selectedPlan = planList.get(0);
            planSubscribeSection.setVisibility(View.VISIBLE);

            // The currency symbol depends on the USER_COUNTRY setting; both labels use the same
            // lookup.
            String currencyLabel = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
            String actualCurrencyLabel = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
            double promotionalAmount = selectedPlan.getPromotionalPlanAmount();
            double actualAmount = selectedPlan.getPlanAmount();

            String actualPriceText = "";
            String promotionalPriceText = "";
            // With a promotion both prices are shown, for example a promotional amount of 199 next
            // to an actual amount of 499. Without one the actual amount goes into the promotional
            // view and actualPriceText stays empty, which hides the actual view below.
            if(promotionalAmount > 0)
            {
                promotionalPriceText = currencyLabel+ StringUtils.formatDoubleNoDecimal(promotionalAmount);
                actualPriceText = actualCurrencyLabel + StringUtils.formatDoubleNoDecimal(actualAmount);

            }
            else
            {
                promotionalPriceText = currencyLabel + StringUtils.formatDoubleNoDecimal(actualAmount);
            }

            actualAmountView.setVisibility(View.VISIBLE);

            promotionalAmountView.setVisibility(View.VISIBLE);
            planLabelView.setVisibility(View.GONE);

            // Passes false for showUpgrade, so the offer text comes from the selected plan's
            // validity.
            updateOfferText(selectedPlan,false);


            actualAmountView.setText(actualPriceText);
            promotionalAmountView.setText(promotionalPriceText);
            promotionalAmountView.setTextColor(getResources().getColor(R.color.black));


            buyButton.setText(R.string.btn_buy_upgrade);
            // The highlight covers the whole actual price text, from index 0 to its length, in
            // black, and the promotional price turns to the primary color.
            if(!StringUtils.isEmpty(actualPriceText))
            {
                WordHandler wordHandler = new WordHandler(getActivity());
                SelectedTextIndices indices = new SelectedTextIndices(0,actualAmountView.getText().length());
                ArrayList<SelectedTextIndices> indicesList = new ArrayList<>();
                indicesList.add(indices);

                wordHandler.highlightWords(actualAmountView,indicesList,R.color.black);
                promotionalAmountView.setTextColor(getResources().getColor(R.color.primary));
            }
            else
            {
                actualAmountView.setVisibility(View.GONE);
            }
        }
        else
        {
            planSubscribeSection.setVisibility(View.GONE);
        }

        // Reaching the else branch means showUpgrade is false, which requires purchasedPlan and
        // its plan to be non-null, so the expiry timestamp can be read. The date is shown as
        // day/month/year with an expired or valid-until label.
        if(isBasePlanExpiry || showUpgrade)
            validityView.setVisibility(View.GONE);
        else
        {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date date = new Date(purchasedPlan.getSubscriptionExipryTs());
            int validityLabelId = SubscriptionController.getInstance().isSubscriptionExpired(product.getCatalogueId(),product.getCategoryId(),product.getId())
                    ? R.string.plan_expired_validity : R.string.prod_item_valid_until;

            String label = String.format(getString(validityLabelId), dateFormat.format(date));

            validityView.setText(label);
            validityView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opposite of showLoading: hides the loading placeholder and shows the header and list.
     */
    public void showTopicList()
    {
        loadingListView.setVisibility(View.GONE);
        detailsSection.setVisibility(View.VISIBLE);
        topicRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the header and list and shows the loading placeholder; only called from
     * PrepareTopicsTask.onPreExecute when loading is requested.
     */
    public void showLoading()
    {
        detailsSection.setVisibility(View.GONE);
        topicRecyclerView.setVisibility(View.GONE);
        loadingListView.setVisibility(View.VISIBLE);
    }
    /**
     * Needs rootView inflated and product set; onCreateView calls it right after inflating and
     * before starting the first task.
     */
    void initViews()
    {
        int productIconSize = (int)getResources().getDimension(R.dimen.product_icon);

        refreshLayout = rootView.findViewById(R.id.srlTrend);
        refreshLayout.setOnRefreshListener(this);

        loadingListView = rootView.findViewById(R.id.llLoadingList);
        topicRecyclerView = rootView.findViewById(R.id.rvTopics);
        topicRecyclerView.setHasFixedSize(true);
        topicRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ViewCompat.setNestedScrollingEnabled(topicRecyclerView, false);
        // The adapter gets the fragment's own listItems, so later rebuilds only need
        // notifyDataSetChanged.
        topicAdapter = new TopicListAdapter(getActivity(),listItems);
        topicRecyclerView.setAdapter(topicAdapter);

        emptyListText = rootView.findViewById(R.id.tvEmptyList);

        detailsSection = rootView.findViewById(R.id.llProductDetailsSection);

        planSubscribeSection = rootView.findViewById(R.id.rlPlanSubscribeOption);
        actualAmountView = planSubscribeSection.findViewById(R.id.tvActualAmount);
        promotionalAmountView = planSubscribeSection.findViewById(R.id.tvPromotionalAmount);
        planLabelView = planSubscribeSection.findViewById(R.id.tvLabel);
        buyButton = planSubscribeSection.findViewById(R.id.btnBuy);
        buyButton.setOnClickListener(this);
        offerView = planSubscribeSection.findViewById(R.id.tvOffer);

        validityView = detailsSection.findViewById(R.id.tvValidity);
        courseProgressContainer = rootView.findViewById(R.id.llCourseProgressContainer);
        courseProgressBar = rootView.findViewById(R.id.pbCourseProgress);
        courseProgressText = rootView.findViewById(R.id.tvCourseProgress);
        courseCompleteIcon = rootView.findViewById(R.id.ivCourseProgress);

        finalReportContainer = rootView.findViewById(R.id.llFinalReportContainer);
        finalScoreText = rootView.findViewById(R.id.tvFinalScore);
        finalReportContainer.setOnClickListener(this);

        certificateHeader = rootView.findViewById(R.id.llCertificateContainerHeader);
        certificateHeader.setOnClickListener(this);

        descriptionView = rootView.findViewById(R.id.tvItemText);
        productIconView = rootView.findViewById(R.id.ivProductIcon);
        premiumTagView = rootView.findViewById(R.id.vPremiumTag);

        // The catalogue buy section is looked up only when ads are disabled; otherwise the field
        // stays null, and updatePaymentBottomPadding, which uses it, also runs only when ads are
        // disabled.
        if(!CatalogueController.getInstance().isAdMobsEnabled()) {
            catalogueSubscribeSection = rootView.findViewById(R.id.rlCatalogueSubscribeOption);
            catalogueSubscribeSection.findViewById(R.id.btnCatalogueUnlock).setOnClickListener(this);
        }

        // A null, empty or whitespace-only URL is turned into null, so Glide loads no image and
        // shows the placeholder in the icon view.
        String imgUrl = StringUtils.isEmpty(product.getMediaUrl()) || product.getMediaUrl().trim().length() <= 0?null:product.getMediaUrl();

        Glide
                .with(getActivity())
                .load(imgUrl)
                .apply(new RequestOptions()
                        .centerCrop()
                        .override(productIconSize, productIconSize)
                        .placeholder(R.drawable.product_image_placeholder))
                .into(productIconView);

        descriptionView.setText(product.getDescription());
        updatePremiumTag();

    }

    /**
     * Called from initViews and again on event 108, after plans may have changed.
     */
    private void updatePremiumTag() {
        //if product has paid plans that means it's a premium product
        if (product.hasPaidPlans()) {
            premiumTagView.setVisibility(View.VISIBLE);
            premiumTagView.updatePremiumTextVisibility();
        } else {
            premiumTagView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The loading dialog cannot be cancelled by the user; only chapter update events dismiss
        // it.
        rootView = inflater.inflate(R.layout.frg_product,container,false);
        loadingDialog = new LoadingProgressDialog(rootView.getContext());
        loadingDialog.setMessage(rootView.getContext().getString(R.string.msg_empty_trending_list_while_loading));
        loadingDialog.setCancelable(false);

        initViews();

        // Chapters are read here on the main thread and handed to the task, which then does not
        // fetch them again.
        prepareTask = new PrepareTopicsTask(true,ChapterController.getInstance().getChapters(product.getId()));
        prepareTask.execute();

        // Runs before the task finishes, using values already on the product;
        // updateContentVisibility runs it again once the list is built.
        updateCourseProgressUi();

        return rootView;
    }

    /**
     * Cancels an unfinished task so it does not post its result to destroyed views, and removes
     * the channel registrations made in onCreate.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(prepareTask != null && prepareTask.getStatus() != AsyncTask.Status.FINISHED)
            prepareTask.cancel(true);

        unregisterEventListeners();
    }

    /**
     * Rebuilds the list only if the first task has finished, so the two builds never overlap.
     * Registering with ScrHome here, with the matching null in onPause, limits eventNotify to the
     * resumed state; the host must be a ScrHome.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        AnalyticsHelper.getInstance().trackScreen(getActivity(), TAG,new AnalyticsEvent.Builder().setScreenName(getString(R.string.anl_scr_product)).build());


        if(prepareTask != null)
        {
            if(prepareTask.getStatus() == AsyncTask.Status.FINISHED)
            {
                refreshTopicList();
            }
        }

        if(!CatalogueController.getInstance().isAdMobsEnabled()) {
            updatePaymentBottomPadding();
        }

        ((ScrHome)getActivity()).setEventListener(this);
    }

    /**
     * Returns 1 for codes 155 and 156, 3 for the ad codes 314 to 317 and for unknown codes, and 2
     * for every other handled code.
     */
    @Override
    public int eventNotify(int event, Object data)
    {
        int eventResponse = 2;
        switch (event)

        {
            case 155:
                Logger.log(Log.DEBUG, TAG, "Chapters updated successfully");
                // Posts the work to a Handler on the calling thread's looper so the view changes
                // run as a separate step.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // When the list is visible, the spinner stops, the swipe is re-enabled and
                        // the list scrolls to the top; the loading dialog is dismissed 2000 ms
                        // later unless this was a user refresh.
                        if (topicRecyclerView.getVisibility() == View.VISIBLE) {
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setEnabled(true);
                            topicRecyclerView.scrollToPosition(0);
                            if (!isRefreshing) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog(loadingDialog);
                                    }
                                }, 2000);
                            }
                        } else {
                            refreshLayout.setEnabled(false);
                        }

                        // Without known report data on a non-refresh update, it fetches the report
                        // and leaves the rebuild to event 232/233. Otherwise it ends the refresh
                        // and rebuilds, waiting 2000 ms if a task is still running, and shows the
                        // loading view only when the list is empty.
                        if (trendCount <= 0 && !isRefreshing) {
                            ProductTopicReportController.getInstance().fetchProductTopicReport(product.getId());
                        } else {
                            isRefreshing = false;

                            boolean pendingTask = prepareTask != null && prepareTask.getStatus() != AsyncTask.Status.FINISHED;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    prepareTask = new PrepareTopicsTask(listItems.size() < 1, null);
                                    prepareTask.execute();
                                }
                            }, pendingTask ? 2000 : 0);
                        }
                    }
                });
                eventResponse = 1;
                break;

            // A failed chapter update resets the dialog, the spinner and the refresh flag so the
            // user can swipe again.
            case 156:
                Logger.log(Log.DEBUG, TAG, "Chapters update unsuccessful");
                dismissDialog(loadingDialog);
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                isRefreshing = false;
                eventResponse = 1;
                break;
            // Same reset as 156, but it keeps the return value 2.
            case 154:
                Logger.log(Log.DEBUG, TAG, "Chapters update unsuccessful");
                dismissDialog(loadingDialog);
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                isRefreshing = false;
                break;
            // After a catalogue update, shows the loading dialog and requests chapters; the result
            // comes back as event 155 or 156.
            case 153:

                Logger.log(Log.DEBUG, TAG, "Catalogue updated successfully");
                showDialog(loadingDialog);
                ChapterController.getInstance().updateChapters(product.getId());

                break;
            // Plans changed, so the list and premium tag are rebuilt synchronously; the list
            // rebuild also redraws progress and the plan offer.
            case 108:
                Logger.log(Log.INFO, TAG, "eventNotify: GET_PLAN_SUCCESS");
                refreshTopicList();
                updatePremiumTag();
                break;
            case 232:
            case 233: {
                // data must be an Integer, as the cast unboxes it. Example: 0 with a non-empty
                // list triggers no rebuild, while 0 with an empty list or any non-zero value
                // cancels an unfinished task and rebuilds without the loading view.
                trendCount = (int) data;
                Logger.log(Log.DEBUG, TAG, "GET_PRODUCT_TOPIC_REPORT_SUCCESS : " + trendCount);
                if (trendCount != 0 || listItems.size() <= 0) {
                    if (prepareTask != null && prepareTask.getStatus() != AsyncTask.Status.FINISHED) {
                        prepareTask.cancel(true);
                    }
                    prepareTask = new PrepareTopicsTask(false, null);
                    prepareTask.execute();
                }
                break;
            }

            case 317: {
                eventResponse = 3;
                // The reward flag is set even when no topic is pending, so a following 316 treats
                // the ad as rewarded.
                this.adRewarded = true;
                if (pendingTopicPosition < 0) {
                    Logger.log(Log.ERROR, TAG, "Ad rewarded but topic not set");
                    break;
                }

                // The remembered position must still index a topic row in listItems, as the item
                // is cast to TopicViewModel.
                TopicViewModel topic = (TopicViewModel) listItems.get(pendingTopicPosition).getViewModel();
                if (topic == null) {
                    Logger.log(Log.ERROR, TAG, "Ad rewarded but topic model not found for position: " + pendingTopicPosition);
                    break;
                }

                // Records the topic as unlocked through an ad with SubscriptionController; the
                // chat opens later, when event 316 arrives.
                SubscriptionController.getInstance().addTopicUnlockedByAds(topic.getTopicId());

                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "AD_REWARDED",
                        getContext().getString(R.string.anl_utter_premium_topic_ad_rewarded)).build());
                break;
            }
            case 314:
                eventResponse = 3;
                // data must be an Integer. The value 2 also loads a rewarded ad before the
                // paywall reappears.
                if (((int) data == 2)) {
                    CatalogueController.getInstance().loadRewardedAd(getContext());
                }
                paywallDialog.show();
                UiUtils.showToastWithDuration(getString(R.string.msg_something_went_wrong_try_again), Toast.LENGTH_SHORT);
                break;
            case 315:
                eventResponse = 3;
                // Loads a rewarded ad with the activity as context, unlike 314, which passes the
                // fragment context.
                CatalogueController.getInstance().loadRewardedAd(getActivity());
                break;
            case 316:
                eventResponse = 3;
                // A dismissed ad opens the pending topic's chat only if a reward arrived first
                // through 317; without one the paywall is shown again. The unlocking dialog stays
                // up for 2000 ms before the chat opens and the pending position is reset.
                if (adRewarded) {
                    LoadingProgressDialog dialog = UiUtils.createProgressDialog(getContext(), getString(R.string.msg_loader_unlocking_topic));
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adRewarded) {
                                dialog.dismiss();
                                adRewarded = false;

                                if (pendingTopicPosition < 0) {
                                    Logger.log(Log.ERROR, TAG, "Ad rewarded and dismissed but topic not set");
                                    return;
                                }

                                openBotChat(pendingTopicPosition);
                                pendingTopicPosition = -1;

                            }
                        }
                    }, 2000);
                } else {
                    paywallDialog.show();
                }
                break;
            default:
                eventResponse = 3;
                break;

        }

        return eventResponse;

    }

    /**
     * With showUpgrade true, the unlock label is formatted into the template and the result is
     * formatted into the same template again. Otherwise a plan validity with fewer than four
     * digits gives a valid-for text, in its one-day form for 1, while 1000 or more gives the
     * instant unlock text. With no plan the default unlock text stays.
     */
    private void updateOfferText(Plan plan, boolean showUpgrade){

        String offerText = getString(R.string.lbl_unlock_all_courses_and_topics_no_tick);


        if(showUpgrade){
            String formatStr = getString(R.string.lbl_unlock_all_x_courses_now_no_tick);
            formatStr = String.format(formatStr, CatalogueController.getInstance().getUnlockCountLabel(false));
            offerText=String.format(getString(R.string.lbl_unlock_all_x_courses_now_no_tick), formatStr);
        }
        else if(plan != null && !showUpgrade) {
            boolean isBasePlanExpiry = String.valueOf(plan.getPlanValidity()).length() < 4;
            if(isBasePlanExpiry){
                offerText = String.format(
                        getString(plan.getPlanValidity() == 1? R.string.prod_item_valid_for_single_day: R.string.prod_item_valid_for),
                        plan.getPlanValidity());
            } else {
                offerText = getString(R.string.lbl_unlock_all_topics_instantly);
            }
        }

        offerView.setText(offerText);
    }

    /**
     * position must index a topic item in listItems. The Trend is looked up by topic id and passed
     * to the chat. The result comes back to onActivityResult under request code 1.
     */
    public void openBotChat(int position)
    {
        // Logs the tapped topic's name and list position before the chat opens.
        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Home","LST_ITEM_CLICKED",
                String.format(getString(R.string.anl_bot_list_item_clicked), ((TopicViewModel)listItems.get(position).getViewModel()).getName(),
                        String.valueOf(position)
                )).build());


        Intent intent = new Intent(getActivity(),ScrBotChatConversation.class);
        // The Trend is read again from TrendRepository by topic id instead of being taken from the
        // view model, and is passed as EXTRA_TREND.
        Trend trend = TrendRepository.getInstance().getTrendById(((TopicViewModel) listItems.get(position).getViewModel()).getTopicId());
        intent.putExtra("EXTRA_TREND",trend);

        startActivityForResult(intent,1);

    }

    /**
     * Clears the ScrHome listener set in onResume so events stop reaching a paused fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), TAG);
        ((ScrHome)getActivity()).setEventListener(null);
    }

    /**
     * For request code 1 with RESULT_OK, the returned extras must include "trend" and a boolean
     * "isBotTrend"; the unboxing cast fails if the flag is missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 1:
                    final Trend trend = (Trend) data.getExtras().get("trend");
                    final boolean isBotTrend = (boolean) data.getExtras().get("isBotTrend");
                    // For a bot trend the chat is opened again 500 ms later with the returned
                    // trend and request code 1 again, so each OK result can open another chat.
                    if (isBotTrend) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getActivity(), ScrBotChatConversation.class);
                                intent.putExtra("EXTRA_TREND", trend);
                                startActivityForResult(intent, 1);
                            }
                        }, 500);
                    }
                    break;
            }

    }

    @Override
    public void onEvent(int eventCode, final Object object)
    {
        switch (eventCode)
        {
            // Connection events turn the swipe on only for CONNECTED or RECONNECTED and off for
            // every other state; other event codes are ignored.
            case 101:

                ConnectionState connectionState = (ConnectionState) object;

                refreshLayout.setEnabled(connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Both the plan buy button and the catalogue unlock button log the product name and
            // open ScrMyPlan.
            case R.id.btnBuy:
            case R.id.btnCatalogueUnlock: {
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Home", "BTN_CLICKED",
                        getActivity().getResources().getString(R.string.anl_product_buy_btn_clicked))
                        .addCustomDimension(7, product.getName()).build());
                ScrMyPlan.launch(getActivity(), getString(R.string.anl_payment_options_from_product), 2);
            }
            break;

            // The positive button of the profile dialog from showCompleteProfileDialog; the dialog
            // is dismissed and dropped before the profile editor opens.
            case R.id.btnPositive:
            {
                dismissDialog(profileDialog);
                profileDialog = null;
                Intent intent = new Intent(hostActivity, ScrSettings.class);
                intent.putExtra("EXTRA_EDIT_PROFILE", true);
                startActivity(intent);
                return;
            }

            case R.id.llFinalReportContainer:
            {
                Intent intent = new Intent(hostActivity, ScrUserReportFeedback.class);
                intent.putExtra("EXTRA_PRODUCT_ID", product.getId());
                startActivity(intent);
                return;
            }

            case R.id.llCertificateContainerHeader:
            {
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Home", "BTN_CLICKED",
                        getActivity().getResources().getString(R.string.anl_certificate_header_btn_clicked))
                        .build());
                openCertificate();
                return;
            }
        }

    }

    /**
     * Shows the progress bar only when the product has topics and either a completed topic or
     * progress above zero. It ends by always calling updatePlanSubscriptionUi, so progress and the
     * plan offer are redrawn together.
     */
    private void updateCourseProgressUi()
    {
        if(product.getTotalTopicCount() > 0 && (hasCompletedTopics || product.getCourseProgress() > 0))
        {
            // A complete course switches to the green style and shows the certificate header for
            // certified products. The final score appears only when a bot topic exists and the
            // formatted score is not "0", and the score is computed a second time for the text.
            if (product.getCourseProgress() >= 100.0f) {
                courseProgressBar.setProgress(100);
                courseProgressText.setText(R.string.lbl_course_completed);
                courseProgressText.setTextColor(getResources().getColor(R.color.green_course_complete));
                courseCompleteIcon.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) courseProgressText.getLayoutParams();
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.margin_5), 0, 0, 0);
                courseProgressText.setLayoutParams(layoutParams);
                courseProgressBar.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.course_progress_selector_green));
                courseProgressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.course_progress_progress_selector_green));
                certificateHeader.setVisibility(product.isCertified()?View.VISIBLE:View.GONE);

                if (hasBotTopic && !getFormattedReportScore(product).equals("0")) {
                    finalReportContainer.setVisibility(View.VISIBLE);
                    finalScoreText.setText(String.format("%s /10", getFormattedReportScore(product)));
                } else {
                    finalReportContainer.setVisibility(View.GONE);
                }
            } else {
                // While not complete, the text and bar use the courseProgress field from
                // loadTopicProgress, truncated to an int for the bar.
                courseProgressText.setText(UiUtils.formatFloat(courseProgress) + getResources().getString(R.string.lbl_percent_complete));
                courseProgressBar.setProgress((int) courseProgress);
                courseProgressText.setTextColor(getResources().getColor(R.color.black));
                courseProgressBar.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.course_progress_selector));
                courseProgressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.course_progress_progress_selector));
                courseCompleteIcon.setVisibility(View.GONE);
            }
            courseProgressContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            courseProgressContainer.setVisibility(View.GONE);
        }

        updatePlanSubscriptionUi();
    }

    /**
     * items and getItemCount() both refer to the fragment's listItems. Rows are a chapter header, a topic or
     * a certificate footer.
     */
    public class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        /**
         * Replaced in the constructor by the fragment's list, so both names refer to the same
         * rows.
         */
        private ArrayList<CatalogueListItem> items = new ArrayList<>();

        public TopicListAdapter(Context context, ArrayList<CatalogueListItem> items)
        {
            this.items = items;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
        {
            // Unknown view types fall back to the topic row layout.
            int layoutId = R.layout.topic_list_item;
            switch (viewType)
            {
                case ITEM_TYPE_CHAPTER:
                    layoutId = R.layout.product_chapter_item;
                    break;
                case ITEM_TYPE_TOPIC:
                    layoutId = R.layout.topic_list_item;
                    break;
                case ITEM_TYPE_FOOTER:
                    layoutId = R.layout.layout_trendlist_footer;
                    break;
            }

            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId,parent,false);

            return new TopicListViewHolder(v,viewType);
        }

        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).getItemType();
        }

        /**
         * Chapter rows take the chapter name and topic rows take their view model; the footer
         * needs no binding because its click listener is set when the holder is created.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {

            int viewType = getItemViewType(position);
            TopicListViewHolder viewHolder = (TopicListViewHolder) holder;
            switch (viewType)
            {
                case ITEM_TYPE_CHAPTER:
                    String chapterName = (String) items.get(position).getViewModel();
                    viewHolder.chapterNameText.setText(chapterName);
                    rootView.setOnClickListener(null);
                    break;
                case ITEM_TYPE_TOPIC:
                    TopicViewModel topicModel = (TopicViewModel) items.get(position).getViewModel();

                    // The row's tag stores the bound position; the click handler reads it back to
                    // index listItems.
                    viewHolder.topicRow.setTag(position);

                    viewHolder.topicIconView.setImageResource(topicModel.getTopicIconResId());
                    viewHolder.topicNameText.setText(topicModel.getName());
                    viewHolder.topicNameText.setTextColor(getResources().getColor(topicModel.getTextColorResId()));

                    // The score view is first made visible only for bot topics, then setTextOrHide
                    // hides it again if there is no score text.
                    UiUtils.setViewVisible(viewHolder.testScoreText, topicModel.isBotTopic());

                    UiUtils.setImageResourceOrHide(viewHolder.lockedIconView, topicModel.getLockedIconResId());
                    UiUtils.setImageResourceOrHide(viewHolder.completionIconView, topicModel.getCompletionIconResId());
                    UiUtils.setTextOrHide(viewHolder.testScoreText, topicModel.getTestScore());

                    viewHolder.timelineUpView.setVisibility(topicModel.isFirstTopicInChaptersList() ? View.INVISIBLE : View.VISIBLE);
                    viewHolder.timelineDownView.setVisibility(topicModel.isLastTopicInChaptersList() ? View.INVISIBLE : View.VISIBLE);

                    break;
            }
        }

        @Override
        public int getItemCount() {

            // Counts the fragment's listItems directly, which is the same list as items.
            return listItems.size();
        }

        /**
         * Only the views for the holder's type are looked up and the rest stay null, so bind code
         * must touch only fields for that type.
         */
        class TopicListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {

            RelativeLayout topicRow;


            TextView topicNameText,testScoreText;
            ImageView topicIconView,lockedIconView,completionIconView;

            View timelineUpView,timelineDownView;
            TextView chapterNameText;

            LinearLayout certificateContainer;

            public TopicListViewHolder(View itemView,int viewType)
            {
                super(itemView);
                switch (viewType)
                {
                    case ITEM_TYPE_CHAPTER:
                        chapterNameText = (TextView)itemView.findViewById(R.id.tvTopicName);
                        break;
                    case ITEM_TYPE_TOPIC:
                        topicRow = (RelativeLayout) itemView.findViewById(R.id.rlParent);
                        topicRow.setOnClickListener(this);
                        topicNameText = (TextView) itemView.findViewById(R.id.tvTopicName);
                        testScoreText = (TextView) itemView.findViewById(R.id.tvTestScore);
                        topicIconView = (ImageView) itemView.findViewById(R.id.ivTopicIcon);
                        lockedIconView = (ImageView)itemView.findViewById(R.id.ivTopicLocked);
                        completionIconView = (ImageView)itemView.findViewById(R.id.ivCompletionStatus);
                        timelineUpView = itemView.findViewById(R.id.vTimelineUp);
                        timelineDownView = itemView.findViewById(R.id.vTimelineDown);

                        break;

                    case ITEM_TYPE_FOOTER:
                        certificateContainer = (LinearLayout)itemView.findViewById(R.id.llCertificateContainer);
                        certificateContainer.setOnClickListener(this);
                        break;
                }

            }

            /**
             * Footer clicks open the certificate at once. Other clicks read the position tag set
             * in onBindViewHolder, so only topic rows reach the lookup below.
             */
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v)
            {

                switch (v.getId())
                {
                    case R.id.llCertificateContainer:
                        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Home","BTN_CLICKED",
                                getActivity().getResources().getString(R.string.anl_certificate_footer_btn_clicked)).build());
                        openCertificate();
                        return;
                }
                int position = (int)v.getTag();
                CatalogueListItem listItem = listItems.get(position);

                if(null == listItem ) {
                    return;
                }

                switch (listItem.getItemType())
                {
                    case ITEM_TYPE_TOPIC: {

                        TopicViewModel item = (TopicViewModel) listItem.getViewModel();
                        // With no signed-in user the tap is ignored; an incomplete profile shows
                        // the profile dialog instead of opening the topic.
                        UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
                        if (user == null) {
                            return;
                        }

                        boolean profileComplete = LoginController.getInstance().isProfileCompleteOrOptional(user);
                        if (!profileComplete) {

                            showCompleteProfileDialog();
                            return;
                        }
                        // Only bot topics respond to taps: unlocked ones open the chat, and locked
                        // ones do nothing except when ads are enabled outside a journey.
                        if (item.isBotTopic()) {

                            if (isJourneyCatalogue()) {
                                if (!item.isLocked()) {
                                    openBotChat(position);
                                }

                            } else {
                                if (CatalogueController.getInstance().isAdMobsEnabled()) {
                                    if (!item.isLocked()) {
                                        openBotChat(position);
                                    } else {
                                        // With ads enabled, a locked topic shows the paywall and
                                        // remembers its position so the ad events 317 and 316 can
                                        // unlock and open it.
                                        paywallDialog.show();
                                        pendingTopicPosition = position;
                                        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "DIALOG_SHOWN",
                                                getContext().getString(R.string.anl_paywall_watch_ad_dialog_shown)).build());
                                    }
                                } else {
                                    if (!item.isLocked()) {
                                        openBotChat(position);
                                    }
                                }
                            }

                            return;
                        }
                        break;
                    }
                    case ITEM_TYPE_FOOTER:
                        break;
                }

            }

        }

    }

    /**
     * True shows the header, redraws progress and plans, and notifies the adapter; false hides the
     * header and shows the empty-list text. The list view's own visibility is not changed here.
     */
    private void updateContentVisibility(boolean shouldShow)
    {
        if(shouldShow)
        {
            emptyListText.setVisibility(View.GONE);
            detailsSection.setVisibility(View.VISIBLE);
            updateCourseProgressUi();
            topicRecyclerView.getAdapter().notifyDataSetChanged();
        }
        else
        {
            detailsSection.setVisibility(View.GONE);
            emptyListText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started from the activity, so no result comes back to this fragment; certificateAllowed is
     * passed under isLockedExtraKey with the product id.
     */
    public void openCertificate()
    {
        Intent intent = new Intent(getActivity(), ScrCertificate.class);

        intent.putExtra(ScrCertificate.isLockedExtraKey,certificateAllowed);
        intent.putExtra(ScrCertificate.productIdExtraKey,product.getId());

        getActivity().startActivity(intent);
    }

    private void updatePaymentBottomPadding(){

        // The catalogue buy sheet is shown to non-premium users of a product with paid plans, and
        // the list gets bottom padding of the sheet's dimension only while the sheet is visible.
        boolean showCatalogueBuy = !CatalogueController.getInstance().isPremiumUser() && product.hasPaidPlans();

        UiUtils.setViewVisible(catalogueSubscribeSection, showCatalogueBuy);

        // Resources are read only while attached to an activity.
        if(getActivity() != null) {
            topicRecyclerView.setPadding(0, 0, 0, showCatalogueBuy ? (int) getResources().getDimension(R.dimen.product_screen_payment_bottom_sheet_RV_bottom_padding) : 0);
        }
    }

    private void showCompleteProfileDialog() {

        // Built on the UI thread. The fragment is passed to the dialog, and onClick's btnPositive
        // case dismisses it and opens the profile editor.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                profileDialog = new ConfirmationDialog(getActivity(), 0,
                        ProductFragment.this.getString(R.string.err_complete_your_profile_to_start_session),
                        ProductFragment.this.getString(R.string.dlg_update_profile),
                        false, ProductFragment.this);

                profileDialog.setCanceledOnTouchOutside(true);
                profileDialog.show();
            }
        });

    }


}

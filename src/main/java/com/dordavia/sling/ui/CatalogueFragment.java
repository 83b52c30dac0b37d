/*
 * Shows the catalogue screen as a RecyclerView of rows: an optional banner row, an active-course
 * row, a PVC row, category rows and an offer row. loadCatalogue starts a CatalogueLoadTask. Its
 * background step builds the rows from the controllers, and its UI step hands them to the adapter
 * only when at least one catalogue exists. The positions of the special rows are kept in
 * bannerIndex, activeCourseIndex, pvcIndex and offerIndex, and every in-place update (resume
 * refresh, PVC refresh, flash-sale ticks, event 235) writes through them, so any row inserted or
 * removed outside a full build must shift them. EventCenter events arrive in eventNotify, and
 * callbacks from the host ScrCatalogue arrive in onEvent. Subscriptions are made in onCreateView
 * and dropped in onDestroyView, together with the running load and the countdown timer.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.ProductProgressController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.RemotePagesController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.CatalogueBannerItem;
import com.dordavia.sling.model.catalogue.PVCCategoryVM;
import com.dordavia.sling.model.catalogue.TopicInfo;
import com.dordavia.sling.model.remotepages.nps.wire.RemotePage;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChatConversation;
import com.dordavia.sling.ui.utils.CallbackCountDownTimer;
import com.dordavia.sling.util.ApplicationUpgradeHelper;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.util.ArrayList;

/**
 * The fragment passes itself as the click listener to its dialogs, as the refresh listener to the
 * SwipeRefreshLayout, and as the listener of the flash-sale countdown, so all of those callbacks
 * land in the methods below.
 */
public class CatalogueFragment extends BaseFragment implements EventListener,
        EventCallback, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CallbackCountDownTimer.Listener {

    private static final String TAG = "FrgCatalogue";

    /**
     * Used by the scroll listener to pause and resume Glide loads; it is set by the cast in
     * onAttach, so a host that is not a PermissionActivity throws ClassCastException there.
     */
    private PermissionActivity hostActivity;

    /**
     * Created by startFirstChat when no topic info exists yet; events 155 and 156 dismiss it.
     */
    private LoadingProgressDialog chapterProgressDialog;

    RecyclerView catalogueList;
    LinearLayout loadingLayout;
    /**
     * Ticks once per second while a flash sale is shown; onTick and onFinish drive the offer row
     * through updateFlashSaleBanner.
     */
    private CallbackCountDownTimer flashSaleTimer;
    /**
     * Milliseconds left at the last tick; onFinish sets it to 0, which makes updateFlashSaleBanner
     * swap in the payment banner.
     */
    private long flashSaleMillisLeft;
    /**
     * Written on the background thread by loadCatalogueViewModels and read in onPostExecute; while
     * it is 0 a finished load leaves the adapter and the loading layout as they were.
     */
    private int catalogueCount;
    boolean arrivingFromLogin;

    /**
     * Set just before the migration request in onClick (dialog 9876), so that the events which end
     * the request know whether a progress dialog and toast belong to it.
     */
    private boolean awaitingMigration;
    private LoadingProgressDialog migrateProgressDialog;

    /**
     * Held so that onDestroyView can cancel an unfinished build and event 102 can skip starting a
     * second one.
     */
    private CatalogueLoadTask loadTask;
    LinearLayoutManager layoutManager;
    CatalogueListAdapter adapter;

    /**
     * This is compared in refreshOnResume to detect a change in the number of banner items. Every
     * build that fills the list overwrites it.
     */
    private int bannerCount = 2;
    private RemotePageDialog npsDialog;
    private NotifyDialog pvcUpgradeDialog;
    private TextNotifyDialog newCatalogueDialog;

    /**
     * Set by event 208 and cleared on pause, when the chat opens, or when no topic can be found;
     * event 155 opens the first chat only while it is true.
     */
    private boolean startChatPending = false;

    private TextNotifyDialog shareAppDialog;

    /**
     * Adapter positions of the special rows, each -1 when that row is absent; applyRowIndexes sets
     * them after a build and shiftRowIndexes moves them when the banner row is added or removed in
     * place.
     */
    private int bannerIndex = -1, activeCourseIndex = -1, offerIndex = -1, pvcIndex = -1;
    private MessageDialog fetchFailedDialog;
    SwipeRefreshLayout refreshLayout;
    View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the Glide calls in the scroll listener, which check that this activity is not
        // destroyed or finishing.
        this.hostActivity = (PermissionActivity) activity;
    }

    @Override
    public void onRefresh() {
        // Starts refreshes of the catalogues, the chat list and the remote pages for the current
        // group. Pull-to-refresh stays disabled until events 153, 154, 108 or 109 enable it again.
        CatalogueController.getInstance().refreshCatalogues();
        int groupId = GroupController.getInstance().getGroupId();
        PublicVideoChatController.getInstance().fetchChatListAndNotify(groupId, false);
        RemotePagesController.getInstance().fetchRemotePages(groupId);
        refreshUi();
        refreshLayout.setEnabled(false);
    }

    public void showCatalogueList() {
        loadingLayout.setVisibility(View.GONE);
        catalogueList.setVisibility(View.VISIBLE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_catalogue, null);
        setHasOptionsMenu(true);
        setupViews();
        subscribeToEvents();
        Bundle extras = getArguments();
        // Coming from login without a successful group change, the loading layout stays up and the
        // list is built later by finishRefreshing when event 108 or 109 arrives.
        if (extras != null && extras.getBoolean("EXTRA_ARRIVING_FROM_LOGIN")) {
            if (extras.getBoolean("EXTRA_APPLY_GROUP_CHANGE_SUCCESS")) {
                loadCatalogue();
            } else {
                showLoading();
            }
            // While this is set, onResume skips the new-catalogue dialog. Event 108 clears it.
            arrivingFromLogin = true;
        } else {
            loadCatalogue();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // AsyncTask.cancel makes the framework skip onPostExecute, so a late build cannot touch
        // the destroyed views.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        unsubscribeFromEvents();
        // Without this, onTick would keep updating the adapter after the view is gone.
        cancelFlashSaleTimer();
    }


    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        catalogueList.setVisibility(View.GONE);
    }


    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), TAG);
        // Dropping the flag here means a chapters update that arrives after leaving the screen
        // does not open a chat.
        startChatPending = false;
    }

    @Override
    public void onFinish() {
        Logger.log(Log.DEBUG, TAG, "Catalogue onFinish true");
        // Zero is at or below the 1000 ms threshold in updateFlashSaleBanner, so the countdown
        // text is replaced by the payment banner.
        flashSaleMillisLeft = 0;
        // With pending expiry set, updateFlashSaleTimer will not start the timer again after the
        // next build.
        SubscriptionController.getInstance().setPendingExpiry(true);
        updateFlashSaleBanner();
        refreshWalkthroughItemForFlashSale();
    }


    private void updateFlashSaleTimer() {
        // The countdown runs only when the journey is off, the trial is blocked and no expiry is
        // pending; in every other case a running timer is stopped.
        boolean show = !CatalogueController.getInstance().isJourneyEnabled() && SubscriptionController.getInstance().isTrialBlocked()
                && !SubscriptionController.getInstance().getPendingExpiry();
        if (show) {
            startFlashSaleTimer(SubscriptionController.getInstance().getFlashSaleTimeLeft());
        } else {
            cancelFlashSaleTimer();
        }
    }


    private void sendNpsEvent() {
        // Sends event 297 with the NPS flag; eventNotify handles that event and opens the NPS
        // dialog when the flag is true and the screen is resumed.
        EventLogger.notifyEvent(8, 297, RemotePagesController.getInstance().shouldShowNps());
    }

    /**
     * Refreshes the catalogue items when the screen is returned to, e.g. after a product was opened.
     */
    private void refreshOnResume() {
        // The selected index holds the id of the opened product, as refreshProductProgress
        // compares it with getProductId; -1 means nothing was opened. Without an active-course
        // row, a full rebuild is the only way to add one.
        int index = CatalogueController.getInstance().getSelectedIndex();
        if (index != -1 && activeCourseIndex == -1) {
            loadCatalogue();
            CatalogueController.getInstance().setSelectedIndex(-1);
            return;
        }
        // refresh only if banners have been modified
        ArrayList<CatalogueBannerItem> bannerItems = CatalogueController.getInstance().getBannerItems(getActivity());
        // Only the count is compared, so banners that change but keep their number leave the row
        // untouched.
        boolean refreshBanners = (bannerCount != bannerItems.size());
        if (refreshBanners) {
            bannerCount = bannerItems.size();
            adapter.setBanners(bannerItems);
            // The same rule as buildCatalogueItems applies: a banner row exists only for two or
            // more banner items. Example: going from 1 to 3 items with no banner row inserts one
            // at 0, and each other row index moves down by one.
            if (bannerItems.size() > 1) {
                if (bannerIndex != -1) {
                    adapter.notifyItemChanged(bannerIndex);
                } else if (!adapter.getItems().isEmpty()) {
                    bannerIndex = 0;
                    adapter.getItems().add(bannerIndex, new CatalogueListItem(0, null));
                    adapter.notifyItemInserted(bannerIndex);
                    shiftRowIndexes(1);
                }
            } else if (bannerIndex != -1) {
                adapter.getItems().remove(bannerIndex);
                adapter.notifyItemRemoved(bannerIndex);
                bannerIndex = -1;
                shiftRowIndexes(-1);
            }
        }
        if (index != -1) {
            if (adapter.getItems().isEmpty()) {
                // nothing loaded yet
                return;
            }
            try {
                // get the position for product Item
                int productItemPosition = findProductItemPosition();
                //Refresh that specific product view
                refreshProductProgress(productItemPosition);
            } catch (Exception e) {
                Logger.log(8, TAG, " handleIsToBeRefreshedOnResume " + e.getMessage());
            }

            // Cleared so that the next resume does not repeat the product and course refresh.
            CatalogueController.getInstance().setSelectedIndex(-1);

            // refresh the active course item into the list
            ArrayList<CourseViewModel> courseViewModels = ProductProgressController.getInstance().getCourseViewModels(getActivity());
            if (courseViewModels.isEmpty()) {
                // active courses are gone although the row was added: reload the whole list
                if (activeCourseIndex != -1)
                    loadCatalogue();
                return;
            }
            // The active-course row always follows the banner row: position 1 with a banner and 0
            // without. The early return above guarantees that this row already exists, so set()
            // replaces it rather than overwriting a category.
            activeCourseIndex = bannerIndex + 1;
            adapter.getItems().set(activeCourseIndex, new CatalogueListItem(7, new ActiveCourseViewModel(courseViewModels)));
            adapter.notifyItemChanged(activeCourseIndex);
        }
        // we need to refresh the PVC list with data from PVC module
        updatePvcList(PublicVideoChatController.getInstance().hasChats());
    }

    /**
     * Only bannerIndex is left out, because the banner row at position 0 is the row being inserted
     * or removed; indexes of absent rows stay -1.
     */
    private void shiftRowIndexes(int delta) {
        if (activeCourseIndex != -1)
            activeCourseIndex += delta;
        if (pvcIndex != -1)
            pvcIndex += delta;
        if (offerIndex != -1)
            offerIndex += delta;
    }

    private void applyRowIndexes(ArrayList<CatalogueListItem> items) {
        // Reads the positions back from item types: 0 banner, 7 active course, 8 PVC and the first
        // 5 for the offer. The locals in buildCatalogueItems never reach these fields, so this is
        // where they are set.
        bannerIndex = activeCourseIndex = pvcIndex = offerIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            int type = items.get(i).getItemType();
            if (type == 0) bannerIndex = i;
            else if (type == 7) activeCourseIndex = i;
            else if (type == 8) pvcIndex = i;
            else if (type == 5 && offerIndex == -1) offerIndex = i;
        }
    }


    private void updatePvcList(final boolean hasFinishedLoading) {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        // With no PVC row, a rebuild happens only if chats now exist; otherwise the list already
        // matches.
        if (pvcIndex == -1) {
            // no PVC row in the list yet; reload so that it can be added
            if (hasFinishedLoading)
                loadCatalogue();
            return;
        }

        // the list has a PVC row but there are no chats anymore
        if (!hasFinishedLoading) {
            loadCatalogue();
            return;
        }

        // The in-place update needs adapter.getItemViewType(pvcIndex) to give 8, the item type
        // buildCatalogueItems uses for the PVC row.
        if (adapter == null || adapter.getItems().isEmpty() || adapter.getItemViewType(pvcIndex) != 8)
            return;
        PVCCategoryVM pvcCategory = CatalogueController.getInstance().getPvcCategory();
        // Chats exist but the controller has no PVC category to show, so the row is rebuilt from
        // scratch.
        if (pvcCategory == null) {
            loadCatalogue();
            return;
        }
        // Gives null when the PVC row has no bound view, for example when it is scrolled off
        // screen; in that case nothing is changed here.
        RecyclerView.ViewHolder holder = catalogueList.findViewHolderForAdapterPosition(pvcIndex);
        if (holder == null)
            return;
        PvcCategoryViewHolder pvcHolder = (PvcCategoryViewHolder) holder;
        UiUtils.setViewVisible(pvcHolder.seeAllView, pvcCategory.isSeeAllEnabled());
        // Only the nested adapter of the bound view is updated; the outer list is not notified.
        pvcHolder.adapter.setItems(pvcCategory.getPVCList());
    }


    private void finishRefreshing() {
        // Does nothing with no activity attached, which leaves pull-to-refresh disabled after
        // onRefresh.
        Activity activity = getActivity();
        if (activity != null) {
            // Reloads the list, stops the spinner and enables pull-to-refresh on the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    loadCatalogue();
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(true);
                }
            });
        }
    }

    private boolean showShareAppDialog() {
        // Shown only while the feature is enabled, the user has not tapped or closed it before,
        // and an activity is attached. The true result tells onResume to hold back the NPS event.
        if (CatalogueController.getInstance().isShareDialogEnabled() && UserSettings.getInstance().getShowShareDialog() && getActivity() != null) {
            if (shareAppDialog == null) {
                // Built once with dialog id 23878, which onClick reads from the view tag to tell
                // this dialog's buttons apart.
                shareAppDialog = new TextNotifyDialog(getActivity(), 23878, R.string.dlg_share_app_message,
                        R.string.dlg_share_app_sub_message, R.string.dlg_share_app_button_text, true,
                        R.drawable.ic_share_app_illustration_v, true, true, this, this);
            }
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Catalogue", "DIALOG_SHOWN", getContext().getString(R.string.anl_share_app_dialog_shown)).build());
            showDialog(shareAppDialog);
            return true;
        }
        return false;
    }


    private void subscribeToEvents() {
        // Registered in onCreateView and unregistered in onDestroyView, so events reach this
        // fragment only while its view exists.
        EventCenter.getInstance().getChannel(6).register(this, 1000);
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(5).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }


    private void setupViews() {
        // rootView must be inflated before this runs, since every view is looked up in it.
        loadingLayout = rootView.findViewById(R.id.layoutGettingCatalogue);
        catalogueList = rootView.findViewById(R.id.rvCatalogue);
        catalogueList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // A tap during a fling (SCROLL_STATE_SETTLING) stops the fling; returning false
                // leaves the touch for the rows.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        && recyclerView.getScrollState() == 2) {
                    recyclerView.stopScroll();
                }
                return false;

            }
        });
        // Fixed size and a cache of 20 row views cut down on layout and rebinding while scrolling.
        catalogueList.setHasFixedSize(true);
        catalogueList.setItemViewCacheSize(20);
        catalogueList.setDrawingCacheEnabled(true);
        catalogueList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide.with rejects a destroyed activity, so the check comes first. Image
                // requests pause while the user drags and resume when idle or settling.
                if (hostActivity != null && (!hostActivity.isDestroyed() && !hostActivity.isFinishing())) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        Glide.with(hostActivity).resumeRequests();
                    } else {
                        Glide.with(hostActivity).pauseRequests();
                    }
                }
            }
        });
        refreshLayout = rootView.findViewById(R.id.srlCatalogue);
        refreshLayout.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        catalogueList.setLayoutManager(layoutManager);
        // The adapter starts empty; the first CatalogueLoadTask fills it.
        adapter = new CatalogueListAdapter(getActivity(), new ArrayList<CatalogueListItem>());
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.non_premium_catalogue_decoration);
        catalogueList.addItemDecoration(new DividerItemDecoration(divider));
        catalogueList.setAdapter(adapter);
    }

    /**
     * Runs in doInBackground and builds the rows in a fixed order: banner, active course, PVC,
     * categories, offer. Each row index is -1 when its row is absent. Categories without
     * products are left out. With no activity attached, an empty list comes back and
     * catalogueCount keeps its previous value.
     */
    private ArrayList<CatalogueListItem> buildCatalogueItems() {
        ArrayList<CatalogueListItem> itemList = new ArrayList<>();
        // These locals shadow the row index fields, which onPostExecute sets on the UI thread.
        int bannerIndex, activeCourseIndex, pvcIndex, offerIndex;
        FragmentActivity activity = getActivity();
        if (activity == null)
            return itemList;
        ArrayList<CatalogueBannerItem> bannerItems = CatalogueController.getInstance().getBannerItems(activity);

        // Initialize original Category Items
        ArrayList<CatalogueViewModel> catalogueViewModels = loadCatalogueViewModels();
        // Category rows are appended first, and each row inserted at the front later pushes them
        // down. Example: 3 categories, 2 banners, active courses and a PVC category give
        // categories at 0–2, then 1–3 after the banner, 2–4 after the course row and 3–5 after the
        // PVC row.
        for (int i = 0; i < catalogueViewModels.size(); i++) {
            for (CategoryViewModel categoryVM : catalogueViewModels.get(i).getCategories()) {
                if (categoryVM.hasProducts())
                    itemList.add(new CatalogueListItem(3, categoryVM));
            }
        }

        // the banner row goes first when there is more than one banner item
        if (!bannerItems.isEmpty() && bannerItems.size() > 1) {
            bannerIndex = 0;
            itemList.add(0, new CatalogueListItem(0, null));
        } else
            bannerIndex = -1;

        ArrayList<CourseViewModel> courseViewModels = ProductProgressController.getInstance().getCourseViewModels(activity);
        if (courseViewModels.size() > 0) {
            // bannerIndex + 1 gives 0 without a banner row and 1 with one.
            activeCourseIndex = bannerIndex + 1;
            itemList.add(activeCourseIndex, new CatalogueListItem(7, new ActiveCourseViewModel(courseViewModels)));
        } else
            activeCourseIndex = -1;

        pvcIndex = -1;
        PVCCategoryVM pvcCategory = CatalogueController.getInstance().getPvcCategory();
        if (pvcCategory != null) {
            // The PVC row follows the active-course row if there is one, otherwise the banner row,
            // otherwise it is first.
            pvcIndex = (activeCourseIndex == -1) ? (bannerIndex + 1) : (activeCourseIndex + 1);
            itemList.add(pvcIndex, new CatalogueListItem(8, pvcCategory));
        }
        // the offer banner goes two rows after the first category item
        offerIndex = -1;
        // Continuing the example: the first category at 3 sets offerIndex to 5, and at i = 5 the
        // offer is inserted there, giving categories at 3, 4 and 6. If the list is too short to
        // reach offerIndex, or buildHomeBanner returns null, no offer row is added.
        for (int i = 0; i < itemList.size(); i++) {
            if (offerIndex == -1) {
                if ((itemList.get(i).getItemType() == 3)) {
                    offerIndex = i + 2;
                }
            }

            if (i == offerIndex) {
                CatalogueBannerItem bannerItem = CatalogueController.getInstance().buildHomeBanner(activity, catalogueViewModels);
                if (bannerItem != null) {
                    itemList.add(offerIndex, new CatalogueListItem(5, bannerItem));
                    break;
                }
            }
        }
        return itemList;
    }

    /**
     * Only the latest task is kept in loadTask. onDestroyView cancels it, and event 102 checks it to avoid
     * overlapping loads.
     */
    private void loadCatalogue() {
        // execute() queues tasks on AsyncTask's serial executor, so builds run one after another
        // rather than at the same time.
        loadTask = new CatalogueLoadTask();
        loadTask.execute();
    }

    /**
     * An inner class, so each stage reads and writes this fragment's fields: the background stage
     * sets catalogueCount, and the UI stage sets the row indexes and the adapter.
     */
    class CatalogueLoadTask extends AsyncTask<Void, Void, ArrayList<CatalogueListItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The timer stops during the build because the offer row position may change;
            // onPostExecute starts it again once offerIndex is valid.
            cancelFlashSaleTimer();
            showLoading();
        }

        @Override
        protected ArrayList<CatalogueListItem> doInBackground(Void... voids) {
            return buildCatalogueItems();
        }


        @Override
        protected void onPostExecute(ArrayList<CatalogueListItem> catalogueListItems) {
            super.onPostExecute(catalogueListItems);
            // With zero catalogues the loading layout stays visible and the adapter keeps its old
            // rows.
            if (catalogueCount >= 1) {
                showCatalogueList();
                // Indexes are updated before the adapter gets the rows, so in-place updates never
                // use positions from the previous list.
                applyRowIndexes(catalogueListItems);
                ArrayList<CatalogueBannerItem> bannerItems = CatalogueController.getInstance().getBannerItems(getActivity());
                bannerCount = bannerItems.size();
                // Banners are only handed over when a banner row exists to show them.
                if (bannerIndex != -1)
                    adapter.setBanners(bannerItems);
                adapter.setItems(catalogueListItems);
                adapter.notifyDataSetChanged();
                updateFlashSaleTimer();
            }
        }
    }

    private void updateFlashSaleBanner() {
        int size = adapter.getItems().size();
        // The offer row must exist, lie inside the list and still have item type 5, or the cast
        // below would fail.
        if (size <= 0 || getActivity() == null || getActivity().isFinishing() || offerIndex == -1
                || offerIndex >= size
                || adapter.getItemViewType(offerIndex) != 5)
            return;

        // True while more than 1000 ms remain. Example: a tick at 65000 ms sets the timer text in
        // place, while a tick at 800 ms or onFinish's 0 replaces the row with a payment banner
        // built from all plans.
        boolean shortTimerLeft = flashSaleMillisLeft > 1000L;
        if (shortTimerLeft) {
            // Mutates the banner object already in the list, so no new list item is needed for a
            // tick.
            CatalogueBannerItem paymentBanner = ((CatalogueBannerItem) adapter.getItems().get(offerIndex).getViewModel());
            String timerMessage = String.format(getString(R.string.msg_flash_sale_timer), TimeUtils.formatDuration(flashSaleMillisLeft));
            paymentBanner.setOfferText(timerMessage);
        } else {
            adapter.getItems().set(offerIndex, new CatalogueListItem(5,
                    CatalogueController.getInstance().buildPaymentBanner(getString(R.string.lbl_upgrade_to_premium), PlanStore.getInstance().getAllPlans(),
                            true)));
        }
        // The payload lets the adapter rebind only the changed part of the row rather than the
        // whole row.
        adapter.notifyItemChanged(offerIndex, "PAYLOAD_PAYMENT_REMINDER_ITEM_CHANGE");
    }

    private void refreshWalkthroughItemForFlashSale() {
        // Banner items are read again after the sale ends and the banner row is rebound; without a
        // banner row there is nothing to update.
        if (bannerIndex == -1)
            return;
        Logger.log(Log.DEBUG, TAG, "refreshSecondWalkthroughItemForFlashSale");
        ArrayList<CatalogueBannerItem> bannerItems = CatalogueController.getInstance().getBannerItems(getActivity());
        adapter.setBanners(bannerItems);
        adapter.notifyItemChanged(bannerIndex);
    }

    private boolean showNewCatalogueDialog() {
        // Offered only to non-premium users in a deprecated group; the true result lets callers
        // skip the share dialog or the deep link.
        if (SubscriptionController.getInstance().isPremium() || getActivity() == null || !CatalogueController.getInstance().isDeprecatedGroup())
            return false;
        if (newCatalogueDialog == null) {
            // Dialog id 9876 routes its action button to the migration request in onClick.
            newCatalogueDialog = new TextNotifyDialog(getActivity(), 9876, R.string.msg_we_have_a_new_catalogue, -1,
                    R.string.dlg_btn_ok, false, R.drawable.ic_group_change_illustration, false,
                    false, this, null);
        }
        showDialog(newCatalogueDialog);
        return true;
    }


    private void showToast(@StringRes final int messageResId) {
        // Posted to the UI thread so event handlers can call it from any thread; it does nothing
        // when detached.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtils.showToastResource(messageResId, Toast.LENGTH_SHORT);
            }
        });
    }


    private void openTopicChat(@Nullable TopicInfo topicInfo) {
        // A null argument falls back to the first topic; if that is also missing, a toast is shown
        // and the pending first chat is dropped.
        if (topicInfo == null)
            topicInfo = CatalogueController.getInstance().getFirstTopicInfo();
        if (topicInfo == null) {
            UiUtils.showToastResource(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            startChatPending = false;
            return;
        }
        Trend topic = topicInfo.getTopic();
        int productId = topicInfo.getProductId();
        int courseId = topicInfo.getCategoryId();
        int catalogueId = topicInfo.getCatalogueId();
        // Paid users always go to the chat; other users reach the plan screen instead when the
        // topic is locked for its catalogue, category and product.
        if (SubscriptionController.getInstance().isPaidUser()) {
            ScrBotChatConversation.start(getActivity(), topic, true);
        } else if (topic.isTrendLocked(catalogueId, courseId, productId)) {
            ScrMyPlan.launch(getActivity(), getString(R.string.anl_payment_options_from_walkthrough), 2);
        } else {
            ScrBotChatConversation.start(getActivity(), topic, true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.Builder screenEvent = new AnalyticsEvent.Builder();
        screenEvent.setScreenName(getString(R.string.anl_scr_catalogue));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), TAG, screenEvent.build());
        // Pull-to-refresh is only offered while connected; onEvent 101 updates this later.
        refreshLayout.setEnabled(CommunicationController.getInstance().isConnected());
        // set the callback for handling of refresh
        ((ScrCatalogue) getActivity()).setEventListener(this);
        refreshOnResume();
        refreshUi();
        // During a mandatory update, none of the dialogs below are shown.
        if (ApplicationUpgradeHelper.isMandatoryUpdate())
            return;
        // Closes a new-catalogue dialog left open from before; showNewCatalogueDialog then decides
        // again whether it applies.
        dismissDialog(newCatalogueDialog);
        boolean isNewCatalogueDialogShown = false, isShareAppDialogShown = false;
        // Only one prompt is shown, in this priority: new catalogue, then share app, then NPS.
        if (!arrivingFromLogin) {
            isNewCatalogueDialogShown = showNewCatalogueDialog();
        }
        if (!isNewCatalogueDialogShown)
            isShareAppDialogShown = showShareAppDialog();

        // nps event - only sent when share app and new catalogue dialogs are not visible
        if (!isNewCatalogueDialogShown && !isShareAppDialogShown) {
            // The Handler binds to the main looper since onResume runs there; the NPS event goes
            // out 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendNpsEvent();
                }
            }, 500);
        }
    }


    @Override
    public int eventNotify(int eventType, Object data) {
        switch (eventType) {
            // Only pull-to-refresh is restored here; the list itself is not rebuilt in this case.
            case 153:
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                Logger.log(Log.INFO, TAG, "eventNotify CATALOGUES_UPDATED");
                return 2;

            case 154:
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                // The retry dialog appears only if the user has no stored catalogue at all.
                showFetchFailedDialog();
                Logger.log(Log.INFO, TAG, "eventNotify CATALOGUES_UPDATE_FAILURE");
                return 2;

            case 168:
                // Rebinds every row from the current items without rebuilding them.
                adapter.notifyDataSetChanged();
                Logger.log(Log.DEBUG, TAG, "catalogue unlock success");
                return 3;

            case 107:
            case 147:
            case 149:
            case 152:
                // These events end a pending migration. The toast shows only if a migration was
                // waiting, and the new-catalogue dialog is offered again, still subject to its own
                // checks.
                if (awaitingMigration) {
                    showToast(R.string.msg_something_went_wrong);
                }
                awaitingMigration = false;
                dismissDialog(migrateProgressDialog);
                showNewCatalogueDialog();
                return 3;

            case 109:
                // Rebuilds the list; if a migration was waiting, it is handled the same way as the
                // cases above.
                finishRefreshing();
                Logger.log(Log.ERROR, TAG, "eventNotify: GET_PLAN_FAILURE");
                if (awaitingMigration) {
                    dismissDialog(migrateProgressDialog);
                    showNewCatalogueDialog();
                    awaitingMigration = false;
                    showToast(R.string.msg_something_went_wrong);
                }
                return 2;

            case 108:
                // Also rebuilds the list. After a migration only the progress dialog closes;
                // otherwise a stored deep link is opened once and cleared, but only when the
                // new-catalogue dialog was not shown.
                arrivingFromLogin = false;
                finishRefreshing();
                Logger.log(Log.ERROR, TAG, "eventNotify: GET_PLAN_SUCCESS");
                if (awaitingMigration) {
                    dismissDialog(migrateProgressDialog);
                    awaitingMigration = false;
                } else if (!showNewCatalogueDialog()) {
                    String deeplinkUrl = CatalogueController.getInstance().getBranchDeepLink();
                    FragmentActivity activity = getActivity();
                    if (activity != null && StringUtils.isNotBlank(deeplinkUrl)) {
                        ((ScrCatalogue) activity).handleDeepLink(Uri.parse(deeplinkUrl));
                        CatalogueController.getInstance().clearDeepLink();
                    }
                }
                return 2;
            case 155:
                Logger.log(Log.DEBUG, TAG, "Chapters CHAPTERS_UPDATED_SUCCESS");
                if (chapterProgressDialog != null)
                    dismissDialog(chapterProgressDialog);
                // The progress dialog is closed first so it does not stay up while the screen is
                // paused.
                if (!isResumed())
                    return 2;
                // open the chat only when a first chat start is pending
                if (startChatPending) {
                    openTopicChat(null);
                    startChatPending = false;
                }
                return 2;
            case 156:
                Logger.log(Log.DEBUG, TAG, "Chapters CHAPTERS_UPDATE_FAILURE");
                if (chapterProgressDialog != null)
                    dismissDialog(chapterProgressDialog);
                return 2;

            case 208:
                Logger.log(Log.DEBUG, TAG, "Chapters START_FIRST_CHAT");
                // When topic info already exists the chat opens at once; otherwise a progress
                // dialog waits and the flag lets event 155 open the chat.
                startFirstChat();
                startChatPending = true;
                return 1;

            case 235:
                // The update is ignored unless courseId is at least 1 and an active-course row
                // exists.
                int courseId = (Integer) data;
                // just update the active courses row
                if (courseId < 1 || getActivity() == null || activeCourseIndex < 0 || adapter == null || adapter.getItems().isEmpty())
                    return 2;
                // The whole active-course row is rebuilt from the current course models rather
                // than only the given course.
                ArrayList<CourseViewModel> courseViewModels = ProductProgressController.getInstance().getCourseViewModels(getActivity());
                adapter.getItems().set(activeCourseIndex, new CatalogueListItem(7, new ActiveCourseViewModel(courseViewModels)));
                adapter.notifyItemChanged(activeCourseIndex);
                return 2;

            case 282:
                // data is unboxed as a boolean and passed to updatePvcList as whether any chats
                // exist.
                boolean hasFinishedLoading = (boolean) data;
                Logger.log(Log.DEBUG, TAG, "PVC list refreshed");
                updatePvcList(hasFinishedLoading);
                return 3;

            case 297:
                boolean shouldShowNps = (boolean) data;
                if (NetworkUtils.isConnected() && shouldShowNps && isFragmentActive() && isResumed()) {
                    // Built once from the current remote page; the dismiss listener clears it so
                    // the next event builds a fresh dialog.
                    if (npsDialog == null){
                        RemotePage remotePage = RemotePagesController.getInstance().getRemotePage();
                        if (remotePage != null) {
                            npsDialog = new RemotePageDialog(getActivity(), remotePage);
                            npsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    npsDialog = null;
                                }
                            });
                        }
                    }
                    showDialog(npsDialog);
                }
                Logger.log(Log.DEBUG, TAG, "showNPSDialog " + shouldShowNps);
                return 3;

            case 298:
                if (isFragmentActive() && isResumed()) {
                    if (pvcUpgradeDialog == null) {
                        // Dialog id 291324 routes its action button to the plan screen in onClick.
                        pvcUpgradeDialog = new NotifyDialog(getActivity(), 291324, getString(R.string.lbl_pvc_upgrade_to_premium),
                                getString(R.string.btn_upgrade_now), true, R.drawable.pvc_payment_dlg_image, true, this, null);
                        pvcUpgradeDialog.resizeBanner();
                        pvcUpgradeDialog.setActionAllCaps(false);
                    }
                    showDialog(pvcUpgradeDialog);
                }
                return 3;

            case 292:
                if (isFragmentActive() && isResumed())
                    ((NavigationMenuActivity) getActivity()).showLoadingDialog();
                return 3;

            case 293:
                UiUtils.showToastResource(R.string.msg_profile_updated, Toast.LENGTH_SHORT);
                if (isFragmentActive() && isResumed()) {
                    // The chat opens only while resumed, and the current chat id is cleared only
                    // in that case.
                    ScrPublicVideoChatConversation.start(getActivity(), PublicVideoChatController.getInstance().getCurrentChatId());
                    PublicVideoChatController.getInstance().setCurrentChatId(null);
                }
                return 3;

            case 294:
                // data carries the message text shown in the toast; the current chat id is cleared
                // either way.
                String cause = (String) data;
                UiUtils.showToastWithDuration(cause, Toast.LENGTH_SHORT);
                PublicVideoChatController.getInstance().setCurrentChatId(null);
                return 3;
        }
        return 3;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPositiveDlgBtnText:
                // The retry button's tag holds the MessageDialog itself, while the other buttons
                // carry an int dialog id.
                onFetchDialogButton((MessageDialog) view.getTag());
                break;

            case R.id.btnAction:
                int dialogId = (int) view.getTag();
                switch (dialogId) {
                    case 9876:
                        dismissDialog(newCatalogueDialog);
                        // One progress dialog is reused across migration attempts.
                        if (migrateProgressDialog == null) {
                            migrateProgressDialog = new LoadingProgressDialog(getActivity());
                        }
                        migrateProgressDialog.setMessage(getString(R.string.msg_please_wait));
                        showDialog(migrateProgressDialog);
                        // Set before the request starts, so the events that end it always see a
                        // migration as pending.
                        awaitingMigration = true;
                        GroupController.getInstance().applyPromoCode(UserSessionManager.getInstance().getUserName(), "migrate_old_group");
                        break;

                    case 23878:
                        dismissDialog(shareAppDialog);
                        if (getActivity() != null) {
                            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Catalogue", "DIALOG_TAPPED", getContext().getString(R.string.anl_share_app_dialog_tapped)).build());
                            UiUtils.shareText(getActivity());
                            // After sharing once, the share dialog is not offered again.
                            UserSettings.getInstance().setShowShareDialog(false);
                        }
                        break;

                    case 291324:
                        dismissDialog(pvcUpgradeDialog);
                        if (isFragmentActive())
                            ScrMyPlan.launch(getActivity(), view.getContext().getString(R.string.anl_payment_options_from_pvc_paywall_dlg), 2);
                        break;
                }
                break;

            case R.id.ivCancel:
                int dialogTag = (int) view.getTag();
                // Closing the share dialog also stops it from being offered again.
                if (dialogTag == 23878) {
                    dismissDialog(shareAppDialog);
                    UserSettings.getInstance().setShowShareDialog(false);
                }
                break;
        }
    }

    private void setRefreshEnabled(final boolean enableRefresh) {
        if (!enableRefresh)
            refreshLayout.setEnabled(false);
        else
            refreshLayout.setEnabled(true);
    }

    @Override
    public void onEvent(int eventType, Object data) {
        // Callbacks from ScrCatalogue, registered in onResume.
        switch (eventType) {
            case 101:
                ConnectionState state = (ConnectionState) data;
                // Pull-to-refresh is enabled only for the CONNECTED and RECONNECTED states.
                setRefreshEnabled(state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED);
                break;

            case 102:
                // A rebuild starts only when none is running, so repeated callbacks do not queue
                // extra loads.
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                    loadCatalogue();
                break;
        }
    }


    // ==================    Flash Sale Business Logic ================ //
    @Override
    public void onTick(long millisUntilFinished) {
        // Stored so that updateFlashSaleBanner can format the remaining time.
        flashSaleMillisLeft = millisUntilFinished;
        updateFlashSaleBanner();
    }

    private void startFlashSaleTimer(long expiry) {
        Logger.log(Log.DEBUG, TAG, "startFlashPlanSaleExpiryTimer");
        // Any running timer is replaced; the new one counts down the given time with one tick
        // every 1000 ms.
        cancelFlashSaleTimer();
        flashSaleTimer = new CallbackCountDownTimer(expiry, 1000L, this);
        flashSaleTimer.start();
    }

    private void refreshProductProgress(int position) {
        // The row at position must be a category row, as findProductItemPosition only returns
        // those; -1 throws here.
        ArrayList<ProductViewModel> productViewModels = ((CategoryViewModel) adapter.getItems().get(position).getViewModel()).getProducts();
        for (int i = 0; i < productViewModels.size(); i++) {
            ProductViewModel productViewModel = productViewModels.get(i);
            // Only the first product whose id equals the selected index has its progress reset
            // before the row is rebound.
            if (productViewModel.getProductId() == CatalogueController.getInstance().getSelectedIndex()) {
                productViewModel.initProductProgress();
                break;
            }
        }
        ((CategoryViewModel) adapter.getItems().get(position).getViewModel()).setProducts(productViewModels);
        adapter.notifyItemChanged(position);
    }


    private void cancelFlashSaleTimer() {
        Logger.log(Log.DEBUG, TAG, "cancelFlashPlanSaleExpiryTimer");
        // The field keeps the cancelled timer; startFlashSaleTimer replaces it.
        if (flashSaleTimer != null)
            flashSaleTimer.cancel();
    }

    public void refreshUi() {
    }


    private void unsubscribeFromEvents() {
        EventCenter.getInstance().getChannel(3).unregister(this);
        EventCenter.getInstance().getChannel(6).unregister(this);
        EventCenter.getInstance().getChannel(5).unregister(this);
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Runs on the background thread via buildCatalogueItems. It sets catalogueCount and fills each
     * catalogue with its categories and each category with products chosen by the
     * subscription-catalogue and paid flags.
     */
    private ArrayList<CatalogueViewModel> loadCatalogueViewModels() {
        ArrayList<CatalogueViewModel> viewModels = CatalogueController.getInstance().getCatalogueViewModels();
        catalogueCount = viewModels.size();
        boolean isIelts = SubscriptionController.getInstance().isSubscriptionCatalogue();
        boolean isPaid = SubscriptionController.getInstance().isPaidUser();
        if (catalogueCount > 0) {
            for (CatalogueViewModel catalogue : viewModels) {
                int catalogueId = catalogue.getCatalogueId();
                ArrayList<CategoryViewModel> categories = CatalogueController.getInstance().getCategoryViewModels(catalogueId);
                catalogue.setCategories(categories);
                for (CategoryViewModel category : categories) {
                    ArrayList<ProductViewModel> products = CatalogueController.getInstance().getProductViewModels(catalogueId,
                            category.getCategoryId(), isIelts, isPaid);
                    category.setProducts(products);
                }
            }
        }
        return viewModels;
    }

    /**
     * Returns the first category row holding a product whose id equals the selected index, or -1
     * when none does or there is no adapter.
     */
    private int findProductItemPosition() {
        int productItemPosition = -1;
        if (adapter != null) {
            ArrayList<CatalogueListItem> itemList = adapter.getItems();
            for (int i = 0; i < itemList.size(); i++) {
                CatalogueListItem item = itemList.get(i);
                if (item.getItemType() != 3)
                    continue;
                ArrayList<ProductViewModel> products = ((CategoryViewModel) item.getViewModel()).getProducts();
                for (ProductViewModel product : products) {
                    if (product.getProductId() == CatalogueController.getInstance().getSelectedIndex()) { // the category holding the selected product
                        return i;
                    }
                }
            }
        }
        return productItemPosition;
    }

    public void startFirstChat() {
        TopicInfo topicInfo = CatalogueController.getInstance().getFirstTopicInfo();
        if (topicInfo == null) {
            // A new non-cancellable progress dialog is made on each call; events 155 and 156
            // dismiss it.
            chapterProgressDialog = new LoadingProgressDialog(getActivity());
            chapterProgressDialog.setMessage(getString(R.string.lbl_starting_session));
            chapterProgressDialog.setCanceledOnTouchOutside(false);
            chapterProgressDialog.setCancelable(false);
            showDialog(chapterProgressDialog);
        } else {
            openTopicChat(topicInfo);
        }
    }

    private void showFetchFailedDialog() {
        // Shown only when no catalogue is stored for the user; one dialog with id 8675 is built
        // once and reused.
        if (!CatalogueController.getInstance().hasCatalogue(UserSessionManager.getInstance().getUserName())) {
            if (fetchFailedDialog == null) {
                MessageDialog.Builder builder = new MessageDialog.Builder(getActivity(), 8675);
                builder.setMessage(getString(R.string.dlg_fetch_catalogue_failed));
                builder.setPositiveText(getString(R.string.dlg_btn_retry));
                builder.setClickListener(this);
                builder.setCancelable(false);
                builder.setCanceledOnTouchOutside(false);
                fetchFailedDialog = builder.build();
            }
            showDialog(fetchFailedDialog);
        }
    }


    private void onFetchDialogButton(MessageDialog dialog) {
        switch (dialog.getDialogId()) {
            case 8675:
                // When offline, a toast is shown and the dialog stays open so the user can retry;
                // otherwise the dialog closes, the loading layout shows and a forced fetch starts.
                if (!NetworkUtils.isConnected()) {
                    UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                } else {
                    dismissDialog(dialog);
                    showLoading();
                    CatalogueController.getInstance().fetchCatalogues(true);
                }
                break;
        }
    }
}

/*
 * Shows one journey catalogue as a timeline of category headers, product rows and an optional
 * certificate footer, reacting to events received on EventCenter channels 3 and 8. onCreateView
 * reads the catalogue id from the arguments and registers for both channels. If the journey is
 * already fetched, it rebuilds the list at once; otherwise it shows the loader, asks
 * JourneyController to fetch, and waits for a later event to call refreshList. refreshList runs
 * LoadCatalogueTask, which builds the items on a background thread and hands them to
 * JourneyCatalogueAdapter on the UI thread. Event 303 shows a retry dialog, and event 306 shows an
 * upgrade dialog that leads to ScrMyPlan.
 */
package com.dordavia.sling.ui.journey;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.MessageDialog;
import com.dordavia.sling.ui.NavigationMenuActivity;
import com.dordavia.sling.ui.NotifyDialog;
import com.dordavia.sling.ui.ScrMyPlan;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

public class JourneyCatalogueFragment extends BaseFragment implements EventListener, View.OnClickListener {

    private View rootView;
    private RecyclerView journeyRecyclerView;
    private JourneyCatalogueAdapter journeyAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set by events 307 and 308 and consumed by the next onResume, which rebuilds the list once.
     */
    private boolean reloadOnResume;

    private JourneyCatalogueDialog journeyDialog;
    /**
     * Read from the arguments. When true, the description dialog is shown after the first
     * non-empty load, and the flag is then cleared.
     */
    private boolean showDialogAfterAssessment;
    private int catalogueId;
    /**
     * Looked up in initViews and re-read on event 302. buildListItems reads its unlocking,
     * recommended, premium and certificate flags.
     */
    private JourneyCatalogue catalogue;

    private MessageDialog errorDialog;
    private NotifyDialog upgradeDialog;
    private LinearLayout loadingLayout;
    private LoadCatalogueTask loadTask;

    /**
     * Cancels an unfinished task before starting a new one. AsyncTask skips onPostExecute for a
     * cancelled task, so only the newest build reaches the adapter.
     */
    private void refreshList() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadCatalogueTask();
        loadTask.execute();
    }

    private void showUpgradeDialog() {
        // Created once and reused; 213245 is the dialog id that onClick matches against the
        // btnAction tag.
        if (upgradeDialog == null) {
            upgradeDialog = new NotifyDialog(getActivity(), 213245,
                    getString(R.string.lbl_journey_upgrade_to_premium), getString(R.string.btn_upgrade_now), true, R.drawable.pvc_payment_dlg_image, true, this, null);
            upgradeDialog.resizeBanner();
            upgradeDialog.setActionAllCaps(false);
        }
        showDialog(upgradeDialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps a pending build from reaching the destroyed views and stops events reaching this
        // fragment; onCreateView registers again.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        unregisterEventListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.Builder eventBuilder = new AnalyticsEvent.Builder();
        eventBuilder.setScreenName(getString(R.string.anl_scr_journey_catalogue));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgJourneyCatalogue", eventBuilder.build());
        // The flag is cleared after refreshList starts, so one resume triggers one rebuild.
        if (reloadOnResume) {
            refreshList();
            reloadOnResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgJourneyCatalogue");
    }

    private void unregisterEventListeners() {
        EventCenter.getInstance().getChannel(3).unregister(this);
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    private void onRetryClicked(MessageDialog dlg) {
        // Matches the id given to the error dialog in showErrorDialog.
        if (dlg.getDialogId() == 9830981) {
            // When offline, the dialog is left open with a toast, so the user can retry later.
            if (!NetworkUtils.isConnected()) {
                UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                return;
            }
            dismissDialog(dlg);
            showLoading();
            // The result arrives later as an event, and the loader stays visible until the list is
            // rebuilt.
            JourneyController.getInstance().fetchJourneyCatalogue(true, catalogueId);
        }
    }

    private void showErrorDialog() {
        if (errorDialog == null) {
            MessageDialog.Builder b = new MessageDialog.Builder(getActivity(), 9830981);
            b.setMessage(getString(R.string.dlg_fetch_catalogue_failed));
            b.setPositiveText(getString(R.string.dlg_btn_retry));
            // Clicks come back to this fragment's onClick, which routes the positive button to
            // onRetryClicked.
            b.setClickListener(this);
            b.setDismissOnNegative(false);
            b.setCancelable(false);
            errorDialog = b.build();
        }
        showDialog(errorDialog);
    }

    private void setupCatalogue() {
        // This happens only when initViews found no catalogue and returned before finding any
        // views.
        if (catalogue == null) {
            return;
        }
        ((NavigationMenuActivity) getActivity()).setTitle(catalogue.getCatalogueName());
        if (catalogue.isJourneyFetched()) {
            refreshList();
        } else {
            showLoading();
            // When the journey is not fetched yet, the list is built later, when event 304 or 305
            // calls refreshList.
            JourneyController.getInstance().fetchJourneyCatalogue(true, catalogueId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_journey_catalogue, null);
        // initViews runs first because setupCatalogue needs the id, the catalogue and the views it
        // sets up.
        initViews();
        registerEventListeners();
        setupCatalogue();
        return rootView;
    }

    private void initViews() {
        catalogueId = getArguments().getInt("EXTRA_JOURNEY_CATALOGUE_ID");
        showDialogAfterAssessment = getArguments().getBoolean("EXTRA_IS_COMING_AFTER_ASSESSMENT_BOT", false);
        catalogue = JourneyController.getInstance().getJourneyCatalogueById(catalogueId);
        if (catalogue == null) {
            // An unknown id closes the host activity with an error toast.
            getActivity().finish();
            UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
            return;
        }

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.layoutGettingCatalogue);
        ((TextView) loadingLayout.findViewById(R.id.tvLoaderText)).setText(R.string.str_progress_loading_your_journey);

        journeyRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvJourneyCatalogue);
        journeyRecyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound, so scrolling back doesn't rebind them.
        journeyRecyclerView.setItemViewCacheSize(20);
        journeyRecyclerView.setDrawingCacheEnabled(true);

        journeyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Skips when the activity is gone, since Glide.with needs a live activity.
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }

                // Image loads pause only while the user drags, and resume when the list is idle or
                // settling after a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    Glide.with(getActivity()).resumeRequests();
                } else {
                    Glide.with(getActivity()).pauseRequests();
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        journeyRecyclerView.setLayoutManager(layoutManager);
        // Starts empty; LoadCatalogueTask supplies the items.
        journeyAdapter = new JourneyCatalogueAdapter(getActivity(), new ArrayList<CatalogueListItem>());
        journeyRecyclerView.setAdapter(journeyAdapter);

    }

    // create list items to show the UI
    private ArrayList<CatalogueListItem> buildListItems() {

        // Runs on the task's background thread and returns an empty list when the fragment has no
        // activity.
        ArrayList<CatalogueListItem> listItems = new ArrayList<>();
        if (getActivity() == null) {
            return listItems;
        }

        boolean isSubscriptionCatalogue = SubscriptionController.getInstance().isSubscriptionCatalogue();
        boolean isPaidUser = SubscriptionController.getInstance().isPaidUser();

        // Each category is first filled with its flagged products, using the subscription state
        // read once above.
        ArrayList<CategoryViewModel> categories = CatalogueController.getInstance().getCategoryViewModels(catalogueId);
        for (CategoryViewModel category : categories) {
            ArrayList<ProductViewModel> products = CatalogueController.getInstance().
                    getFlaggedProductViewModels(catalogueId, category.getCategoryId(), isSubscriptionCatalogue, isPaidUser, true, catalogue.isSequentialUnlocking(), catalogue.isRecommendedJourney(), catalogue.isPremiumCatalogue());
            category.setProducts(products);
        }

        int categoryCount = categories.size();
        // Carries across category boundaries, so the first product of a category can be unlocked
        // by the last product of the category before it.
        boolean previousProductCompleted = false;
        for (int categoryCounter = 0; categoryCounter < categoryCount; categoryCounter++) {

            CategoryViewModel categoryViewModel = categories.get(categoryCounter);
            listItems.add(new CatalogueListItem(1, categoryViewModel.getCategoryName()));

            ArrayList<ProductViewModel> products = categoryViewModel.getProducts();
            int productCount = products.size();
            for (int productCounter = 0; productCounter < productCount; productCounter++) {
                ProductViewModel product = products.get(productCounter);

                // First and last are measured across the whole list, not per category. If the last
                // category has no products, no product is marked last.
                boolean isOnFirstPosition = categoryCounter == 0 && productCounter == 0;
                boolean isOnLastPosition = categoryCounter == categoryCount - 1 && productCounter == productCount - 1;
                // A recommended journey always unlocks its first product. A premium catalogue
                // unlocks only for paid users, chaining like the default; for unpaid users the
                // chain isn't tracked and nothing else is unlocked. By default, the first product
                // is unlocked, and so is any product after one with progress of 100 or more. For
                // example, progresses 100, 40, 0 unlock the first two products but not the third.
                // Products are only ever set unlocked here, never locked.
                if (isOnFirstPosition && catalogue.isRecommendedJourney()) {
                    product.setSequentiallyUnlocked(true);
                    previousProductCompleted = product.getProductProgress() >= 100;
                } else if (catalogue.isPremiumCatalogue()) {

                    if (isPaidUser) {
                        if (previousProductCompleted || isOnFirstPosition) {
                            product.setSequentiallyUnlocked(true);
                        }
                        previousProductCompleted = product.getProductProgress() >= 100;
                    }
                } else {
                    if (previousProductCompleted || isOnFirstPosition) {
                        product.setSequentiallyUnlocked(true);
                    }
                    previousProductCompleted = product.getProductProgress() >= 100;
                }
                product.setFirstItem(isOnFirstPosition);
                product.setLastItem(isOnLastPosition);
                listItems.add(new CatalogueListItem(2, product));
            }
        }

        // show certificate
        if (catalogue.isCertified()) {
            // The type 3 footer carries the catalogue id that the adapter hands to the certificate
            // screen.
            listItems.add(new CatalogueListItem(3, catalogueId));
        }
        return listItems;
    }

    @Override
    public int eventNotify(int eventID, Object object) {
        // Every path returns 2, including the early exit for event 306 when the activity is gone.
        switch (eventID) {

            case 305:
                refreshList();
                break;

            case 306:
                if (getActivity() == null || getActivity().isFinishing()) {
                    return 2;
                }

                // The upgrade dialog is shown on the UI thread because this event may arrive on
                // another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpgradeDialog();
                    }
                });
                break;
            case 307:
            case 308:
                // Only flags a rebuild, which happens on the next onResume.
                reloadOnResume = true;
                break;
            case 312:
                ProductViewModel product = (ProductViewModel) object;
                // Event 312 carries the ProductViewModel that a product row click in
                // JourneyCatalogueAdapter passes along.
                JourneyController.getInstance().openProduct(getActivity(), product);
                break;

            case 304:
                int eventCatalogueId = (int) object;
                // Events for other catalogues are ignored.
                boolean isCurrentCatalogue = eventCatalogueId == catalogueId;
                if (isCurrentCatalogue) {
                    // sent from the report's background thread: the list is rebuilt on the UI thread
                    journeyRecyclerView.post(this::refreshList);
                }
                break;
            case 303:
                showErrorDialog();
                break;

            case 302:
                // Only refreshes the cached catalogue; the list is not rebuilt here.
                catalogue = JourneyController.getInstance().getJourneyCatalogueById(catalogueId);
                break;
        }

        return 2;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // This fragment listens to both dialogs. The retry button carries its MessageDialog as its
        // tag, and the upgrade action carries the dialog id.
        if (id == R.id.btnPositiveDlgBtnText) {
            onRetryClicked((MessageDialog) v.getTag());
        } else if (id == R.id.btnAction) {
            int dlgId = (int) v.getTag();
            if (dlgId == 213245) {
                dismissDialog(upgradeDialog);
                String source = v.getContext().getString(R.string.anl_payment_options_from_catalogue);
                ScrMyPlan.launch(getActivity(), source, 2);
            }
        }
    }

    /**
     * showLoading and showContent swap the two views, so the loader and the list are never visible
     * together.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        journeyRecyclerView.setVisibility(View.GONE);
    }

    public void showContent() {
        loadingLayout.setVisibility(View.GONE);
        journeyRecyclerView.setVisibility(View.VISIBLE);
    }

    private void registerEventListeners() {
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    class LoadCatalogueTask extends AsyncTask<Void, Void, ArrayList<CatalogueListItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run starts with the loader visible; onPostExecute switches to the list only for
            // a non-empty result.
            showLoading();
        }

        @Override
        protected ArrayList<CatalogueListItem> doInBackground(Void... voids) {
            if (isCancelled()) {
                return new ArrayList<>();
            }
            return buildListItems();
        }

        @Override
        protected void onPostExecute(ArrayList<CatalogueListItem> result) {
            super.onPostExecute(result);
            // An empty result leaves the loader showing. The list is non-empty whenever the
            // catalogue has a category or a certificate.
            if (result.size() >= 1) {
                showContent();
                journeyAdapter.setItems(result);
                journeyAdapter.notifyDataSetChanged();
                if (showDialogAfterAssessment) {
                    // Shown only once, since the flag is cleared right after.
                    journeyDialog = new JourneyCatalogueDialog(getActivity(), catalogueId);
                    showDialog(journeyDialog);
                    showDialogAfterAssessment = false;
                }
            }
        }
    }
}

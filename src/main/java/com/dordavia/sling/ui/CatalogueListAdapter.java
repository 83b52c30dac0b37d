/*
 * Builds the catalogue screen as one vertical list whose rows are chosen by each
 * CatalogueListItem's integer type: 0 a paged banner walkthrough, 1 a static tutor message, 2
 * premium catalogues, 3 a product category, 4 a help entry, 5 a payment banner, 7 active courses
 * and 8 a PVC category. onCreateViewHolder inflates the layout and holder for the type that
 * getItemViewType returns. onBindViewHolder then casts the item's view model to the matching class
 * and fills the holder, often by attaching a new nested adapter and layout manager. The item list
 * is shared with the caller and is also edited in place when the walkthrough row is closed, while
 * the banner list feeds only the type 0 row.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.ProductProgressController;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.model.catalogue.CatalogueBannerItem;
import com.dordavia.sling.model.catalogue.HelpItem;
import com.dordavia.sling.model.catalogue.PVCCategoryVM;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.model.viewmodel.PremiumCataloguesViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.util.HtmlTagHandler;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogueListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order; the constructor and setItems store the caller's list reference rather
     * than a copy, so edits on either side show up in the other.
     */
    ArrayList<CatalogueListItem> items = new ArrayList<>();
    Context context;
    /**
     * Holds the adapter created by the most recent type 7 bind; each bind of that row replaces it.
     */
    CourseListAdapter courseAdapter;
    /**
     * Banner data for the type 0 walkthrough row only; it starts empty, so a bind before
     * setBanners shows zero pages.
     */
    private ArrayList<CatalogueBannerItem> banners = new ArrayList<>();

    public CatalogueListAdapter(Context context, ArrayList<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type values here must agree with the casts in onBindViewHolder; type 6, which this
        // adapter gives to rows it hands to nested product adapters, has no case.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.second_walkthrough_layout, parent, false);
                return new FreeSessionsInfoViewHolder(view);

            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_progress_layout, parent, false);
                return new ActiveCoursesViewHolder(view);

            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_premium_catalogue_layout, parent, false);
                return new PremiumCataloguesViewHolder(view);

            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_category_layout, parent, false);
                return new CategoryViewHolder(view);

            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_item_layout, parent, false);
                return new ExpertViewHolder(view);

            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutor_message_layout, parent, false);
                return new TutorMessageViewHolder(view);

            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_reminder_item_layout, parent, false);
                return new CatalogueBannerViewHolder(view);

            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_pvc_category_layout, parent, false);
                return new PvcCategoryViewHolder(view);
        }
        // Any type without a case, such as 6, falls back to the category layout, but
        // onBindViewHolder has no branch for it, so such a row stays unfilled.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_category_layout, parent, false);
        return new CategoryViewHolder(view);
    }

    public ArrayList<CatalogueListItem> getItems() {
        return items;
    }

    /**
     * Only swaps the reference and sends no change notification, so the caller must call a notify
     * method afterwards for the list to redraw.
     */
    public void setItems(ArrayList<CatalogueListItem> items) {
        this.items = items;
    }

    /**
     * Stored for the next bind of the type 0 row; as with setItems, nothing redraws until that row
     * is bound again.
     */
    public void setBanners(ArrayList<CatalogueBannerItem> banners) {
        this.banners = banners;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The type comes straight from the item, so each item's view model must be of the class that
     * its type's bind branch casts to.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fresh layout managers are built on every bind because a LayoutManager can be attached to
        // only one RecyclerView at a time; the horizontal one serves multi-item rows, the vertical
        // one single-item rows, and the unused one is discarded.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        Object viewModel;
        // Switching on the holder's own type keeps each cast below consistent with the holder
        // created in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case 7:
                ActiveCoursesViewHolder activeCoursesViewHolder = (ActiveCoursesViewHolder) holder;

                viewModel = items.get(position).getViewModel();
                ActiveCourseViewModel activeCourseViewModel = (ActiveCourseViewModel) viewModel;

                activeCoursesViewHolder.courseList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

                int itemCount = activeCourseViewModel.getCourses().size();
                boolean showSeeAllAndDivider = activeCourseViewModel.showSeeAllAndDivider();

                activeCoursesViewHolder.seeAllText.setVisibility(!showSeeAllAndDivider ? View.GONE : View.VISIBLE);
                activeCoursesViewHolder.seeAllDivider.setVisibility(!showSeeAllAndDivider ? View.GONE : View.VISIBLE);

                // The list is cut to the first defaultSyncMode courses: with 5 courses and a limit
                // of 3, courses 0 to 2 are shown, while 2 courses are shown whole. subList returns
                // a view backed by the original list, not a copy.
                int defaultSyncMode = ProductProgressController.defaultSyncMode;
                ArrayList<CourseViewModel> courseViewModels = activeCourseViewModel.getCourses();
                List<CourseViewModel> courseItems;
                if (itemCount > defaultSyncMode) {
                    courseItems = courseViewModels.subList(0, defaultSyncMode);
                } else {
                    courseItems = courseViewModels;
                }

                // A new CourseListAdapter is attached on every bind and also kept in
                // courseAdapter.
                courseAdapter = new CourseListAdapter(context, courseItems, 1);
                activeCoursesViewHolder.courseList.setAdapter(courseAdapter);
                break;

            case 2:
                PremiumCataloguesViewHolder premiumCataloguesViewHolder = (PremiumCataloguesViewHolder) holder;

                viewModel = items.get(position).getViewModel();
                PremiumCataloguesViewModel premiumCataloguesViewModel = (PremiumCataloguesViewModel) viewModel;

                // Fixed size, a 20-view cache and the drawing cache are set on the nested list
                // each time the row is bound.
                premiumCataloguesViewHolder.cataloguesView.setHasFixedSize(true);
                premiumCataloguesViewHolder.cataloguesView.setItemViewCacheSize(20);
                premiumCataloguesViewHolder.cataloguesView.setDrawingCacheEnabled(true);

                ArrayList<CatalogueViewModel> catalogueModels = premiumCataloguesViewModel.getCatalogueViewModels();

                // A single catalogue is laid out vertically with its padding left as is; two or
                // more scroll horizontally.
                if(catalogueModels.size() == 1) {
                    premiumCataloguesViewHolder.cataloguesView.setLayoutManager(linearLayoutManager);
                }else{
                    // margin holds a dimension resource id, not pixels, and getDimension converts
                    // it. The left padding is activity_horizontal_margin for exactly two
                    // catalogues and margin_8 for three or more, while the right padding is always
                    // activity_horizontal_margin.
                    int margin = R.dimen.activity_horizontal_margin;
                    if(catalogueModels.size() >= 3){
                        margin = R.dimen.margin_8;
                    }

                    int dimension = (int) context.getResources().getDimension(margin);

                    premiumCataloguesViewHolder.cataloguesView.setPadding(dimension, 0,(int) context.getResources().getDimension(R.dimen.activity_horizontal_margin),0);
                    premiumCataloguesViewHolder.cataloguesView.setLayoutManager(layoutManager);
                }

                premiumCataloguesViewHolder.seeAllView.setVisibility(!premiumCataloguesViewModel.isSeeAllEnabled() ? View.GONE : View.VISIBLE);

                PremiumCatalogueAdapter catalogueAdapter = new PremiumCatalogueAdapter(
                        context,
                        catalogueModels
                );

                premiumCataloguesViewHolder.cataloguesView.setAdapter(catalogueAdapter);
                break;
            case 3:
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

                viewModel = items.get(position).getViewModel();
                CategoryViewModel categoryViewModel = (CategoryViewModel) viewModel;

                ArrayList<ProductViewModel> productViewModels = categoryViewModel.getProducts();

                categoryViewHolder.categoryNameView.setText(categoryViewModel.getCategoryName());

                categoryViewHolder.productsList.setHasFixedSize(true);
                categoryViewHolder.productsList.setItemViewCacheSize(20);
                categoryViewHolder.productsList.setDrawingCacheEnabled(true);

                // The category view model is stored on the see-all button's tag, so whatever
                // handles that button can read the category from the view itself.
                categoryViewHolder.seeAllButton.setTag(categoryViewModel);
                categoryViewHolder.seeAllButton.setVisibility(categoryViewModel.isSeeAllEnabled() ? View.VISIBLE : View.GONE);

                // Each product is wrapped as a type 6 list item, so the nested adapters receive
                // the same CatalogueListItem shape this adapter uses.
                List<CatalogueListItem> viewItems = new ArrayList<>();
                for (ProductViewModel productViewModel : productViewModels) {
                    viewItems.add(new CatalogueListItem(6, productViewModel));
                }

                List<CatalogueListItem> finalViewItems = viewItems;
                // Exactly one product gets the vertical manager and a CatalogueAdapter with
                // margins turned off; any other count, zero included, gets the horizontal manager
                // and a ProductAdapter.
                if (productViewModels.size() == 1) {
                    categoryViewHolder.productsList.setLayoutManager(linearLayoutManager);

                    CatalogueAdapter adapter = new CatalogueAdapter(context, finalViewItems);
                    adapter.setShowMargins(false);
                    categoryViewHolder.productsList.setAdapter(adapter);
                } else {
                    categoryViewHolder.productsList.setLayoutManager(layoutManager);
                    categoryViewHolder.productsList.setAdapter(new ProductAdapter(context, finalViewItems));
                }

                break;

            case 4:
                ExpertViewHolder expertViewHolder = (ExpertViewHolder) holder;

                viewModel = items.get(position).getViewModel();
                HelpItem helpItem = (HelpItem) viewModel;

                expertViewHolder.tvHelpText.setText(BotController.getResString(helpItem.getMessageRes()));
                // With live chat enabled, the message text is always hidden and updateMessageCount
                // is skipped; otherwise the text shows only for a locked item, and an unlocked
                // item refreshes its message count.
                if(LiveChatController.getInstance().isUtterLiveChatEnabled()){
                    UiUtils.setViewVisible(expertViewHolder.tvMessageText,false);
                }else{
                    UiUtils.setViewVisible(expertViewHolder.tvMessageText,helpItem.isLocked());
                    if(!helpItem.isLocked()){
                        expertViewHolder.updateMessageCount();
                    }
                }

                // An empty condition hides the condition line instead of showing a blank one.
                if (StringUtils.isEmpty(helpItem.getCondition())) {
                    expertViewHolder.tvConditionText.setVisibility(View.GONE);
                } else {
                    expertViewHolder.tvConditionText.setVisibility(View.VISIBLE);
                    expertViewHolder.tvConditionText.setText(helpItem.getCondition());
                }
                // A locked item shows the lock icon instead of the arrow and loses both its click
                // listener and its enabled state, so only unlocked items reach the holder's
                // onClick.
                expertViewHolder.ivArrow.setVisibility(helpItem.isLocked() ? View.GONE : View.VISIBLE);
                expertViewHolder.ivLock.setVisibility(!helpItem.isLocked() ? View.GONE : View.VISIBLE);
                expertViewHolder.parentLayout.setOnClickListener(helpItem.isLocked() ? null : expertViewHolder);
                expertViewHolder.parentLayout.setEnabled(!helpItem.isLocked());

                break;

            case 0:
                FreeSessionsInfoViewHolder freeSessionsInfoViewHolder = (FreeSessionsInfoViewHolder) holder;

                // Page count and banner data are pushed on every bind, so the pager reflects the
                // latest setBanners call.
                freeSessionsInfoViewHolder.setPageCount(banners.size());
                freeSessionsInfoViewHolder.adapter.setBanners(banners);
                freeSessionsInfoViewHolder.adapter.notifyDataSetChanged();

                // The position at bind time is stored on the close button and read back on click
                // as the index to remove.
                freeSessionsInfoViewHolder.closeButton.setTag(position);

                freeSessionsInfoViewHolder.closeButton.setOnClickListener(view -> {
                    AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Catalogue", "BTN_CLICKED",
                                    context.getResources().getString(R.string.anl_walkthrough_close_btn_clicked)).build());

                    // The row is removed from the shared list, the seen flag is saved in
                    // UserSettings, and notifyDataSetChanged redraws the whole list.
                    int index = (int) view.getTag();
                    items.remove(index);


                    UserSettings.getInstance().setFreeSessionsInfoSeen(true);
                    notifyDataSetChanged();
                });
                break;
            case 8:
                PvcCategoryViewHolder pvcCategoryViewHolder = (PvcCategoryViewHolder) holder;

                PVCCategoryVM pvcCategoryViewModel = (PVCCategoryVM) items.get(position).getViewModel();

                pvcCategoryViewHolder.seeAllView.setVisibility(pvcCategoryViewModel.isSeeAllEnabled() ? View.VISIBLE : View.GONE);
                // The left padding is margin_12; the right padding shrinks to margin_7 when the
                // list holds exactly one item and otherwise matches the left.
                int pLeft = (int) context.getResources().getDimension(R.dimen.margin_12);
                int pRight = pvcCategoryViewModel.getPVCList().size() == 1 ? (int) context.getResources().getDimension(R.dimen.margin_7) : pLeft;

                pvcCategoryViewHolder.itemsList.setPadding(pLeft,0,pRight,0);
                // Unlike the other nested lists, this row reuses the holder's own adapter and only
                // replaces its items.
                pvcCategoryViewHolder.adapter.setItems(pvcCategoryViewModel.getPVCList());

                break;
            // The tutor message row needs no data; its inflated layout is shown as it is.
            case 1:
                break;
            case 5:
                CatalogueBannerViewHolder cViewHolder = (CatalogueBannerViewHolder) holder;
                CatalogueBannerItem cItem = (CatalogueBannerItem) items.get(position).getViewModel();

                // The banner item is kept on the unlock button's tag, so the button's click
                // handling can read it from the view.
                cViewHolder.unlockButton.setTag(cItem);
                // The description is parsed as HTML, and HtmlTagHandler is passed as the handler
                // for tags that Html.fromHtml does not process itself.
                cViewHolder.planDescriptionView.setText(Html.fromHtml(String.valueOf(cItem.getDescription()), null, new HtmlTagHandler()));

                // The offer line is shown only when its text is not blank.
                if (StringUtils.isNotBlank(cItem.getOfferText())) {
                    cViewHolder.paymentMethodOfferView.setVisibility(View.VISIBLE);
                    cViewHolder.paymentMethodOfferView.setText(cItem.getOfferText());
                } else {
                    cViewHolder.paymentMethodOfferView.setVisibility(View.GONE);
                }

                cViewHolder.unlockButton.setText(cItem.getBtnText());

                break;

        }
    }

    /**
     * Handles PAYLOAD_PAYMENT_REMINDER_ITEM_CHANGE by refreshing only the banner's description and
     * offer line; the holder must be a banner holder for the cast to succeed. Only the first
     * payload is checked, so ["X", that payload] is ignored. The super call runs afterwards, and
     * RecyclerView's default implementation forwards to the two-argument onBindViewHolder, so the
     * full bind for the row follows either way.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (!payloads.isEmpty() && payloads.get(0).equals("PAYLOAD_PAYMENT_REMINDER_ITEM_CHANGE")) {
            CatalogueBannerViewHolder cViewHolder = (CatalogueBannerViewHolder) holder;

            CatalogueBannerItem cItem = (CatalogueBannerItem) items.get(position).getViewModel();

            cViewHolder.planDescriptionView.setText(Html.fromHtml(String.valueOf(cItem.getDescription()), null, new HtmlTagHandler()));

            if (StringUtils.isNotBlank(cItem.getOfferText())) {
                cViewHolder.paymentMethodOfferView.setVisibility(View.VISIBLE);
                cViewHolder.paymentMethodOfferView.setText(cItem.getOfferText());
            } else {
                cViewHolder.paymentMethodOfferView.setVisibility(View.GONE);
            }
        }

        super.onBindViewHolder(holder, position, payloads);
    }
}

/*
 * Fills one RecyclerView in a mode picked by the EXTRA_SEE_ALL_TYPE argument. Catalogue mode
 * flattens the current catalogue into a linear list: a row of type 3 for each category, followed
 * by rows of type 6 for its products. Category mode shows one category's products as type 6 rows
 * in a two-column grid. All-catalogues mode gives the grid adapter nested catalogue models holding
 * their categories and products. Product lists are requested from CatalogueController with the
 * subscription and paid-user flags read at resume. Event 108 makes every adapter created so far
 * redraw.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;

import java.util.ArrayList;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

/**
 * Lists catalogue content in one of three modes set by ScrSeeAll.EXTRA_SEE_ALL_TYPE. The list is
 * built in onResume(), and the channel 8 listener is registered in onCreateView and unregistered in
 * onDestroyView().
 */
public class SeeAllFragment extends BaseFragment implements EventListener {

  RecyclerView recyclerView;
  CatalogueAdapter catalogueAdapter;
  CatalogueGridAdapter premiumCatalogueAdapter;
  ProductGridAdapter categoryAdapter;
  View rootView;
  LinearLayoutManager linearLayoutManager;
  GridLayoutManager gridLayoutManager;

  private void unregisterEventListener() {
    EventCenter.getInstance().getChannel(8).unregister(this);
  }

  /**
   * Gets the categories of a catalogue, each filled with its products.
   */
  private ArrayList<CategoryViewModel> getCategoriesWithProducts(int catalogueId, boolean isSubscription,
      boolean isPaidUser) {
    ArrayList<CategoryViewModel> categories =
        CatalogueController.getInstance().getCategoryViewModels(catalogueId);
    // Each category gets its own product list, so a catalogue with K categories makes K product
    // queries.
    for (CategoryViewModel itemCategory : categories) {
      itemCategory.setProducts(getProducts(catalogueId, itemCategory.getCategoryId(), isSubscription, isPaidUser));
    }
    return categories;
  }

  private ArrayList<CatalogueViewModel> getCataloguesWithCategories(boolean isSubscription, boolean isPaidUser) {
    ArrayList<CatalogueViewModel> catalogues = CatalogueController.getInstance().getAllCatalogueViewModels();
    // For C catalogues with K categories each, this makes C category queries and C times K product
    // queries.
    for (CatalogueViewModel catalog : catalogues) {
      ArrayList<CategoryViewModel> categories =
          CatalogueController.getInstance().getCategoryViewModels(catalog.getCatalogueId());
      catalog.setCategories(categories);
      for (CategoryViewModel category : categories) {
        category.setProducts(CatalogueController.getInstance().getProductViewModels(catalog.getCatalogueId(),
            category.getCategoryId(), isSubscription, isPaidUser));
      }
    }
    return catalogues;
  }

  private ArrayList<ProductViewModel> getProducts(int catalogueId, int categoryId, boolean isSubscription,
      boolean isPaidUser) {
    return CatalogueController.getInstance().getProductViewModels(catalogueId, categoryId, isSubscription, isPaidUser);
  }

  /**
   * Registers this fragment for app events with the EventCenter.
   */
  private void registerEventListener() {
    EventCenter.getInstance().getChannel(8).register(this, 1000);
  }

  private void setupRecyclerView() {
    recyclerView = rootView.findViewById(R.id.rvSeeAll);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemViewCacheSize(20);
    recyclerView.setDrawingCacheEnabled(true);
    // Both managers are made here. onResume() picks the linear one for TYPE_CATALOGUE and the two-column
    // grid for the other two types.
    linearLayoutManager = new LinearLayoutManager(getActivity());
    gridLayoutManager = new GridLayoutManager(getActivity(), 2);
    // Spacing decoration is added only for the two grid modes, and only once per view creation, so
    // repeated resumes do not stack it.
    if (getArguments() != null) {
      if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_CATEGORY) {
        recyclerView.addItemDecoration(new SpacingItemDecoration(getActivity()));
      } else if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_ALL_CATALOGUES) {
        recyclerView.addItemDecoration(new SpacingItemDecoration(getActivity()));
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so the layout's root params are not resolved against a
    // container.
    rootView = inflater.inflate(R.layout.frg_see_all, null);
    setupRecyclerView();
    // Registered with priority 1000 on channel 8; the matching unregister is in onDestroyView().
    registerEventListener();
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unregisterEventListener();
  }

  @Override
  public void onPause() {
    super.onPause();
    AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgSeeAll");
  }

  @Override
  public void onResume() {
    super.onResume();
    // Without arguments, nothing is tracked and no adapter is set.
    if (getArguments() != null) {
      if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_CATALOGUE) {
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgSeeAll",
            new AnalyticsEvent.Builder()
                .setScreenName(getString(R.string.anl_scr_see_all_premium_courses)).build()
        );
      } else if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_CATEGORY) {
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgSeeAll",
            new AnalyticsEvent.Builder().setScreenName(getString(R.string.anl_scr_see_all_category)).build()
        );
      } else if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_ALL_CATALOGUES) {
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgSeeAll",
            new AnalyticsEvent.Builder().setScreenName(getString(R.string.anl_scr_see_all_catalogue)).build()
        );
      }
      // The rows and a new adapter are rebuilt each time onResume() runs, so they follow the current
      // subscription and paid-user flags.
      ArrayList<CatalogueListItem> catalogueItems = new ArrayList<>();
      // Both flags are read once here and passed to every product query below.
      boolean subCatalogue = SubscriptionController.getInstance().isSubscriptionCatalogue();
      boolean paidUser = SubscriptionController.getInstance().isPaidUser();
      if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_CATALOGUE) {
        // getCurrentCatalogue must return a catalogue set earlier elsewhere, or the next line
        // throws; the + "" turns the name into a String for setTitle.
        CurrentCatalogue catalogue = CatalogueController.getInstance().getCurrentCatalogue();
        getActivity().setTitle(catalogue.getCatalogueName() + "");
        ArrayList<CategoryViewModel> categoryViewModels = getCategoriesWithProducts(catalogue.getCatalogueId(), subCatalogue, paidUser);
        for (CategoryViewModel category : categoryViewModels) {
          // Example: category A with two products and B with one give five rows, in order: A, a1,
          // a2, B, b1.
          catalogueItems.add(new CatalogueListItem(3, category));
          for (ProductViewModel product : category.getProducts()) {
            catalogueItems.add(new CatalogueListItem(6, product));
          }
        }
        catalogueAdapter = new CatalogueAdapter(getActivity(), catalogueItems);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(catalogueAdapter);
      } else if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_CATEGORY) {
        // The id comes from the "EXTRA_CATEGORY_ID" argument and is 0 if absent, which is
        // Bundle.getInt's default.
        int catId = getArguments().getInt("EXTRA_CATEGORY_ID");
        Category category = CatalogueController.getInstance().getCategory(catId);
        getActivity().setTitle(category.getCategoryName() + "");
        ArrayList<ProductViewModel> products = getProducts(category.getCatalogueId(), category.getCategoryId(), subCatalogue, paidUser);
        for (ProductViewModel product : products) {
          catalogueItems.add(new CatalogueListItem(6, product));
        }
        categoryAdapter = new ProductGridAdapter(getActivity(), catalogueItems);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(categoryAdapter);
      } else if (getArguments().getInt(ScrSeeAll.EXTRA_SEE_ALL_TYPE) == ScrSeeAll.TYPE_ALL_CATALOGUES) {
        // This adapter takes nested catalogue models rather than flat list rows.
        getActivity().setTitle(getString(R.string.lbl_premium_courses));
        ArrayList<CatalogueViewModel> allCatalogueList = getCataloguesWithCategories(subCatalogue, paidUser);
        premiumCatalogueAdapter = new CatalogueGridAdapter(getActivity(), allCatalogueList);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(premiumCatalogueAdapter);
      }
    }
  }

  @Override
  public int eventNotify(int eventId, Object arg) {
    switch (eventId) {
      case 108:
        // Existing adapters redraw their current items; the items are rebuilt only on the next
        // onResume.
        clearAdapter(catalogueAdapter);
        clearAdapter(categoryAdapter);
        clearAdapter(premiumCatalogueAdapter);
        // Events 108 and 109 return 2, and all other events return 3.
        return 2;
      case 109:
        return 2;
      default:
        return 3;
    }
  }

  void clearAdapter(RecyclerView.Adapter adapter) {
    // Only the adapter for the active mode is ever created, so the others are null and skipped.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
}

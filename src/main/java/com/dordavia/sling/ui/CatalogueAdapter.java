/*
 * Feeds a RecyclerView with a mixed list of catalogue rows, where each CatalogueListItem carries
 * an item type and a view model. getItemViewType turns item type 3 into view type 0 (a category
 * title) and every other type into 1 (a product card). onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder casts the item's view model to CategoryViewModel or
 * ProductViewModel to match. The adapter keeps the very list it was given, so callers must notify
 * it after changing that list.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler View Adapter for catalogue list items
 */

public class CatalogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	Context context;
	List<CatalogueListItem> items;
	WordHandler wordHandler;
	/**
	 * Picks the margined or margin-free product layout, and is read only when a product holder is
	 * inflated.
	 */
	boolean showMargins = true;

	//============================================
	// INIT
	//============================================
	/**
	 * Constructor
	 */
	public CatalogueAdapter(Context context, List<CatalogueListItem> items) {

		this.context = context;
		this.items = items;
		// The context must be an Activity, because WordHandler is built from it through a cast;
		// any other Context throws ClassCastException here.
		wordHandler = new WordHandler((Activity) context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		switch (viewType) {
			case 0: {
				View listItem = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.catalogue_category_title_item, parent, false);
				viewHolder = new CategoryTitleViewHolder(listItem);
				break;
			}
			case 1: {
				View listItem = null;
				if (showMargins) {
					listItem = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_product_standalone, parent, false);
				} else {
					listItem = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_product_standalone_no_margin, parent, false);
				}
				viewHolder = new ProductViewHolder(listItem);
				break;
			}
			// Unknown view types fall back to the category title layout, so a holder is always
			// returned.
			default: {
				View listItem = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.catalogue_category_title_item, parent, false);
				viewHolder = new CategoryTitleViewHolder(listItem);
				break;
			}
		}
		return viewHolder;
	}

	/**
	 * Holders that already exist keep their layout, so this only reaches product rows inflated
	 * after the call.
	 */
	public void setShowMargins(boolean showMargins) {
		this.showMargins = showMargins;
	}

	@Override
	public int getItemCount() {
		// A null list reports zero rows, so no position is ever bound against it.
		if (null == items) {
			return 0;
		}
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Only item type 3 becomes a title row. Any other type is drawn as a product, so its view
		// model must be a ProductViewModel, or the cast in onBindViewHolder fails.
		if (items.get(position)
				.getItemType() == 3) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The holder's view type came from this same item's type, so the holder casts below match
		// the view model casts.
		int viewType = holder.getItemViewType();

		switch (viewType) {
			case 0: {
				CategoryViewModel categoryModel = (CategoryViewModel) items.get(position)
						.getViewModel();
				((CategoryTitleViewHolder) holder).titleView.setText(categoryModel.getCategoryName());
				break;
			}
			case 1: {
				ProductViewModel productViewModel = (ProductViewModel) items.get(position)
						.getViewModel();
				((ProductViewHolder) holder).parentLayout.setTag(productViewModel);
				((ProductViewHolder) holder).nameView.setText(productViewModel.getProductName());
				// Blank image URLs reach Glide as null; the placeholder drawable fills the
				// thumbnail until an image loads.
				String thumbUrl = null;
				if (StringUtils.isNotBlank(productViewModel.getImageUrl())) {
					thumbUrl = productViewModel.getImageUrl();
				}

				Glide.with(context).load(thumbUrl).apply(new RequestOptions()
						.centerCrop().placeholder(R.drawable.catalogue_item_placeholder)).into(((ProductViewHolder) holder).thumbnail);

				/* Handling for products which are coming soon */
				if (productViewModel.isComingSoon()) {
					((ProductViewHolder) holder).parentLayout.setOnClickListener(null);
					((ProductViewHolder) holder).comingSoonLayout.setVisibility(View.VISIBLE);
				} else {
					((ProductViewHolder) holder).comingSoonLayout.setVisibility(View.GONE);
					((ProductViewHolder) holder).parentLayout.setOnClickListener((ProductViewHolder) holder);
					((ProductViewHolder) holder).newBadgeView.setVisibility(productViewModel.isNew() ? View.VISIBLE : View.GONE);

					/* Handle Premium Tag presentation */
					if (productViewModel.hasPaidPlans()) {
						((ProductViewHolder) holder).premiumTagView.setVisibility(View.VISIBLE);
						((ProductViewHolder) holder).premiumTagView.updatePremiumTextVisibility();
					} else {
						((ProductViewHolder) holder).premiumTagView.setVisibility(View.GONE);
					}

					/* Handle Topic Count Partition */
					int topicCount = productViewModel.getTopicCount();
					// Shows the topic count only for products in the current catalogue
					// subscription that have at least one topic. A count of 5 is passed twice to
					// getQuantityString: once to pick the plural form and once to fill in the
					// number.
					if (!productViewModel.isCurrentCatalogueSubscription() || topicCount <= 0) {
						((ProductViewHolder) holder).topicCountView.setVisibility(View.GONE);
					} else {
						((ProductViewHolder) holder).topicCountView.setVisibility(View.VISIBLE);
						((ProductViewHolder) holder).topicCountView.setText(context.getResources()
								.getQuantityString(R.plurals.lbl_plural_topic, topicCount, topicCount));
					}

					/* Handle Course Purchased Display */
					((ProductViewHolder) holder).purchasedView.setVisibility(productViewModel.isPurchased(true) ? View.VISIBLE : View.GONE);

					/* Handle Price Label */
					String cost = productViewModel.getCost();
					// The price label is chosen in order. A non-blank cost is shown as is.
					// Otherwise, outside the current subscription, having no plans gives the
					// empty-value text and having only free plans gives the free title. Anything
					// else hides the label.
					if (StringUtils.isNotBlank(cost)) {
						((ProductViewHolder) holder).costView.setVisibility(View.VISIBLE);
						((ProductViewHolder) holder).costView.setText(cost);
					} else if ((!productViewModel.isCurrentCatalogueSubscription()) && (!productViewModel.hasAnyPlans())) {

						((ProductViewHolder) holder).costView.setText(R.string.str_empty_value);
						((ProductViewHolder) holder).costView.setVisibility(View.VISIBLE);
						((ProductViewHolder) holder).costView.setTextColor(context.getResources()
								.getColor(R.color.black));

					} else if ((!productViewModel.isCurrentCatalogueSubscription()) && productViewModel.hasOnlyFreePlans()) {
						((ProductViewHolder) holder).costView.setText(R.string.title_free);
						((ProductViewHolder) holder).costView.setVisibility(View.VISIBLE);
						((ProductViewHolder) holder).costView.setTextColor(context.getResources()
								.getColor(R.color.black));
					} else {
						((ProductViewHolder) holder).costView.setVisibility(View.GONE);
					}

					/* Handle Promotional Price Label */
					String promotionalCost = productViewModel.getCostPromotional();
					// Runs after the cost label and decides its final colour. With a promotional
					// price, one range covering all the cost text is highlighted in black, for
					// example 0 to 5 for a five-character price. Otherwise the cost turns primary,
					// replacing any black set above.
					if (!productViewModel.isCurrentCatalogueSubscription() && StringUtils.isNotBlank(promotionalCost)) {
						((ProductViewHolder) holder).promotionalCostView.setText(promotionalCost);
						((ProductViewHolder) holder).promotionalCostView.setVisibility(View.VISIBLE);
						SelectedTextIndices selectedPriceIndices = new SelectedTextIndices(0, ((ProductViewHolder) holder).costView.getText()
								.length());
						ArrayList<SelectedTextIndices> indicesList = new ArrayList<>();
						indicesList.add(selectedPriceIndices);
						wordHandler.highlightWords(((ProductViewHolder) holder).costView, indicesList, R.color.black);

					} else {
						((ProductViewHolder) holder).costView.setTextColor(context.getResources()
								.getColor(R.color.primary));
						((ProductViewHolder) holder).promotionalCostView.setVisibility(View.GONE);
					}

					/* Handle Product Session and Progress Data */
					String productSess = productViewModel.getSessionCount();
					// INVISIBLE rather than GONE keeps the session line's space in the card when
					// there is no count.
					if (StringUtils.isNotBlank(productSess)) {
						((ProductViewHolder) holder).sessionsCountView.setVisibility(View.VISIBLE);
						((ProductViewHolder) holder).sessionsCountView.setText(productSess);
					} else {
						((ProductViewHolder) holder).sessionsCountView.setVisibility(View.INVISIBLE);
					}

					int progress = productViewModel.getProductProgress();
					// The bar and its drawable are set only for progress above zero; zero or
					// negative progress hides the bar.
					if (progress > 0) {
						((ProductViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
						((ProductViewHolder) holder).progressBar.setProgress(progress);
						((ProductViewHolder) holder).progressBar.setProgressDrawable(context.getResources()
								.getDrawable(productViewModel.getProgressDrawableRes()));
					} else {
						((ProductViewHolder) holder).progressBar.setVisibility(View.GONE);
					}
				}
				break;
			}
			default: {
				//Do nothing
			}
		}

	}
}

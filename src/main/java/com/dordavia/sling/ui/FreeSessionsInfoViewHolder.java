/*
 * Builds a swipeable banner carousel with a close button. A ViewPager is fed the catalogue
 * controller's banner items, and a snapping circle indicator is bound to it. All wiring happens in
 * the constructor, which needs the view's context to be a ScrCatalogue so it can reach its
 * fragment manager.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.viewpagerindicator.CirclePageIndicator;

public class FreeSessionsInfoViewHolder extends RecyclerView.ViewHolder {

    ViewPager            viewPager;
    CirclePageIndicator  pageIndicator;
    ImageView            closeButton;
    BannerPagerAdapter   adapter;
    private int          pageCount = 0;

    public FreeSessionsInfoViewHolder (View view) {
        super(view);
        closeButton = (ImageView) view.findViewById(R.id.ivCloseFreeSessionInfo);
        viewPager = (ViewPager) view.findViewById(R.id.vpFreeSessionsInfo);
        adapter = new BannerPagerAdapter(((ScrCatalogue) view.getContext()).getSupportFragmentManager(), CatalogueController.getInstance()
                                                                                                    .getBannerItems(view.getContext()));
        pageCount = CatalogueController.getInstance()
                                       .getBannerItems(view.getContext())
                                       .size();
        viewPager.setAdapter(adapter);
        // Keeps that many pages alive on each side of the current one. For example, 4 banners keep
        // every page loaded. ViewPager raises a count of 0 to 1.
        viewPager.setOffscreenPageLimit(pageCount);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.vpFreeSessionsInfoIndicator);
        // Bound after setAdapter, because the indicator reads the pager's adapter.
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setSnap(true);
    }

    /**
     * Only the stored field changes. The offscreen limit set in the constructor stays as it was.
     */
    public void setPageCount (int pageCount) {
        this.pageCount = pageCount;
    }
}

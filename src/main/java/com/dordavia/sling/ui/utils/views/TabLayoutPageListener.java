package com.dordavia.sling.ui.utils.views;

import com.google.android.material.tabs.TabLayout;

/**
 * Keeps the latest scroll position and offset so the tab indicator can be moved back to them.
 */
public class TabLayoutPageListener extends TabLayout.TabLayoutOnPageChangeListener {
    private TabLayout tabLayout;
    int selectedPage;
    float scrollOffset;
    int scrollPosition;

    public TabLayoutPageListener(TabLayout tabLayout) {
        super(tabLayout);
        this.tabLayout = tabLayout;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Saved for use when onPageScrollStateChanged is called.
        this.scrollPosition = position;
        this.scrollOffset=positionOffset;
    }

    @Override
    public void onPageSelected(int page) {
        super.onPageSelected(page);
        this.selectedPage=page;
    }

    @Override
    public void onPageScrollStateChanged(int value) {
        // The indicator is moved only when the last page passed to onPageSelected is not 0.
        super.onPageScrollStateChanged(value);
        // Move the tab indicator to the last recorded scroll position.
        if(selectedPage!=0)
            this.tabLayout.setScrollPosition(this.scrollPosition, this.scrollOffset, true);
    }
}

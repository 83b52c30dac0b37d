/*
 * Supplies a view pager with one walkthrough page per catalogue banner. Each page's fragment is
 * built from the banner at that position, and the banner's fields are copied into the fragment
 * arguments under fixed extra keys.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dordavia.sling.model.catalogue.CatalogueBannerItem;

import java.util.ArrayList;

public class BannerPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * The constructor replaces this initial list with the caller's list, so the adapter reads the
	 * caller's list directly. The list must not be null, since getCount calls size on it.
	 */
	private ArrayList<CatalogueBannerItem> banners = new ArrayList<CatalogueBannerItem>();

	public BannerPagerAdapter(FragmentManager fm, ArrayList<CatalogueBannerItem> banners) {
		super(fm);
		this.banners = banners;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Each call builds a new fragment. The position must lie within the list, because
		// banners.get(position) is read once for each field.
		Bundle args = new Bundle();
		Fragment f = new WalkthroughItemFragment();
		args.putInt("EXTRA_KEY_SCREEN_POS", position);
		args.putString("EXTRA_KEY_DESC_TEXT", banners.get(position).getDescription());
		args.putString("EXTRA_KEY_BTN_TEXT", banners.get(position).getBtnText());
		args.putString("EXTRA_KEY_MEDIA_URL", banners.get(position).getMediaUrl());
		args.putInt("EXTRA_KEY_RESOURCE_ID", banners.get(position).getResourceId());
		args.putString("EXTRA_KEY_ACTION_TAG", banners.get(position).getActionTag());
		args.putString("EXTRA_KEY_OFFER_TEXT", banners.get(position).getOfferText());
		f.setArguments(args);
		return f;
	}

	/**
	 * This only swaps the reference. The pager redraws after the caller also calls
	 * notifyDataSetChanged, and getItemPosition then has every page rebuilt.
	 */
	public void setBanners(ArrayList<CatalogueBannerItem> banners) {
		this.banners = banners;
	}

	// POSITION_NONE: pages are rebuilt whenever the data set changes
	@Override
	public int getItemPosition(Object object) {
		return -2;
	}
}

/*
 * Supplies ViewPager pages, each inflated from layout_payment_screen_vp_item and filled with the
 * list item's illustration, main text and sub text. Each page view is its own key object:
 * isViewFromObject compares by identity, and destroyItem removes that same view from the
 * container.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.dordavia.sling.R;
import com.dordavia.sling.model.UpgradeScreenViewPagerItem;
import com.dordavia.sling.ui.utils.views.TextView;

import java.util.ArrayList;

public class UpgradeScreenPagerAdapter extends PagerAdapter {

	/**
	 * This empty list is replaced by the constructor's argument. getCount then reports that list's
	 * size.
	 */
	private ArrayList<UpgradeScreenViewPagerItem> items = new ArrayList<>();

	private Context context;
	private LayoutInflater inflater;

	public UpgradeScreenPagerAdapter(Context context, ArrayList<UpgradeScreenViewPagerItem> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		// The page is inflated without a parent and then added to the container by hand, as
		// PagerAdapter requires.
		View v = inflater.inflate(R.layout.layout_payment_screen_vp_item, null);

		UpgradeScreenViewPagerItem item = items.get(position);
		((ImageView) v.findViewById(R.id.ivIllustration)).setImageResource(item.getImageResource());
		((TextView) v.findViewById(R.id.tvMainText)).setText(item.getMainText());
		((TextView) v.findViewById(R.id.tvSubText)).setText(item.getSubText());
		container.addView(v);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}

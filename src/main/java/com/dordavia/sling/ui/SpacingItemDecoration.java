/*
 * Adds spacing around RecyclerView items, alternating the left and right insets by layout
 * position.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private int verticalSpacing = 0;
	private int horizontalSpacing = 0;

	private Context context;

	public SpacingItemDecoration(Context context) {
		this.context = context;
		verticalSpacing = context.getResources().getDimensionPixelSize(R.dimen.margin_10);
		horizontalSpacing = context.getResources().getDimensionPixelSize(R.dimen.margin_5);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		int viewLayoutPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
		outRect.top = verticalSpacing;

		// Even positions get the margin_10 spacing on the left and margin_5 on the right, and odd
		// positions mirror this, so position 3 gets margin_5 left and margin_10 right. Every item
		// also gets margin_10 above and nothing below.
		if (viewLayoutPosition % 2 == 0) {
			outRect.left = verticalSpacing;
			outRect.right = horizontalSpacing;
		} else if (viewLayoutPosition % 2 != 0) {
			outRect.left = horizontalSpacing;
			outRect.right = verticalSpacing;
		}

		outRect.bottom = 0;
	}
}

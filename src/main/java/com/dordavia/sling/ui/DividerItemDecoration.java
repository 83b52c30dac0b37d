/*
 * Draws a drawable divider between consecutive items of a RecyclerView that uses a
 * LinearLayoutManager. getItemOffsets reserves the divider's intrinsic width or height before each
 * item except the first, and stores the layout orientation in a field that onDraw later reads to
 * pick the drawing routine. Offsets must therefore be computed before drawing, or onDraw draws
 * nothing because orientation is still 0.
 */
package com.dordavia.sling.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    private void drawVertical(Canvas c, RecyclerView parent) {

        final int top    = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();

        // Stops one short of the last child, so a divider is drawn only after a child that has a
        // neighbour; three visible children get two dividers.
        for (int i = 0; i < (childCount - 1); i++) {

            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For horizontal lists each vertical bar starts at the child's right edge plus its
            // right margin and spans the parent's padded height.
            final int left  = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {

        final int left  = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < (childCount - 1); i++) {

            final View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For vertical lists each bar starts at the child's bottom edge plus its bottom margin
            // and spans the parent's padded width.
            final int top    = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        // The first adapter item gets no offset because no divider comes before it.
        if (parent.getChildAdapterPosition(view) == 0) return;

        // The cast requires a LinearLayoutManager; any other layout manager fails here.
        orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();

        if (orientation == LinearLayoutManager.HORIZONTAL) {

            outRect.left = divider.getIntrinsicWidth();

        } else if (orientation == LinearLayoutManager.VERTICAL) {

            outRect.top =  divider.getIntrinsicHeight();
        }
    }

    @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (orientation == LinearLayoutManager.HORIZONTAL) {

            drawVertical(c, parent);

        } else if (orientation == LinearLayoutManager.VERTICAL) {

            drawHorizontal(c, parent);
        }
    }
}

/*
 * Draws the theme's listDivider between grid cells. getItemOffsets reserves the divider's width to
 * the right of every cell except the last column, and its height below every cell. onDraw works
 * out each visible child's row and column from its adapter position. It paints a horizontal line
 * under cells not in the last row and a vertical line to the right of cells not in the last
 * column. The last row is counted from the children currently attached, not from the adapter's
 * total.
 */
package com.miterix.batteryguard.presenter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    private int spanCount;

    public GridDividerDecoration(Context context, int spanCount) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        // The drawable is read from the context's theme once and reused for every offset and draw.
        divider = a.getDrawable(0);
        a.recycle();
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // One-based position, so a remainder of 0 marks the last column. With spanCount 3,
        // positions 1 and 2 get a right gap and position 3 does not.
        int position = parent.getChildAdapterPosition(view) + 1;
        if (position % spanCount > 0) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int childCount = parent.getChildCount();
        // Rows are the ceiling of childCount / spanCount, so 7 attached children in 3 spans make 3
        // rows.
        int rows = childCount / spanCount;
        if (childCount % spanCount > 0) {
            rows += 1;
        }
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child) + 1;
            // One-based column (1 to spanCount) and row. For example, position 5 with spanCount 3
            // gives column 2 and row 2.
            int column = position % spanCount;
            if (column == 0) {
                column = spanCount;
            }
            int row = position / spanCount;
            if (position % spanCount > 0) {
                row += 1;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Includes margin and translation, so the lines follow items while they animate.
            final int top = child.getBottom() + params.bottomMargin +
                    Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + divider.getIntrinsicHeight();
            final int left = child.getRight() + params.rightMargin +
                    Math.round(ViewCompat.getTranslationX(child));
            final int right = left + divider.getIntrinsicWidth();
            if (row < rows) {
                // Runs from the child's left edge to right, past the child by the divider width,
                // so it also fills the corner where the two lines meet.
                divider.setBounds(child.getLeft(), top, right, bottom);
                divider.draw(c);
            }
            if (column < spanCount) {
                // Extends down to the horizontal line's bottom, so the vertical and horizontal
                // strips join without a gap.
                divider.setBounds(left, child.getTop(), right, bottom);
                divider.draw(c);
            }
        }
    }

}

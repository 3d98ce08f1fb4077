/*
 * Draws a separator strip dividerSize pixels thick after every item of a vertical or horizontal
 * list. The constructor rejects any orientation other than LinearLayoutManager.VERTICAL or
 * HORIZONTAL and reads the theme's listDivider drawable. getItemOffsets reserves the strip. onDraw
 * calls drawHorizontal for a vertical list (lines across the width) or drawVertical for a
 * horizontal list (lines down the height).
 */
package com.miterix.batteryguard.presenter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearDividerDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    /**
     * Used for both the reserved offset and the drawn strip, so the drawable is stretched to 2
     * pixels and its own intrinsic size is ignored.
     */
    private int dividerSize = 2;

    private int orientation;

    private Drawable divider;

    private Paint paint;

    public LinearDividerDecoration(Context context, int orientation) {
        if (orientation != LinearLayoutManager.VERTICAL &&
                orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        // The draw methods skip the drawable when the theme supplies none.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Lines across the list for vertical layouts, one under each attached child.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        // Spans the list's inner width, padding excluded, whatever the child's own width.
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts just below the child's bottom margin, inside the space getItemOffsets
            // reserved.
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + dividerSize;
            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (null != paint) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }


    /**
     * Lines down the list for horizontal layouts, one to the right of each attached child.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        // Spans the list's inner height, padding excluded.
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;
            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (null != paint) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves dividerSize below every item of a vertical list, and to the right of every item
        // of a horizontal one, the last one included, where onDraw draws the strip.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // A vertical list stacks items top to bottom, so its separators are horizontal strips, and
        // the other way round.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

}

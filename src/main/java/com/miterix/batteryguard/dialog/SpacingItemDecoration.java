package com.miterix.batteryguard.dialog;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    // bit 0: horizontal spacing, bit 1: vertical spacing
    private int edges;
    private int spacing;

    public SpacingItemDecoration(int spacing) {
        // The default is vertical spacing only (edges = 2).
        this(spacing, 2);
    }

    public SpacingItemDecoration(int spacing, int edges) {
        this.spacing = spacing;
        this.edges = edges;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if ((this.edges & 1) != 0) {
            outRect.left = this.spacing;
            outRect.right = this.spacing;
        }
        if ((this.edges & 2) != 0) {
            // Every item gets bottom spacing, but only where parent.getChildAdapterPosition(view) is 0 does it also get
            // top spacing. Gaps are never doubled: with spacing 16, the first item gets 16 above
            // and each item gets 16 below.
            outRect.bottom = this.spacing;
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = this.spacing;
            } else {
                outRect.top = 0;
            }
        }
    }
}

package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * Stand-in for QMUI 1.0.x's QMUIAppBarLayout (QMUI 1.0.x on the support library is served by no registry): the design
 * library's AppBarLayout, which hosts a QMUICollapsingTopBarLayout.
 */
public class QMUIAppBarLayout extends AppBarLayout {

    public QMUIAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for QMUI 1.0.x's QMUICollapsingTopBarLayout (QMUI 1.0.x on the support library is served by no registry):
 * sits in an AppBarLayout, shows its title large at the bottom while expanded, keeps its QMUITopBar child pinned at the
 * top and, as the bar collapses, fades the large title out and the title in the top bar in.
 */
public class QMUICollapsingTopBarLayout extends FrameLayout implements AppBarLayout.OnOffsetChangedListener {
    private final TextView mExpandedTitle;
    private CharSequence mTitle;

    public QMUICollapsingTopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
            setBackgroundColor(a.getColor(0, 0xFF1E88E5));
            a.recycle();
        }
        mExpandedTitle = new TextView(context);
        mExpandedTitle.setTextColor(Color.WHITE);
        mExpandedTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        mExpandedTitle.setTypeface(Typeface.DEFAULT_BOLD);
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        lp.setMargins(margin, margin, margin, margin);
        addView(mExpandedTitle, lp);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        mExpandedTitle.setText(title);
        QMUITopBar topBar = findTopBar();
        if (topBar != null) {
            topBar.setTitle(title == null ? null : title.toString()).setAlpha(0f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        QMUITopBar topBar = findTopBar();
        if (topBar != null) {
            // the large title sits below the top bar, even when this layout wraps its content
            LayoutParams lp = (LayoutParams) mExpandedTitle.getLayoutParams();
            lp.topMargin = Math.max(topBar.getLayoutParams().height, topBar.getMinimumHeight()) + lp.bottomMargin;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        QMUITopBar topBar = findTopBar();
        if (topBar != null && getMinimumHeight() != topBar.getHeight()) {
            // the app bar collapses down to the top bar
            setMinimumHeight(topBar.getHeight());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).addOnOffsetChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        QMUITopBar topBar = findTopBar();
        int range = getHeight() - getMinimumHeight();
        float fraction = range <= 0 ? 0f : Math.min(1f, -verticalOffset / (float) range);
        mExpandedTitle.setAlpha(1f - fraction);
        if (topBar != null) {
            topBar.setTranslationY(-verticalOffset);
            if (mTitle != null) {
                topBar.setTitle(mTitle.toString()).setAlpha(fraction);
            }
        }
    }

    private QMUITopBar findTopBar() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof QMUITopBar) {
                return (QMUITopBar) child;
            }
        }
        return null;
    }
}

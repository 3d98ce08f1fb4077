package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for QMUI 1.0.x's QMUITopBar (QMUI 1.0.x on the support library is served by no registry): a bar in the
 * theme's primary colour (unless the layout gives a background) with a centred white title, a back button on the left
 * and image buttons on the right.
 */
public class QMUITopBar extends RelativeLayout {
    private TextView mTitleView;
    private View mLeftLastView;
    private View mRightLastView;

    public QMUITopBar(Context context) {
        this(context, null);
    }

    public QMUITopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(dp(56));
        if (getBackground() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
            setBackgroundColor(a.getColor(0, 0xFF1E88E5));
            a.recycle();
        }
    }

    /** Adds a white back arrow after the left buttons already there. */
    public ImageButton addLeftBackImageButton() {
        Drawable arrow = AppCompatResources.getDrawable(getContext(), android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material).mutate();
        arrow.setTint(Color.WHITE);
        ImageButton button = createImageButton(arrow);
        LayoutParams lp = new LayoutParams(dp(48), LayoutParams.MATCH_PARENT);
        if (mLeftLastView == null) {
            lp.addRule(ALIGN_PARENT_LEFT);
        } else {
            lp.addRule(RIGHT_OF, mLeftLastView.getId());
        }
        button.setId(View.generateViewId());
        addView(button, lp);
        mLeftLastView = button;
        return button;
    }

    /** Adds an image button carrying viewId to the left of the right buttons already there. */
    public ImageButton addRightImageButton(int drawableResId, int viewId) {
        ImageButton button = createImageButton(AppCompatResources.getDrawable(getContext(), drawableResId));
        LayoutParams lp = new LayoutParams(dp(48), LayoutParams.MATCH_PARENT);
        if (mRightLastView == null) {
            lp.addRule(ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(LEFT_OF, mRightLastView.getId());
        }
        button.setId(viewId);
        addView(button, lp);
        mRightLastView = button;
        return button;
    }

    /** Shows the title centred in the bar and returns its view. */
    public TextView setTitle(String title) {
        if (mTitleView == null) {
            mTitleView = new TextView(getContext());
            mTitleView.setTextColor(Color.WHITE);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            mTitleView.setSingleLine(true);
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
            mTitleView.setGravity(Gravity.CENTER);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);
            lp.leftMargin = lp.rightMargin = dp(56);
            addView(mTitleView, lp);
        }
        mTitleView.setText(title);
        return mTitleView;
    }

    private ImageButton createImageButton(Drawable image) {
        ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(image);
        button.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        TypedValue selectable = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectable, true);
        button.setBackgroundResource(selectable.resourceId);
        return button;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}

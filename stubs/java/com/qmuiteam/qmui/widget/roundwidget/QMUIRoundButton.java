package com.qmuiteam.qmui.widget.roundwidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for QMUI 1.0.x's QMUIRoundButton (QMUI 1.0.x on the support library is served by no registry): a button
 * with fully rounded ends, filled with the layout's background colour (none when the layout gives no colour) and
 * bordered in its text colour; it dims while pressed.
 */
public class QMUIRoundButton extends Button {
    private final GradientDrawable mRoundBackground = new GradientDrawable();

    public QMUIRoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable background = getBackground();
        mRoundBackground.setColor(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT);
        mRoundBackground.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), getCurrentTextColor());
        setBackground(mRoundBackground);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRoundBackground.setCornerRadius(Math.min(w, h) / 2f);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.6f : 1f);
    }
}

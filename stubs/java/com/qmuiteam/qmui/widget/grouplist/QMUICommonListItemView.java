package com.qmuiteam.qmui.widget.grouplist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for QMUI 1.0.x's QMUICommonListItemView (QMUI 1.0.x on the support library is served by no registry): a
 * row of a QMUIGroupListView with an icon, a title, a detail text (beside the title when horizontal, under it when
 * vertical) and an accessory area on the right for custom views; it darkens while pressed.
 */
public class QMUICommonListItemView extends RelativeLayout {
    private static final int VERTICAL = 0;
    public static final int ACCESSORY_TYPE_CUSTOM = 3;

    private final ImageView mImageView;
    private final LinearLayout mTextContainer;
    private final TextView mTextView;
    private final TextView mDetailTextView;
    private final FrameLayout mAccessoryView;
    private final Paint mDividerPaint = new Paint();
    private int mAccessoryType;

    public QMUICommonListItemView(Context context) {
        super(context);
        int dp = (int) getResources().getDisplayMetrics().density;
        setMinimumHeight(56 * dp);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFE0E0E0));
        background.addState(new int[0], new ColorDrawable(Color.WHITE));
        setBackground(background);
        setWillNotDraw(false);
        mDividerPaint.setColor(0xFFDDDDDD);

        mImageView = new ImageView(context);
        mImageView.setId(View.generateViewId());
        mImageView.setVisibility(GONE);
        LayoutParams imageLp = new LayoutParams(24 * dp, 24 * dp);
        imageLp.addRule(ALIGN_PARENT_LEFT);
        imageLp.addRule(CENTER_VERTICAL);
        imageLp.leftMargin = 16 * dp;
        addView(mImageView, imageLp);

        mAccessoryView = new FrameLayout(context);
        mAccessoryView.setId(View.generateViewId());
        mAccessoryView.setVisibility(GONE);
        LayoutParams accessoryLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        accessoryLp.addRule(ALIGN_PARENT_RIGHT);
        accessoryLp.addRule(CENTER_VERTICAL);
        accessoryLp.rightMargin = 16 * dp;
        addView(mAccessoryView, accessoryLp);

        mTextContainer = new LinearLayout(context);
        mTextContainer.setGravity(Gravity.CENTER_VERTICAL);
        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextView.setTextColor(0xFF333333);
        mDetailTextView = new TextView(context);
        mDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mDetailTextView.setTextColor(0xFF888888);
        mDetailTextView.setVisibility(GONE);
        mTextContainer.addView(mTextView);
        mTextContainer.addView(mDetailTextView);
        LayoutParams textLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textLp.addRule(RIGHT_OF, mImageView.getId());
        textLp.addRule(LEFT_OF, mAccessoryView.getId());
        textLp.addRule(CENTER_VERTICAL);
        textLp.leftMargin = textLp.rightMargin = 16 * dp;
        addView(mTextContainer, textLp);
        setOrientation(1);
    }

    void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
        mImageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setDetailText(CharSequence text) {
        mDetailTextView.setText(text);
        mDetailTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** 0: detail under the title; 1: title on the left, detail on the right. */
    public void setOrientation(int orientation) {
        boolean vertical = orientation == VERTICAL;
        mTextContainer.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mTextView.setLayoutParams(vertical ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** 3 (custom) shows the views given to addAccessoryCustomView; any other type shows none. */
    public void setAccessoryType(int type) {
        mAccessoryType = type;
        // Type 1 (chevron) and type 2 (switch) show nothing in this stub, whereas QMUI shows an
        // arrow for the first and a switch for the second.
        if (type != ACCESSORY_TYPE_CUSTOM) {
            mAccessoryView.removeAllViews();
        }
        mAccessoryView.setVisibility(type == ACCESSORY_TYPE_CUSTOM ? VISIBLE : GONE);
    }

    public void addAccessoryCustomView(View view) {
        if (mAccessoryType == ACCESSORY_TYPE_CUSTOM) {
            mAccessoryView.addView(view);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), mDividerPaint);
    }
}

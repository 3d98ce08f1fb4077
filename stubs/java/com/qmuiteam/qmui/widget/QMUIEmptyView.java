package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for QMUI 1.0.x's QMUIEmptyView (QMUI 1.0.x on the support library is served by no registry): a centred
 * column with a loading spinner, a title, a detail line and a button, each shown only when given.
 */
public class QMUIEmptyView extends FrameLayout {
    private final ProgressBar mLoadingView;
    private final TextView mTitleView;
    private final TextView mDetailView;
    private final Button mButton;

    public QMUIEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        mLoadingView = new ProgressBar(context);
        mTitleView = createText(context, 16, 0xFF333333);
        mDetailView = createText(context, 14, 0xFF888888);
        mButton = new Button(context);
        column.addView(mLoadingView);
        column.addView(mTitleView);
        column.addView(mDetailView);
        column.addView(mButton);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows the view with the spinner alone, or with nothing when loading is false. */
    public void show(boolean loading) {
        show(loading, null, null, null, null);
    }

    /** Shows the view; a null or empty text hides its line, the button shows with a text and calls listener. */
    public void show(boolean loading, String titleText, String detailText, String buttonText, View.OnClickListener onButtonClickListener) {
        mLoadingView.setVisibility(loading ? VISIBLE : GONE);
        setText(mTitleView, titleText);
        setText(mDetailView, detailText);
        setText(mButton, buttonText);
        mButton.setOnClickListener(onButtonClickListener);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private static TextView createText(Context context, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, 0);
        return view;
    }
}

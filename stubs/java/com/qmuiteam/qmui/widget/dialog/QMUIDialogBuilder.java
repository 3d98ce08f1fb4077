package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for QMUI 1.0.x's QMUIDialogBuilder (QMUI 1.0.x on the support library is served by no registry): create()
 * builds a QMUIDialog on a white rounded panel with the title (when set), the subclass's content and a row with the
 * actions, left to right in the order they were added.
 */
public abstract class QMUIDialogBuilder<T extends QMUIDialogBuilder> {
    protected Context mContext;
    protected QMUIDialog mDialog;
    protected String mTitle;
    private final List<QMUIDialogAction> mActions = new ArrayList<>();

    public QMUIDialogBuilder(Context context) {
        mContext = context;
    }

    @SuppressWarnings("unchecked")
    public T setTitle(String title) {
        mTitle = title;
        return (T) this;
    }

    public T setTitle(int resId) {
        return setTitle(mContext.getString(resId));
    }

    public T addAction(int strResId, QMUIDialogAction.ActionListener listener) {
        return addAction(mContext.getString(strResId), listener);
    }

    @SuppressWarnings("unchecked")
    public T addAction(String str, QMUIDialogAction.ActionListener listener) {
        mActions.add(new QMUIDialogAction(str, listener));
        return (T) this;
    }

    public QMUIDialog create() {
        mDialog = new QMUIDialog(mContext);
        LinearLayout panel = new LinearLayout(mContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Colours, corner radius, text sizes and paddings are fixed numbers in this stub, whereas
        // QMUI takes the dialog's look from theme attributes.
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(dp(8));
        panel.setBackground(background);
        panel.setClipToOutline(true);
        if (!TextUtils.isEmpty(mTitle)) {
            TextView titleView = new TextView(mContext);
            titleView.setText(mTitle);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTextColor(0xFF212121);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setPadding(dp(24), dp(20), dp(24), dp(4));
            panel.addView(titleView);
        }
        onCreateContent(mDialog, panel);
        if (!mActions.isEmpty()) {
            LinearLayout actionRow = new LinearLayout(mContext);
            actionRow.setGravity(Gravity.END);
            actionRow.setPadding(dp(8), 0, dp(8), dp(8));
            for (int i = 0; i < mActions.size(); i++) {
                actionRow.addView(mActions.get(i).buildActionView(mDialog, i));
            }
            panel.addView(actionRow);
        }
        mDialog.setContentView(panel);
        return mDialog;
    }

    public QMUIDialog show() {
        QMUIDialog dialog = create();
        dialog.show();
        return dialog;
    }

    /** Adds the dialog's content to parent, between the title and the actions. */
    protected abstract void onCreateContent(QMUIDialog dialog, ViewGroup parent);

    int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}

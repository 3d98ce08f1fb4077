package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for QMUI 1.0.x's QMUITipDialog (QMUI 1.0.x on the support library is served by no registry): a small dark
 * panel in the middle of the screen with a loading spinner (icon type 1) and a tip text; the back key does not close
 * it, the code that shows it dismisses it.
 */
public class QMUITipDialog extends Dialog {

    public QMUITipDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        public static final int ICON_TYPE_LOADING = 1;

        private final Context mContext;
        private int mCurrentIconType;
        private CharSequence mTipWord;

        public Builder(Context context) {
            mContext = context;
        }

        /** 1 shows a loading spinner; other values show no icon. */
        public Builder setIconType(int iconType) {
            mCurrentIconType = iconType;
            return this;
        }

        public Builder setTipWord(CharSequence tipWord) {
            mTipWord = tipWord;
            return this;
        }

        public QMUITipDialog create() {
            QMUITipDialog dialog = new QMUITipDialog(mContext);
            float density = mContext.getResources().getDisplayMetrics().density;
            LinearLayout panel = new LinearLayout(mContext);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = (int) (20 * density);
            panel.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE0333333);
            background.setCornerRadius(12 * density);
            panel.setBackground(background);
            if (mCurrentIconType == ICON_TYPE_LOADING) {
                ProgressBar loading = new ProgressBar(mContext);
                loading.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
                panel.addView(loading);
            }
            if (!TextUtils.isEmpty(mTipWord)) {
                TextView tipView = new TextView(mContext);
                tipView.setText(mTipWord);
                tipView.setTextColor(Color.WHITE);
                tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tipView.setGravity(Gravity.CENTER);
                tipView.setPadding(0, panel.getChildCount() > 0 ? (int) (12 * density) : 0, 0, 0);
                panel.addView(tipView);
            }
            dialog.setContentView(panel);
            return dialog;
        }
    }
}

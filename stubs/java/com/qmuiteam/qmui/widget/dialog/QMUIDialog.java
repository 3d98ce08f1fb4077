package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Stand-in for QMUI 1.0.x's QMUIDialog (QMUI 1.0.x on the support library is served by no registry): a centred,
 * cancelable dialog without a system title, built by QMUIDialogBuilder; with the message builder and the
 * single-choice (checkable) builder the app uses.
 */
public class QMUIDialog extends Dialog {

    public QMUIDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // once the content is in, or the floating window wraps it
        getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** A dialog with a text message under the title. */
    public static class MessageDialogBuilder extends QMUIDialogBuilder<MessageDialogBuilder> {
        private CharSequence mMessage;

        public MessageDialogBuilder(Context context) {
            super(context);
        }

        public MessageDialogBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public MessageDialogBuilder setMessage(int resId) {
            return setMessage(mContext.getResources().getString(resId));
        }

        @Override
        protected void onCreateContent(QMUIDialog dialog, ViewGroup parent) {
            if (!TextUtils.isEmpty(mMessage)) {
                TextView messageView = new TextView(mContext);
                messageView.setText(mMessage);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                messageView.setTextColor(0xFF555555);
                messageView.setPadding(dp(24), dp(12), dp(24), dp(16));
                parent.addView(messageView);
            }
        }
    }

    /** A list of items with a check mark on the chosen one; a tap marks the item and calls the listener with its index. */
    public static class CheckableDialogBuilder extends QMUIDialogBuilder<CheckableDialogBuilder> {
        private CharSequence[] mItems = new CharSequence[0];
        private DialogInterface.OnClickListener mOnClickListener;
        private int mCheckedIndex = -1;

        public CheckableDialogBuilder(Context context) {
            super(context);
        }

        public CheckableDialogBuilder setCheckedIndex(int checkedIndex) {
            mCheckedIndex = checkedIndex;
            return this;
        }

        public CheckableDialogBuilder addItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            return this;
        }

        @Override
        protected void onCreateContent(final QMUIDialog dialog, ViewGroup parent) {
            final RadioGroup group = new RadioGroup(mContext);
            group.setPadding(dp(16), dp(8), dp(16), dp(8));
            for (int i = 0; i < mItems.length; i++) {
                final int index = i;
                RadioButton item = new RadioButton(mContext);
                item.setId(View.generateViewId());
                item.setText(mItems[i]);
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                item.setMinHeight(dp(48));
                group.addView(item);
                if (i == mCheckedIndex) {
                    group.check(item.getId());
                }
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.check(v.getId());
                        mCheckedIndex = index;
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(dialog, index);
                        }
                    }
                });
            }
            parent.addView(group);
        }
    }
}

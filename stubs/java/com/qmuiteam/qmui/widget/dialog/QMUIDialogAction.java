package com.qmuiteam.qmui.widget.dialog;

import android.view.View;
import android.widget.Button;

/**
 * Stand-in for QMUI 1.0.x's QMUIDialogAction (QMUI 1.0.x on the support library is served by no registry): a text
 * button in a QMUIDialog's action row; a tap calls its listener with the dialog and the action's index.
 */
public class QMUIDialogAction {
    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }

    private final String mStr;
    private final ActionListener mOnClickListener;

    QMUIDialogAction(String str, ActionListener onClickListener) {
        mStr = str;
        mOnClickListener = onClickListener;
    }

    Button buildActionView(final QMUIDialog dialog, final int index) {
        Button button = new Button(dialog.getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(mStr);
        button.setTextColor(0xFF1E88E5);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(dialog, index);
                }
            }
        });
        return button;
    }
}

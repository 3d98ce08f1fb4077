/*
 * Builds a QMUI dialog whose content is a data-binding layout chosen by setLayoutRes. The layout
 * is bound to a BatteryReading and wired according to which binding class it produced. Ruler
 * layouts report preview and final values through onValuePreview and onValueChanged. Both store
 * the number in percent and refresh the caption, and in the full layout also the icon. A button
 * tap then reports the reading and an action code to the OnActionListener, with the right button
 * first copying the stored number into the reading. The setters must run before the content is
 * created, because onCreateContent reads layoutRes and info at that moment.
 */
package com.miterix.batteryguard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding.BindingComponent;
import com.miterix.batteryguard.binding2.ButtonBarBinding;
import com.miterix.batteryguard.binding2.RulerCompactBinding;
import com.miterix.batteryguard.binding2.RulerFullBinding;
import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.util.UiUtils;
import com.miterix.batteryguard.widget.RulerView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;

public class BatteryDialog<T extends ViewDataBinding> extends QMUIDialogBuilder implements View.OnClickListener, RulerView.OnRulerValueListener {
    /**
     * -1 means no ruler value has been chosen yet. In that case onClick leaves the reading's
     * value unchanged.
     */
    protected float percent = -1f;
    protected int layoutRes;
    protected BatteryReading info;
    /**
     * Installed as the process-wide default component in onCreateContent, so it also applies to
     * bindings inflated elsewhere after that call.
     */
    private BindingComponent bindingComponent = new BindingComponent();
    private ImageView iconView;
    private T binding;
    private OnActionListener resultListener;
    private TextView titleView;

    public interface OnActionListener {
        void onAction(Dialog dialog, BatteryReading batteryReading, int action);
    }

    public BatteryDialog setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public BatteryDialog setResultListener(OnActionListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    public BatteryDialog setInfo(BatteryReading info) {
        this.info = info;
        return this;
    }

    public BatteryDialog setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public BatteryDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreateContent(QMUIDialog dialog, ViewGroup parent) {
        DataBindingUtil.setDefaultComponent(this.bindingComponent);
        // layoutRes must be set before this runs, since it picks the layout and therefore which
        // branch below is taken.
        this.binding = DataBindingUtil.inflate(LayoutInflater.from(this.mContext), this.layoutRes, parent, false);
        if (this.info == null) {
            // An empty reading stands in when the caller supplied none, so the later calls on info
            // have an object to work on.
            this.info = new BatteryReading();
        }
        // Variable id 4 is the reading. A layout without that variable returns false here and
        // ignores it.
        this.binding.setVariable(4, this.info);
        RulerFullBinding fullBinding;
        if (this.binding instanceof RulerFullBinding) {
            fullBinding = (RulerFullBinding) this.binding;
            fullBinding.bottomCenterText.setTypeface(UiUtils.loadTypeface(this.mContext));
            fullBinding.ruler.setOnChooseResulterListener(this);
            fullBinding.leftButton.setOnClickListener(this);
            fullBinding.rightButton.setOnClickListener(this);
            this.titleView = fullBinding.bottomCenterText;
            this.iconView = fullBinding.topbbarIconImage;
        } else if (this.binding instanceof RulerCompactBinding) {
            RulerCompactBinding compactBinding = (RulerCompactBinding) this.binding;
            compactBinding.bottomCenterText.setTypeface(UiUtils.loadTypeface(this.mContext));
            compactBinding.ruler.setOnChooseResulterListener(this);
            compactBinding.leftButton.setOnClickListener(this);
            compactBinding.rightButton.setOnClickListener(this);
            this.titleView = compactBinding.bottomCenterText;
        } else if (this.binding instanceof ButtonBarBinding) {
            ButtonBarBinding barBinding = (ButtonBarBinding) this.binding;
            barBinding.leftButton.setOnClickListener(this);
            barBinding.rightButton.setOnClickListener(this);
        }
        parent.addView(this.binding.getRoot());
    }

    @Override
    public void onValueChanged(String chooseValue) {
        showValue(chooseValue, true);
    }

    @Override
    public void onValuePreview(String value) {
        showValue(value, false);
    }

    /**
     * Preview and final values take the same path and both overwrite percent. The value saved by
     * the right button is therefore the last one reported, whether it was a preview or not.
     */
    private void showValue(String chooseValue, boolean committed) {
        if (this.titleView != null && !TextUtils.isEmpty(chooseValue)) {
            // Throws NumberFormatException if the ruler reports text that is not a number; empty
            // or null text has already returned above.
            this.percent = Float.valueOf(chooseValue).floatValue();
            // type 1 shows a temperature, anything else a percentage
            if (this.info == null || this.info.getType() != 1) {
                this.titleView.setText(chooseValue + "%");
                // Only exactly 100 picks the full icon; 99.5 gets the partial one.
                if (this.percent == 100.0f) {
                    this.info.setIconRes(R.mipmap.icon_semi_protection_full);
                } else {
                    this.info.setIconRes(R.mipmap.icon_semi_protection);
                }
                if (this.iconView != null) {
                    this.iconView.setImageResource(this.info.getIconRes());
                    return;
                }
                return;
            }
            this.titleView.setText(this.mContext.getString(R.string.app_temperature_format, chooseValue));
        }
    }

    @Override
    public void onClick(View v) {
        int action = 0;
        // The right button keeps the dialog open and leaves closing to the listener, which
        // receives the dialog. Any other clicked view dismisses first and reports action 0.
        if (v.getId() == R.id.rightButton) {
            action = 1;
            // Skips the write when the ruler never reported a value, keeping the reading's
            // existing value.
            if (this.percent != -1.0f) {
                this.info.setValue(this.percent);
            }
        } else {
            this.mDialog.dismiss();
        }
        if (this.resultListener != null) {
            this.resultListener.onAction(this.mDialog, this.info, action);
        }
    }
}

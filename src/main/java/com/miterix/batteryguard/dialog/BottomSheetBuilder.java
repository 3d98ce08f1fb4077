/*
 * Builds a QMUI bottom sheet listing charge modes. create makes the sheet, then inflates a list
 * layout whose optional title comes from setMessageRes and whose RecyclerView is filled by a
 * ChargeModeAdapter. The adapter gets the sheet, the SheetListener, and the charge mode and
 * schedule text read from BatteryGuard at that moment. For that reason, setMessageRes and
 * setSheetListener must be called before create.
 */
package com.miterix.batteryguard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding2.RecyclerTitleBinding;
import com.miterix.batteryguard.device.BatteryEntry;
import com.miterix.batteryguard.presenter.ChargeModeAdapter;
import com.miterix.batteryguard.pub.BatteryGuard;

public class BottomSheetBuilder {
    private ChargeModeAdapter adapter;
    private com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet dialog;
    private DialogInterface.OnDismissListener dismissListener;
    private String message;
    private RecyclerTitleBinding binding;
    private SheetListener sheetListener;
    private Context context;

    public interface SheetListener {

        void onTextChanged(String text);

        void onItemSelected(Dialog dialog, int position, BatteryEntry info);
    }

    public BottomSheetBuilder(Context context) {
        this(context, false);
    }

    public BottomSheetBuilder(Context context, boolean dark) {
        this.context = context;
    }

    private View createContentView() {
        // Inflated with no parent; the layout params passed in create then give the content full
        // width and a height that wraps its content.
        this.binding = DataBindingUtil.inflate(LayoutInflater.from(this.context), getLayoutRes(), null, false);
        if (this.message == null || this.message.length() == 0) {
            this.binding.title.setVisibility(View.GONE);
        } else {
            this.binding.title.setVisibility(View.VISIBLE);
            this.binding.title.setText(this.message);
        }
        // Needs this.dialog already assigned, which create does before calling here. The charge
        // mode and schedule text are read once per create.
        this.adapter = new ChargeModeAdapter(this.dialog, this.sheetListener, BatteryGuard.getInstance(this.context).getChargeMode(), BatteryGuard.getInstance(this.context).getScheduleText());
        this.binding.recyclerView.setAdapter(this.adapter);
        this.binding.recyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        // Uses the default vertical-only spacing: each item gets the padding below it, and the
        // first item also gets it above.
        this.binding.recyclerView.addItemDecoration(new SpacingItemDecoration(this.context.getResources().getDimensionPixelSize(R.dimen.app_sheet_item_padding)));
        return this.binding.getRoot();
    }

    /**
     * An overriding layout must still inflate to a RecyclerTitleBinding, because createContentView
     * assigns the result to that type and uses its title and recyclerView.
     */
    protected int getLayoutRes() {
        return R.layout.app_bottom_sheet_list;
    }

    public BottomSheetBuilder setMessageRes(int messageRes) {
        this.message = this.context.getResources().getString(messageRes);
        return this;
    }

    public BottomSheetBuilder setSheetListener(SheetListener sheetListener) {
        this.sheetListener = sheetListener;
        return this;
    }

    /**
     * Each call builds a new sheet, binding and adapter, and returns the sheet without showing it.
     */
    public com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet create() {
        this.dialog = new com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet(this.context);
        this.dialog.setContentView(createContentView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (this.dismissListener != null) {
            this.dialog.setOnDismissListener(this.dismissListener);
        }
        return this.dialog;
    }
}

/*
 * Binds a BatteryReading onto the full ruler layout: its value drives the ruler and a percent
 * label, and its icon resource goes to the header icon through the ViewAdapters of the binding
 * component. Dirty bits raised by the setter or invalidateAll are taken and cleared under the lock
 * in executeBindings, which then writes all three views together. The message, buttons, background
 * image and guideline are only mapped here.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding.ViewAdapters;
import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.widget.RulerView;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public class RulerFullBindingImpl extends RulerFullBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Slots 4 to 8 are filled by id. Slots 1 to 3 (header icon, bottom text, ruler) are found
        // by binding tag, and slot 0 is the root, for nine slots in all.
        sViewsWithIds.put(R.id.topbarBgImage, 4);
        sViewsWithIds.put(R.id.message, 5);
        sViewsWithIds.put(R.id.guideline6, 6);
        sViewsWithIds.put(R.id.leftButton, 7);
        sViewsWithIds.put(R.id.rightButton, 8);
    }
    // views
    private final ConstraintLayout mboundView0;

    public RulerFullBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private RulerFullBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (Guideline) bindings[6]
            , (QMUIRoundButton) bindings[7]
            , (TextView) bindings[5]
            , (QMUIRoundButton) bindings[8]
            , (RulerView) bindings[3]
            , (ImageView) bindings[4]
            , (ImageView) bindings[1]
            );
        // Fails at construction without a component, because executeBindings calls getViewAdapters
        // on it.
        ensureBindingComponentIsNotNull(ViewAdapters.class);
        // Clears the lookup tags of exactly the four tagged views: bottom text, root, ruler and
        // header icon.
        this.bottomCenterText.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.ruler.setTag(null);
        this.topbbarIconImage.setTag(null);
        setRootTag(root);
        // Sets bit 0x2 so the first pass runs with whatever reading is present, null included.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BatteryReading batteryState = mBatteryState;
        int batteryStateIconRes = 0;
        String batteryStateValueJavaLangStringPercent = null;
        float batteryStateValueJavaLangFloat = 0;

        // Either dirty bit recomputes the values. With a null reading, both value and icon
        // stay 0.
        if ((dirtyFlags & 0x3L) != 0) {
            if(batteryState != null) {
                batteryStateValueJavaLangFloat = batteryState.getValue();
                batteryStateIconRes = batteryState.getIconRes();
            }
            // Float concatenation keeps a decimal part: a value of 87 gives "87.0%", 42.5f gives
            // "42.5%", and a null reading gives "0.0%".
            batteryStateValueJavaLangStringPercent = (batteryStateValueJavaLangFloat) + ("%");
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.bottomCenterText, batteryStateValueJavaLangStringPercent);
            // The ruler and the label take the same float from one pass, so they match after each
            // pass.
            this.ruler.setFirstScale(batteryStateValueJavaLangFloat);
            this.mBindingComponent.getViewAdapters().setIconImage(this.topbbarIconImage, batteryStateIconRes);
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 4 is the battery-state variable; other ids are declined with false.
        if (4 == variableId) {
            setBatteryState((BatteryReading) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the reading first, then sets bit 0 under the lock, notifies property 4 and requests a
     * rebind, so the pass reads the new reading.
     */
    public void setBatteryState(BatteryReading BatteryState) {
        this.mBatteryState = BatteryState;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // With no observed fields, field changes never mark this binding dirty.
        switch (localFieldId) {
        }
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): batteryState
    flag 1 (0x2L): null
    flag mapping end*/
}

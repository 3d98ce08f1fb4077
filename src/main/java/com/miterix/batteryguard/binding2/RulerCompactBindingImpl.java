/*
 * Shows a BatteryReading value on the ruler layout: the ruler gets the raw float, and the bottom
 * text gets that float formatted by UiUtils.formatTemperature with the root's Context. Only those
 * two views are bound; the message, buttons and header images are mapped by id and left to other
 * code. The setter and invalidateAll raise dirty bits and request a rebind, and executeBindings
 * takes and clears them under the lock.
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
import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.util.UiUtils;
import com.miterix.batteryguard.widget.RulerView;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public class RulerCompactBindingImpl extends RulerCompactBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Slots 3 to 8 are filled by id. Slots 1 and 2, the bottom text and the ruler, are found
        // by binding tag, and slot 0 is the root.
        sViewsWithIds.put(R.id.topbarBgImage, 3);
        sViewsWithIds.put(R.id.topbbarIconImage, 4);
        sViewsWithIds.put(R.id.message, 5);
        sViewsWithIds.put(R.id.guideline3, 6);
        sViewsWithIds.put(R.id.leftButton, 7);
        sViewsWithIds.put(R.id.rightButton, 8);
    }
    // views
    private final ConstraintLayout mboundView0;

    public RulerCompactBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private RulerCompactBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            , (Guideline) bindings[6]
            , (QMUIRoundButton) bindings[7]
            , (TextView) bindings[5]
            , (QMUIRoundButton) bindings[8]
            , (RulerView) bindings[2]
            , (ImageView) bindings[3]
            , (ImageView) bindings[4]
            );
        // Only the three tagged views (bottom text, root and ruler) have their lookup tags
        // cleared.
        this.bottomCenterText.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.ruler.setTag(null);
        setRootTag(root);
        // Bit 0x2 makes the first pass bind value 0 even before a reading arrives.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With a null reading the float stays 0 and the formatter still runs, so the text shows
        // the formatted form of 0.
        BatteryReading batteryState = mBatteryState;
        String batteryStateValueText = null;
        float batteryStateValueJavaLangFloat = 0;

        // Mask 0x3 covers the reading-replaced bit and the full-invalidate bit; either one
        // recomputes both values.
        if ((dirtyFlags & 0x3L) != 0) {
            if(batteryState != null) {
                batteryStateValueJavaLangFloat = batteryState.getValue();
            }
            batteryStateValueText = UiUtils.formatTemperature(getRoot().getContext(), batteryStateValueJavaLangFloat);
        }
        // The text and the ruler receive the same float from one pass, so they match after it.
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.bottomCenterText, batteryStateValueText);
            this.ruler.setFirstScale(batteryStateValueJavaLangFloat);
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
        // Id 4 is the battery-state variable; any other id returns false.
        if (4 == variableId) {
            setBatteryState((BatteryReading) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Assigns the reading, sets bit 0 under the lock, then notifies property 4 and requests a
     * rebind, so the next pass reads this object.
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
        // The local field count is 0, so no field changes arrive and this returns false.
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

/*
 * Binds a BatteryReading onto the button-bar layout: the message and both button labels come from
 * its text getters, and the header background and icon come from its resource ids through the
 * ViewAdapters held by the binding component. setBatteryState or invalidateAll sets a bit in
 * mDirtyFlags and asks for a rebind. executeBindings later takes and clears those bits under the
 * lock and, if either is set, rewrites all five views. The constructor maps the views, clears
 * their lookup tags and invalidates, so the first pass writes every view.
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
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public class ButtonBarBindingImpl extends ButtonBarBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Holds views found by id rather than by binding tag, keyed to their slot in the bindings
     * array. Only the guideline is here, at slot 6; slots 1 to 5 hold the tagged views.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.guideline4, 6);
    }
    // views
    private final ConstraintLayout mboundView0;

    public ButtonBarBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the root and fills a 7-slot array: slot 0 is the root layout, and each
        // other slot is the view cast in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ButtonBarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Guideline) bindings[6]
            , (QMUIRoundButton) bindings[4]
            , (TextView) bindings[3]
            , (QMUIRoundButton) bindings[5]
            , (ImageView) bindings[1]
            , (ImageView) bindings[2]
            );
        // Throws at construction when no binding component was given, because executeBindings
        // reaches the image adapters through mBindingComponent.
        ensureBindingComponentIsNotNull(ViewAdapters.class);
        // Clears the tags mapBindings used to find these views, leaving each view's tag free after
        // mapping.
        this.leftButton.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.message.setTag(null);
        this.rightButton.setTag(null);
        this.topbarBgImage.setTag(null);
        this.topbbarIconImage.setTag(null);
        setRootTag(root);
        // Sets the full-invalidate bit 0x2 and requests a rebind, so the first pass runs even
        // before a reading is set.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed under the same lock the setters use, so a bit set during
        // this pass is kept for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local. With null, the strings stay null and both resource ids stay 0,
        // and those defaults are what reach the views.
        BatteryReading batteryState = mBatteryState;
        int batteryStateBackgroundRes = 0;
        String batteryStateMessage = null;
        String batteryStateLeftButtonText = null;
        int batteryStateIconRes = 0;
        String batteryStateRightButtonText = null;

        // Mask 0x3 covers bit 0 (reading replaced) and bit 1 (full invalidate). Either bit
        // refreshes every value, since all of them come from one object.
        if ((dirtyFlags & 0x3L) != 0) {
            if(batteryState != null) {
                batteryStateMessage = batteryState.getMessage();
                batteryStateLeftButtonText = batteryState.getLeftButtonText();
                batteryStateIconRes = batteryState.getIconRes();
                batteryStateRightButtonText = batteryState.getRightButtonText();
                batteryStateBackgroundRes = batteryState.getBackgroundRes();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Each text view shows its text; the two images follow their resources.
            TextViewBindingAdapter.setText(this.leftButton, batteryStateLeftButtonText);
            TextViewBindingAdapter.setText(this.message, batteryStateMessage);
            TextViewBindingAdapter.setText(this.rightButton, batteryStateRightButtonText);
            this.mBindingComponent.getViewAdapters().setBackgroundImage(this.topbarBgImage, batteryStateBackgroundRes);
            this.mBindingComponent.getViewAdapters().setIconImage(this.topbbarIconImage, batteryStateIconRes);
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True after any setter or invalidate until executeBindings zeroes the flags.
            return mDirtyFlags != 0;
        }
    }
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, which replaces the initial all-ones value; bit 1 alone
            // passes the 0x3 mask.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 4 is the battery-state variable, the same id setBatteryState announces. Any other id
        // returns false.
        if (4 == variableId) {
            setBatteryState((BatteryReading) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the reading before raising bit 0, so the pass that follows reads the new object. It
     * then notifies listeners of property 4 and requests a rebind.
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
        // The local field count is 0, so no observable fields are registered and this returns
        // false for every call.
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

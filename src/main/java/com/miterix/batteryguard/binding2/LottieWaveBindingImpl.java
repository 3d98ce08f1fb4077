/*
 * Maps a two-slot layout, the root and an animation view found by id, and keeps the dirty-flag
 * bookkeeping ViewDataBinding expects. No view property is bound: executeBindings only takes and
 * clears the flags, and the model setter stores its value without scheduling a pass.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.miterix.batteryguard.R;
import com.miterix.batteryguard.pub.BatteryStatus;

public class LottieWaveBindingImpl extends LottieWaveBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.percent_wave, 1);
    }
    // views
    private final ConstraintLayout mboundView0;

    public LottieWaveBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Slot 0 is the root layout; slot 1 is filled through the percent_wave entry in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private LottieWaveBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (LottieAnimationView) bindings[1]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // Only the root carried a binding tag, so its tag is the only one cleared.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Clearing the flags is the whole pass, and hasPendingBindings reports false afterwards.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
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
        // Id 1 selects the model; any other id returns false.
        if (1 == variableId) {
            setModel((BatteryStatus) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(BatteryStatus Model) {
        // Stores the model only: no dirty bit is set, no rebind is requested, and executeBindings
        // does not read it.
        this.mModel = Model;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
    flag 1 (0x2L): null
    flag mapping end*/
}

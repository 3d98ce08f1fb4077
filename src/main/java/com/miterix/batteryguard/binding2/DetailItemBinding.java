/*
 * Fills a usage-detail row from a UsageRecord and forwards a row tap to a FunctionListener.
 * setDetail and setListener store into fields of DetailBaseBinding, set dirty bits and request a
 * rebind. executeBindings snapshots and clears those bits and reads every value from the record.
 * It then pushes text colour, description, icon and function name through the binding component's
 * ViewAdapters, and sets badge visibility directly. The constructor checks for that component
 * before anything is bound. The root's click listener is attached once per full invalidation.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding.ViewAdapters;
import com.miterix.batteryguard.device.UsageRecord;
import com.miterix.batteryguard.presenter.FunctionListener;
import com.miterix.batteryguard.ui.click.PositionClickListener;

/**
 * Binds a UsageRecord to a row: description colour and text, icon, function name, and a badge shown
 * only when the record asks for it. A click on the row passes the record to the FunctionListener.
 */
public class DetailItemBinding extends DetailBaseBinding implements PositionClickListener.ItemClickCallback {
    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Only the guideline needs an id mapping, to slot 5. Slots 0 to 4 are the tagged root, icon,
     * function name, badge and description.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private final ConstraintLayout root;
    private final View.OnClickListener callback;
    // bit 0: detail, bit 1: listener, bit 2: initial binding, bits 3/4: badge state
    private long dirtyFlags = -1L;

    static {
        viewsWithIds.put(R.id.guideline, 5);
    }

    public DetailItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includes, viewsWithIds));
    }

    private DetailItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the base constructor's parameter order, so slot 4 (description) comes
        // before slot 1 (icon) and slot 2 (function name) before slot 3 (badge). Reordering them
        // would put views in the wrong fields.
        super(bindingComponent, root, 0, (Guideline) bindings[5], (TextView) bindings[4], (ImageView) bindings[1], (TextView) bindings[2], (ImageView) bindings[3]);
        // Throws if no DataBindingComponent supplying ViewAdapters is set, because the binding
        // pass relies on adapter setters for description, icon and function name.
        ensureBindingComponentIsNotNull(ViewAdapters.class);
        this.description.setTag(null);
        this.icon.setTag(null);
        this.functionName.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.badge.setTag(null);
        setRootTag(root);
        // Callback id 1 comes back to onItemClick, which does not read it.
        this.callback = new PositionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        UsageRecord usage = this.detail;
        FunctionListener action = this.listener;
        // These are the defaults when detail is null: zeros, null strings, and no badge.
        int usageNameRes = 0;
        int usageIconRes = 0;
        int usageTextColorRes = 0;
        int usageDescRes = 0;
        String usageDescText = null;
        // Starts visible and becomes GONE only inside the mask-5 block. The badge is also written
        // only under that mask, so this starting value never reaches the view on its own.
        int badgeVisibility = View.VISIBLE;
        String usageNameText = null;
        // Mask 5 covers a new record (bit 0) and a full invalidation (bit 2). A listener change
        // alone (bit 1) skips all view work here.
        if ((dirtyFlags & 5) != 0) {
            boolean usageBadgeVisible;
            if (usage != null) {
                usageDescText = usage.getDescText();
                usageNameText = usage.getNameText();
                usageNameRes = usage.getNameRes();
                usageIconRes = usage.getIconRes();
                usageTextColorRes = usage.getTextColorRes();
                usageBadgeVisible = usage.isBadgeVisible();
                usageDescRes = usage.getDescRes();
            } else {
                usageBadgeVisible = false;
            }
            if ((dirtyFlags & 5) != 0) {
                if (usageBadgeVisible) {
                    dirtyFlags |= 16;
                } else {
                    dirtyFlags |= 8;
                }
            }
            if (!usageBadgeVisible) {
                badgeVisibility = View.GONE;
            }
        }
        if ((5 & dirtyFlags) != 0) {
            // Description colour is set before its text. Each text view receives both a string and
            // a resource id, and the adapter chooses between them.
            mBindingComponent.getViewAdapters().setTextColorRes(this.description, usageTextColorRes);
            mBindingComponent.getViewAdapters().setTextOrDefault(this.description, usageDescText, usageDescRes);
            mBindingComponent.getViewAdapters().setImageRes(this.icon, usageIconRes);
            mBindingComponent.getViewAdapters().setTextOrDefault(this.functionName, usageNameText, usageNameRes);
            // Example: isBadgeVisible true keeps VISIBLE. False gives GONE, so the badge takes no
            // space in the ConstraintLayout.
            this.badge.setVisibility(badgeVisibility);
        }
        if ((dirtyFlags & 4) != 0) {
            this.root.setOnClickListener(this.callback);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any bit counts, including bit 1 alone, for which the next pass updates nothing.
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 alone redoes every view, since the texts and badge test mask 5 and the click
            // listener tests mask 4.
            this.dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids 5 and 6 are the detail and listener variables. Any other id returns false, and a
        // value of the wrong type throws ClassCastException.
        if (5 == variableId) {
            setDetail((UsageRecord) variable);
        } else if (6 != variableId) {
            return false;
        } else {
            setListener((FunctionListener) variable);
        }
        return true;
    }

    public void setListener(FunctionListener listener) {
        this.listener = listener;
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    public void setDetail(UsageRecord detail) {
        this.detail = detail;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void onItemClick(int callbackId, View view) {
        UsageRecord info = this.detail;
        FunctionListener presenter = this.listener;
        if (presenter != null) {
            // The record is passed even when it is null; a null listener makes the tap do nothing.
            presenter.onFunctionSelected(info);
        }
    }
}

/*
 * Binds a DeviceWrapper to a list row. The title shows the address followed by the name in
 * brackets, and the subtitle shows the tag. A tap on the row hands the item to the DeviceListener.
 * The setters store the value in fields inherited from InfoItemBindingBase, set a dirty bit and
 * request a rebind. executeBindings later takes and clears those bits under the lock and updates
 * only the views they cover. The listener is never pushed into a view: onItemClick reads it when
 * the tap happens, so swapping it needs no view update.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.device.DeviceWrapper;
import com.miterix.batteryguard.presenter.DeviceListener;
import com.miterix.batteryguard.ui.click.PositionClickListener;

public class ActionItemBinding extends InfoItemBindingBase implements PositionClickListener.ItemClickCallback {
    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Maps view ids to slots in the bindings array: icon to 3 and action to 4. The remaining slots
     * hold the root and the two text views, whose tags the constructor clears.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private final ConstraintLayout root;
    private final View.OnClickListener callback;
    // bit 0: item, bit 1: listener, bit 2: initial binding
    private long dirtyFlags = -1;

    public ActionItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
    }

    private ActionItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageView) bindings[4], (ImageView) bindings[3], (TextView) bindings[1], (TextView) bindings[2]);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.title.setTag(null);
        this.subtitle.setTag(null);
        setRootTag(root);
        // Callback id 1 is handed back to onItemClick, which does not read it because the row has
        // a single clickable target.
        this.callback = new PositionClickListener(this, 1);
        invalidateAll();
    }

    static {
        viewsWithIds.put(R.id.icon, 3);
        viewsWithIds.put(R.id.action, 4);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Sets only bit 2, not bits 0 and 1. Bit 2 alone still recomputes the texts because
            // executeBindings tests mask 5, and it is the only bit that reattaches the click
            // listener.
            this.dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (5 == variableId) {
            setItem((DeviceWrapper) variable);
        } else if (6 != variableId) {
            return false;
        } else {
            setActionListener((DeviceListener) variable);
        }
        return true;
    }

    public void setActionListener(DeviceListener actionListener) {
        this.itemPresenter = actionListener;
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        notifyPropertyChanged(6);
        // Bit 1 makes hasPendingBindings true, yet the next pass changes no view for it, since the
        // listener is only read at click time.
        super.requestRebind();
    }

    public void setItem(DeviceWrapper item) {
        this.itemInfo = item;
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
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        DeviceWrapper deviceItem = this.itemInfo;
        DeviceListener deviceActionPresenter = this.itemPresenter;
        String titleText = null;
        String deviceItemTag = null;
        // Mask 5 is bits 0 and 2, so a new item or a full invalidation rebuilds both texts.
        // Example: address "addr" and name "Phone" give the title "addr (Phone)", and the subtitle
        // gets the tag.
        if ((dirtyFlags & 5) != 0) {
            String deviceItemName = null;
            if (deviceItem != null) {
                deviceItemTag = deviceItem.getTag();
                deviceItemName = deviceItem.getName();
                titleText = deviceItem.getAddress();
            }
            // "<address> (<name>)"
            titleText = titleText + " (";
            titleText = titleText + deviceItemName;
            titleText = titleText + ")";
        }
        // Attaching only on the initial or invalidated pass keeps a single listener on the root;
        // later item changes reuse it.
        if ((dirtyFlags & 4) != 0) {
            this.root.setOnClickListener(this.callback);
        }
        if ((5 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.title, titleText);
            TextViewBindingAdapter.setText(this.subtitle, deviceItemTag);
        }
    }

    @Override
    public final void onItemClick(int callbackId, View view) {
        DeviceWrapper deviceItem = this.itemInfo;
        DeviceListener deviceActionPresenter = this.itemPresenter;
        if (deviceActionPresenter != null) {
            // The item read here is the current field, which may be newer than what the views show
            // if a rebind is still pending.
            deviceActionPresenter.onDeviceSelected(deviceItem);
        }
    }
}

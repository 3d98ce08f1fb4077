/*
 * Lists devices in a RecyclerView through data binding. Each row gets its DeviceWrapper and the
 * shared DeviceListener as binding variables. The first setDevices call installs the list with a
 * range insert. Later calls diff the old list against the new one with DiffUtil, matching rows by
 * id and treating content as unchanged when status, name and id all match. The list is then
 * swapped and only the changed ranges are dispatched.
 */
package com.miterix.batteryguard.presenter;

import android.databinding.DataBindingUtil;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding2.InfoItemBindingBase;
import com.miterix.batteryguard.device.DeviceWrapper;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {

    /**
     * Null until the first setDevices call, and getItemCount reports 0 meanwhile. The caller's
     * list is kept by reference.
     */
    private List<DeviceWrapper> devices;

    private DeviceListener listener;

    public DeviceAdapter(DeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindDevice((BindingViewHolder) viewHolder, position);
    }

    public void bindDevice(final BindingViewHolder holder, int position) {
        final DeviceWrapper device = this.devices.get(position);
        // binding variable ids: 5 = item, 6 = listener
        holder.getBinding().setVariable(5, device);
        // The same constructor-supplied listener is shared by every row.
        holder.getBinding().setVariable(6, listener);
        holder.getBinding().executePendingBindings();
    }

    public void setDevices(List<DeviceWrapper> devices) {
        if (this.devices == null) {
            this.devices = devices;
            // The first list must be non-null, since its size is read to announce the insert.
            this.notifyItemRangeInserted(0, devices.size());
        } else {
            // calculateDiff runs synchronously, and this.devices still holds the old list while
            // the callback reads it. For that reason the field is replaced only after the diff is
            // done.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return DeviceAdapter.this.devices.size();
                }

                @Override
                public int getNewListSize() {
                    return devices.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    DeviceWrapper oldDevice = DeviceAdapter.this.devices.get(oldItemPosition);
                    DeviceWrapper newDevice = devices.get(newItemPosition);
                    // Identity is the id alone. A device that keeps its id but changes its name
                    // counts as the same item with changed content, so it is rebound in place
                    // rather than removed and reinserted.
                    return oldDevice.getId().equals(newDevice.getId());
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    DeviceWrapper oldDevice = DeviceAdapter.this.devices.get(oldItemPosition);
                    DeviceWrapper newDevice = devices.get(newItemPosition);
                    return oldDevice.getStatus() == newDevice.getStatus() && oldDevice.getName().equals(newDevice.getName())
                            && oldDevice.getId().equals(newDevice.getId());
                }
            });
            // The new list must be in place before dispatching, because the notifications make the
            // RecyclerView query getItemCount and rebind rows.
            this.devices = devices;
            result.dispatchUpdatesTo(this);
        }
    }

    public BindingViewHolder newViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        InfoItemBindingBase binding = DataBindingUtil.inflate(inflater,
                R.layout.item_device, parent, false);
        return new BindingViewHolder(binding);
    }

}

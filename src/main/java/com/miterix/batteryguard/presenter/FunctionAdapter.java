/*
 * Shows UsageRecord items in a RecyclerView through the item_function layout, binding each record
 * and the shared FunctionListener to every row. setFunctions only swaps the list reference and
 * sends no change notification, so a new list appears only when the adapter is next refreshed.
 */
package com.miterix.batteryguard.presenter;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding.BindingComponent;
import com.miterix.batteryguard.binding2.DetailBaseBinding;
import com.miterix.batteryguard.device.UsageRecord;

import java.util.List;

public class FunctionAdapter extends RecyclerView.Adapter {

    private BindingComponent bindingComponent = new BindingComponent();

    /**
     * Null until setFunctions is called, with a count of 0 meanwhile. The caller's list is kept by
     * reference.
     */
    private List<UsageRecord> functions;

    private FunctionListener listener;

    public FunctionAdapter(FunctionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return functions == null ? 0 : functions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindFunction((BindingViewHolder) viewHolder, position);
    }

    public void bindFunction(final BindingViewHolder holder, int position) {
        UsageRecord function = this.functions.get(position);
        // binding variable ids: 5 = item, 6 = listener
        holder.getBinding().setVariable(5, function);
        holder.getBinding().setVariable(6, listener);
        holder.getBinding().executePendingBindings();
    }

    public void setFunctions(List<UsageRecord> functions) {
        this.functions = functions;
    }

    public BindingViewHolder newViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // This sets a static default, so the component also applies to other DataBindingUtil
        // inflations that follow.
        DataBindingUtil.setDefaultComponent(bindingComponent);
        DetailBaseBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.item_function, parent, false);
        return new BindingViewHolder(binding);
    }

}

package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.device.UsageRecord;
import com.miterix.batteryguard.presenter.FunctionListener;

/**
 * Base for a usage-detail row. It keeps the views plus the UsageRecord and FunctionListener that
 * subclasses bind. The constructor takes description before icon and functionName before badge,
 * which is not the field order.
 */
public abstract class DetailBaseBinding extends ViewDataBinding {
    protected UsageRecord detail;
    public final Guideline guideline;
    public final TextView functionName;
    public final TextView description;
    public final ImageView badge;
    public final ImageView icon;
    protected FunctionListener listener;

    protected DetailBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, Guideline guideline, TextView description, ImageView icon, TextView functionName, ImageView badge) {
        super(bindingComponent, root, localFieldCount);
        this.guideline = guideline;
        this.description = description;
        this.icon = icon;
        this.functionName = functionName;
        this.badge = badge;
    }
}

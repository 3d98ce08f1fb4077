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
 * subclasses bind. The constructor takes title before icon and subtitle before arrow, which is not
 * the field order.
 */
public abstract class DetailBaseBinding extends ViewDataBinding {
    protected UsageRecord detail;
    public final Guideline guideline;
    public final TextView subtitle;
    public final TextView title;
    public final ImageView arrow;
    public final ImageView icon;
    protected FunctionListener listener;

    protected DetailBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, Guideline guideline, TextView title, ImageView icon, TextView subtitle, ImageView arrow) {
        super(bindingComponent, root, localFieldCount);
        this.guideline = guideline;
        this.title = title;
        this.icon = icon;
        this.subtitle = subtitle;
        this.arrow = arrow;
    }
}

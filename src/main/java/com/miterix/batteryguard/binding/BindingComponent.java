package com.miterix.batteryguard.binding;

import android.databinding.DataBindingComponent;

/**
 * The data-binding component the screens set as default before inflating: it supplies the
 * ViewAdapters the bindings call.
 */
public class BindingComponent implements DataBindingComponent {
    private final ViewAdapters viewAdapters = new ViewAdapters();

    @Override
    public ViewAdapters getViewAdapters() {
        return viewAdapters;
    }
}

package android.databinding;

import com.miterix.batteryguard.binding.ViewAdapters;

/**
 * The component the bindings reach their adapter methods through; binding.BindingComponent
 * implements it and DataBindingUtil.setDefaultComponent hands it to every inflation.
 */
public interface DataBindingComponent {
    ViewAdapters getViewAdapters();
}

package android.databinding;

import android.view.View;

import com.miterix.batteryguard.LayoutBinderMapper;
import com.miterix.batteryguard.R;

/**
 * The mapper DataBindingUtil creates with {@code new DataBinderMapper()}. It hands each layout to
 * the app's LayoutBinderMapper, created on first use (creating it in the constructor would recurse,
 * since LayoutBinderMapper is a DataBinderMapper too).
 */
public class DataBinderMapper {
    static final int TARGET_MIN_SDK = 19;

    private static final String[] LAYOUTS = {"item_function", "fragment_settings", "dialog_percent_view",
            "fragment_device_mgr", "fragment_about", "app_bottom_sheet_list", "item_charge_mode",
            "dialog_temperature_view", "fragment_home", "item_device", "battery_wave_info", "fragment_web",
            "dialog_content_view"};
    private static final int[] LAYOUT_IDS = {R.layout.item_function, R.layout.fragment_settings,
            R.layout.dialog_percent_view, R.layout.fragment_device_mgr, R.layout.fragment_about,
            R.layout.app_bottom_sheet_list, R.layout.item_charge_mode, R.layout.dialog_temperature_view,
            R.layout.fragment_home, R.layout.item_device, R.layout.battery_wave_info, R.layout.fragment_web,
            R.layout.dialog_content_view};
    // BR ids used by the bindings: 2 and 3 are the view models of the home and device screens.
    private static final String[] BR_KEYS = {"_all", "model", "viewModel", "viewModel", "batteryState", "item",
            "listener"};

    private DataBinderMapper mapper;

    public DataBinderMapper() {
    }

    private DataBinderMapper mapper() {
        if (mapper == null) {
            mapper = new LayoutBinderMapper();
        }
        return mapper;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return mapper().getDataBinder(bindingComponent, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return mapper().getDataBinder(bindingComponent, views, layoutId);
    }

    /** "layout/<name>_0" gives R.layout.<name>; any other tag gives 0. */
    int getLayoutId(String tag) {
        for (int i = 0; tag != null && i < LAYOUTS.length; i++) {
            if (tag.equals("layout/" + LAYOUTS[i] + "_0")) {
                return LAYOUT_IDS[i];
            }
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        return id >= 0 && id < BR_KEYS.length ? BR_KEYS[id] : null;
    }
}

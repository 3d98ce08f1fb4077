/*
 * Maps layout resource ids to data-binding classes. A static SparseIntArray turns each of thirteen
 * layout ids into a local index from 1 to 13. The single-view getDataBinder switches on that
 * index, checks the root view's tag against the expected "layout/<name>_0" string, and builds the
 * matching binding. An unmapped layout yields null, and a mapped layout whose root has no tag or
 * the wrong tag throws. The array overload only checks the first view's tag and returns null
 * unless it throws.
 */
package com.miterix.batteryguard;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.miterix.batteryguard.binding2.ActionItemBinding;
import com.miterix.batteryguard.binding2.AboutBinding;
import com.miterix.batteryguard.binding2.BatteryInfoBinding;
import com.miterix.batteryguard.binding2.ButtonBarBindingImpl;
import com.miterix.batteryguard.binding2.DetailItemBinding;
import com.miterix.batteryguard.binding2.DeviceBinding;
import com.miterix.batteryguard.binding2.GroupListBinding;
import com.miterix.batteryguard.binding2.LottieWaveBindingImpl;
import com.miterix.batteryguard.binding2.RecyclerTitleBindingImpl;
import com.miterix.batteryguard.binding2.RulerCompactBindingImpl;
import com.miterix.batteryguard.binding2.RulerFullBindingImpl;
import com.miterix.batteryguard.binding2.TimeInputBinding;
import com.miterix.batteryguard.binding2.WebBinding;

public class LayoutBinderMapper extends DataBinderMapper {
  
  
  /**
   * Keyed by R.layout id, with one slot per mapped layout. SparseIntArray.get returns 0 for a
   * missing key, so the local indices start at 1 and 0 means "not handled here".
   */
  private static final android.util.SparseIntArray layoutIds = new android.util.SparseIntArray(13);
  
  static {
    // Filled once when the class loads. Each value must match a case label in getDataBinder's
    // switch, or that layout falls through to null.
    layoutIds.put(com.miterix.batteryguard.R.layout.item_function, 1);
    layoutIds.put(com.miterix.batteryguard.R.layout.fragment_settings, 2);
    layoutIds.put(com.miterix.batteryguard.R.layout.dialog_percent_view, 3);
    layoutIds.put(com.miterix.batteryguard.R.layout.fragment_device_mgr, 4);
    layoutIds.put(com.miterix.batteryguard.R.layout.fragment_about, 5);
    layoutIds.put(com.miterix.batteryguard.R.layout.app_bottom_sheet_list, 6);
    layoutIds.put(com.miterix.batteryguard.R.layout.item_charge_mode, 7);
    layoutIds.put(com.miterix.batteryguard.R.layout.dialog_temperature_view, 8);
    layoutIds.put(com.miterix.batteryguard.R.layout.fragment_home, 9);
    layoutIds.put(com.miterix.batteryguard.R.layout.item_device, 10);
    layoutIds.put(com.miterix.batteryguard.R.layout.battery_wave_info, 11);
    layoutIds.put(com.miterix.batteryguard.R.layout.fragment_web, 12);
    layoutIds.put(com.miterix.batteryguard.R.layout.dialog_content_view, 13);
  }
  
  /**
   * Looks up the local index, then lets the switch pick the binding class for that layout and
   * verify the root view's tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Yields 0 for any layout id that was not put in the static block.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = view.getTag();
      // Only a mapped layout needs a tag; an unmapped one returns null without reading it.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts exactly one tag string. The literal's equals is called on the tag, so a
      // tag that is not an equal String fails the check and throws IllegalArgumentException naming
      // the layout and the tag received.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/item_function_0".equals(tag)) {
            return new DetailItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_function is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/fragment_settings_0".equals(tag)) {
            return new GroupListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/dialog_percent_view_0".equals(tag)) {
            return new RulerFullBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_percent_view is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_device_mgr_0".equals(tag)) {
            return new DeviceBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_device_mgr is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/fragment_about_0".equals(tag)) {
            return new AboutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_about is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/app_bottom_sheet_list_0".equals(tag)) {
            return new RecyclerTitleBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for app_bottom_sheet_list is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/item_charge_mode_0".equals(tag)) {
            return new TimeInputBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_charge_mode is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/dialog_temperature_view_0".equals(tag)) {
            return new RulerCompactBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_temperature_view is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/fragment_home_0".equals(tag)) {
            return new BatteryInfoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/item_device_0".equals(tag)) {
            return new ActionItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_device is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/battery_wave_info_0".equals(tag)) {
            return new LottieWaveBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for battery_wave_info is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/fragment_web_0".equals(tag)) {
            return new WebBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_web is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/dialog_content_view_0".equals(tag)) {
            return new ButtonBarBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_content_view is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for unmapped ids, because every index from 1 to 13 either returns a binding or
    // throws.
    return null;
  }

  /**
   * Overload for layouts bound from several root views.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup is done.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    // Only the first view's tag is checked, and only for a mapped layout.
    if(localizedLayoutId > 0 && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    // No layout is built from multiple roots here, so a mapped layout with a tagged first view
    // still gets null.
    return null;
  }
}

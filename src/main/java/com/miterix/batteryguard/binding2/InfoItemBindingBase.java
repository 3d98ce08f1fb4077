/*
 * Holds the view references for a list item with action, icon, title and subtitle views. It also
 * has two protected variables, itemPresenter and itemInfo, which nothing in this class sets or
 * reads.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.device.DeviceWrapper;
import com.miterix.batteryguard.presenter.DeviceListener;

public abstract class InfoItemBindingBase extends ViewDataBinding {
  @NonNull
  public final ImageView action;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  protected InfoItemBindingBase(DataBindingComponent bindingComponent, View root,
      int localFieldCount, ImageView action, ImageView icon, TextView title, TextView subtitle) {
    // localFieldCount is passed through to ViewDataBinding as the number of observed-field slots.
    super(bindingComponent, root, localFieldCount);
    this.action = action;
    this.icon = icon;
    this.title = title;
    this.subtitle = subtitle;
  }

  /**
   * Null until assigned.
   */
  @Nullable
  protected DeviceListener itemPresenter;

  /**
   * Null until assigned.
   */
  @Nullable
  protected DeviceWrapper itemInfo;
}

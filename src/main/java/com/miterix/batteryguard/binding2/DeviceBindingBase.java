/*
 * Declares the device screen's six view references and its DeviceViewModel variable. The concrete
 * binding passes the views in this constructor's order and implements setViewModel.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miterix.batteryguard.viewmodel.DeviceViewModel;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBar;

public abstract class DeviceBindingBase extends ViewDataBinding {
  @NonNull
  public final QMUIEmptyView emptyView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageView tipIcon;

  /**
   * In DeviceBinding this receives the model's status text.
   */
  @NonNull
  public final TextView title;

  /**
   * In DeviceBinding this is GONE while the status text is null and VISIBLE otherwise, even for an
   * empty string.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final QMUITopBar topBar;

  protected DeviceBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
      QMUIEmptyView emptyView, RecyclerView recyclerView, ImageView tipIcon, TextView title,
      LinearLayout container, QMUITopBar topBar) {
    // localFieldCount sets the number of observed-field slots; DeviceBinding uses 1 for the status
    // text.
    super(bindingComponent, root, localFieldCount);
    this.emptyView = emptyView;
    this.recyclerView = recyclerView;
    this.tipIcon = tipIcon;
    this.title = title;
    this.container = container;
    this.topBar = topBar;
  }

  @Nullable
  protected DeviceViewModel viewModel;

  public abstract void setViewModel(@Nullable com.miterix.batteryguard.viewmodel.DeviceViewModel viewModel);
}

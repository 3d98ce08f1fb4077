/*
 * Declares the dashboard's nine view references and the viewModel variable used by
 * BatteryInfoBinding. The subclass fills the views from its mapped slot array and implements
 * setViewModel, which is what schedules the rebind that reads viewModel.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Guideline;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miterix.batteryguard.viewmodel.BatteryInfoViewModel;
import com.robinhood.ticker.TickerView;

public abstract class BatteryInfoBindingBase extends ViewDataBinding {
  @NonNull
  public final ImageView bgDashboard;

  @NonNull
  public final ImageView bgDashboardInner;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final LinearLayout llTimeLayout;

  @NonNull
  public final TextView logMessage;

  /**
   * Receives the "N%" string built in BatteryInfoBinding.executeBindings.
   */
  @NonNull
  public final TickerView percentText;

  /**
   * Its image is set through ViewAdapters.setBatteryLevel with the integer level.
   */
  @NonNull
  public final ImageView batteryIcon;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView timeText;

  protected BatteryInfoBindingBase(DataBindingComponent bindingComponent, View root,
      int localFieldCount, ImageView bgDashboard, ImageView bgDashboardInner, Guideline guideline,
      LinearLayout llTimeLayout, TextView logMessage, TickerView percentText, ImageView batteryIcon,
      RecyclerView recyclerView, TextView timeText) {
    // localFieldCount sets how many observed-field slots ViewDataBinding keeps; BatteryInfoBinding
    // passes 1.
    super(bindingComponent, root, localFieldCount);
    this.bgDashboard = bgDashboard;
    this.bgDashboardInner = bgDashboardInner;
    this.guideline = guideline;
    this.llTimeLayout = llTimeLayout;
    this.logMessage = logMessage;
    this.percentText = percentText;
    this.batteryIcon = batteryIcon;
    this.recyclerView = recyclerView;
    this.timeText = timeText;
  }

  @Nullable
  protected BatteryInfoViewModel viewModel;

  /**
   * The BatteryInfoBinding implementation also flags the change and requests a rebind; assigning
   * viewModel directly would leave the views as they were.
   */
  public abstract void setViewModel(@Nullable BatteryInfoViewModel viewModel);
}

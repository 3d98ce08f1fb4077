/*
 * Declares the row's view references, including the root ConstraintLayout as rootLayout, and the
 * presenter and timeInput variables. TimeInputBinding fills the views from its slot array and
 * changes the variables only through its setters, which schedule the rebind.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miterix.batteryguard.device.BatteryEntry;
import com.miterix.batteryguard.presenter.ChargeModeListener;

public abstract class TimeInputBindingBase extends ViewDataBinding {
  /**
   * This is the root itself (slot 0); it receives the entry's background and the row click
   * listener.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * Shows the entry's title resource; it is distinct from timeInputTitle.
   */
  @NonNull
  public final TextView titleText;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RadioButton radioButton;

  /**
   * Found by the id time_input_title and never written by TimeInputBinding.
   */
  @NonNull
  public final TextView timeInputTitle;

  @NonNull
  public final TextView timeText;

  /**
   * VISIBLE only when the entry's mode is 2.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView descText;

  protected TimeInputBindingBase(DataBindingComponent bindingComponent, View root,
      int localFieldCount, ConstraintLayout rootLayout, TextView titleText, Guideline guideline,
      RadioButton radioButton, TextView timeInputTitle, TextView timeText, LinearLayout container,
      TextView descText) {
    // TimeInputBinding passes 0, as no fields are observed.
    super(bindingComponent, root, localFieldCount);
    this.rootLayout = rootLayout;
    this.titleText = titleText;
    this.guideline = guideline;
    this.radioButton = radioButton;
    this.timeInputTitle = timeInputTitle;
    this.timeText = timeText;
    this.container = container;
    this.descText = descText;
  }

  /**
   * Read in onItemClick; null makes clicks do nothing.
   */
  @Nullable
  protected ChargeModeListener presenter;

  /**
   * Null until setTimeInput is called; a null entry leaves the row blank and unchecked.
   */
  @Nullable
  protected BatteryEntry timeInput;
}

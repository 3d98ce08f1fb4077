/*
 * Base binding for a layout with one Lottie animation view and a protected BatteryStatus model
 * slot for the subclass. The constructor passes the root on and keeps the view.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.miterix.batteryguard.pub.BatteryStatus;

public abstract class LottieWaveBinding extends ViewDataBinding {
  public final LottieAnimationView animationView;

  protected BatteryStatus mModel;

  protected LottieWaveBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, LottieAnimationView animationView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.animationView = animationView;
  }
}

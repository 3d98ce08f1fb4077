/*
 * Holds the views of a layout with two round buttons, a message and two header images, together
 * with the battery reading they show. A subclass fills these fields and writes the views. The
 * constructor passes the root and local field count to ViewDataBinding and keeps each child view
 * in a public final field.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.device.BatteryReading;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public abstract class ButtonBarBinding extends ViewDataBinding {
  public final Guideline guideline;

  public final QMUIRoundButton leftButton;

  public final TextView message;

  public final QMUIRoundButton rightButton;

  public final ImageView topbarBgImage;

  public final ImageView topbbarIconImage;

  /**
   * Written by the subclass setter and read on the next bind; while null, the views get null texts
   * and resource id 0.
   */
  protected BatteryReading mBatteryState;

  protected ButtonBarBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, Guideline guideline, QMUIRoundButton leftButton, TextView message,
      QMUIRoundButton rightButton, ImageView topbarBgImage, ImageView topbbarIconImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.guideline = guideline;
    this.leftButton = leftButton;
    this.message = message;
    this.rightButton = rightButton;
    this.topbarBgImage = topbarBgImage;
    this.topbbarIconImage = topbbarIconImage;
  }
}

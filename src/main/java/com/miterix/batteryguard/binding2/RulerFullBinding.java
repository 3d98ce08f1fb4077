/*
 * Base binding for the full ruler layout, holding a ruler, a bottom text, a message, two round
 * buttons, a guideline and two header images, together with the battery reading they reflect. The
 * subclass fills these public final fields from the mapped views and binds the ruler, bottom text
 * and header icon from mBatteryState.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.widget.RulerView;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public abstract class RulerFullBinding extends ViewDataBinding {
  public final TextView bottomCenterText;

  public final Guideline guideline6;

  public final QMUIRoundButton leftButton;

  public final TextView message;

  public final QMUIRoundButton rightButton;

  public final RulerView ruler;

  public final ImageView topbarBgImage;

  public final ImageView topbbarIconImage;

  /**
   * Set by the subclass setter; while null, the bound views get value 0 and icon resource 0.
   */
  protected BatteryReading mBatteryState;

  protected RulerFullBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, TextView bottomCenterText, Guideline guideline6,
      QMUIRoundButton leftButton, TextView message, QMUIRoundButton rightButton, RulerView ruler,
      ImageView topbarBgImage, ImageView topbbarIconImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomCenterText = bottomCenterText;
    this.guideline6 = guideline6;
    this.leftButton = leftButton;
    this.message = message;
    this.rightButton = rightButton;
    this.ruler = ruler;
    this.topbarBgImage = topbarBgImage;
    this.topbbarIconImage = topbbarIconImage;
  }
}

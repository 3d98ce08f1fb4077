/*
 * Holds typed references to the about layout's six id'd views, filled once by the AboutBinding
 * constructor from its mapped slot array. localFieldCount goes to ViewDataBinding as the number of
 * observed-field slots, which AboutBinding passes as 0.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.QMUIAppBarLayout;
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;

public abstract class AboutBindingBase extends ViewDataBinding {
  @NonNull
  public final QMUIAppBarLayout appBarLayout;

  @NonNull
  public final QMUICollapsingTopBarLayout collapsingTopBarLayout;

  @NonNull
  public final TextView companyName;

  @NonNull
  public final TextView companyWebsite;

  @NonNull
  public final QMUITopBar topBar;

  @NonNull
  public final TextView userRead;

  protected AboutBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
      QMUIAppBarLayout appBarLayout, QMUICollapsingTopBarLayout collapsingTopBarLayout,
      TextView companyName, TextView companyWebsite, QMUITopBar topBar, TextView userRead) {
    // localFieldCount sizes ViewDataBinding's table of observed-field registrations.
    super(bindingComponent, root, localFieldCount);
    this.appBarLayout = appBarLayout;
    this.collapsingTopBarLayout = collapsingTopBarLayout;
    // companyName and companyWebsite are both TextViews, so a swapped argument would compile;
    // AboutBinding passes slot 5 here and slot 4 for companyWebsite.
    this.companyName = companyName;
    this.companyWebsite = companyWebsite;
    this.topBar = topBar;
    this.userRead = userRead;
  }
}

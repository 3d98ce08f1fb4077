/*
 * Holds typed references to the group-list layout's top bar, collapsing layout and list view,
 * assigned once by GroupListBinding from its mapped slots.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;

import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public abstract class GroupListBindingBase extends ViewDataBinding {
  @NonNull
  public final QMUICollapsingTopBarLayout collapsingTopBarLayout;

  @NonNull
  public final QMUIGroupListView groupListView;

  @NonNull
  public final QMUITopBar topBar;

  protected GroupListBindingBase(DataBindingComponent bindingComponent, View root,
      int localFieldCount, QMUICollapsingTopBarLayout collapsingTopBarLayout,
      QMUIGroupListView groupListView, QMUITopBar topBar) {
    // GroupListBinding passes 0 here, since the layout observes no fields.
    super(bindingComponent, root, localFieldCount);
    this.collapsingTopBarLayout = collapsingTopBarLayout;
    this.groupListView = groupListView;
    this.topBar = topBar;
  }
}

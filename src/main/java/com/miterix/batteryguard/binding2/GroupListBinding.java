/*
 * Binds a layout with a collapsing top bar and a group list. It has no variables and no observed
 * data. The public constructor maps a 4-slot array, with the root in slot 0 and the three ids in
 * viewsWithIds in slots 1 to 3, and passes those views to GroupListBindingBase. executeBindings
 * only clears mDirtyFlags, so a pass writes nothing to the views.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;

import com.miterix.batteryguard.R;
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class GroupListBinding extends GroupListBindingBase {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes = null;

  /**
   * Slot numbers must match the indexes cast in the private constructor.
   */
  @Nullable
  private static final SparseIntArray viewsWithIds = new SparseIntArray();

  static {
    viewsWithIds.put(R.id.collapsing_topbar_layout, 1);
    viewsWithIds.put(R.id.topbar, 2);
    viewsWithIds.put(R.id.groupListView, 3);
  }

  @NonNull
  private final CoordinatorLayout rootLayout;

  public GroupListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 4 slots: the root plus three ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewsWithIds));
  }

  private GroupListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // Argument order follows the base constructor, so slot 3 (groupListView) comes before slot 2
    // (topBar); localFieldCount 0 means nothing is observed.
    super(bindingComponent, root, 0, (QMUICollapsingTopBarLayout) bindings[1], (QMUIGroupListView) bindings[3], (QMUITopBar) bindings[2]);
    this.rootLayout = (CoordinatorLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only flag this binding uses.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Stores nothing and returns true for every id.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Zeroing the flags makes hasPendingBindings report false after the pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }

  // 0x1: rebind everything; starts with all bits set
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

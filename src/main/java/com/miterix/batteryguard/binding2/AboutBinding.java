/*
 * Binds the about-screen layout to typed view fields. It has no variables and no observed data.
 * The public constructor maps the inflated tree into a 7-slot array, with slot 0 as the root and
 * slots 1 to 6 as the views listed in viewsWithIds, and hands those views to AboutBindingBase.
 * Since nothing is bound, executeBindings only clears mDirtyFlags, and hasPendingBindings reports
 * true until that has happened once.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.qmuiteam.qmui.widget.QMUIAppBarLayout;
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class AboutBinding extends AboutBindingBase {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes = null;

  @Nullable
  private static final SparseIntArray viewsWithIds = new SparseIntArray();

  static {
    viewsWithIds.put(R.id.appBarLayout, 1);
    viewsWithIds.put(R.id.collapsing_topbar_layout, 2);
    viewsWithIds.put(R.id.topbar, 3);
    viewsWithIds.put(R.id.company_website, 4);
    viewsWithIds.put(R.id.company_name, 5);
    viewsWithIds.put(R.id.user_read, 6);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  public AboutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 7 is the slot count: the root in slot 0 plus the six ids in viewsWithIds.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
  }

  private AboutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // The arguments follow the base constructor's parameter order, not slot order, so slot 5 is
    // passed before slot 4.
    super(bindingComponent, root, 0, (QMUIAppBarLayout) bindings[1], (QMUICollapsingTopBarLayout) bindings[2], (TextView) bindings[5], (TextView) bindings[4], (QMUITopBar) bindings[3], (TextView) bindings[6]);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Schedules the first pass; with only the 0x1 flag there is nothing to write to the views.
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Only this binding's own flags are checked, since includes is null and there are no child
    // bindings.
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Nothing is stored for any id, yet true is returned for every id.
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
      // Reading and zeroing under the lock leaves hasPendingBindings false after the pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }

  // 0x1: rebind everything; starts with all bits set
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

/*
 * Binds a layout holding a top bar and a WebView. It has no variables and no observed data. The
 * public constructor maps a 3-slot array, with the root in slot 0 and the two ids in viewsWithIds
 * in slots 1 and 2, and passes those views to WebBindingBase. executeBindings only clears
 * mDirtyFlags.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import com.miterix.batteryguard.R;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class WebBinding extends WebBindingBase {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes = null;

  @Nullable
  private static final SparseIntArray viewsWithIds = new SparseIntArray();

  static {
    viewsWithIds.put(R.id.topbar, 1);
    // Slot numbers must match the indexes cast in the private constructor.
    viewsWithIds.put(R.id.webView, 2);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  public WebBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 3 slots: the root plus two ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
  }

  private WebBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // localFieldCount 0, as nothing is observed.
    super(bindingComponent, root, 0, (QMUITopBar) bindings[1], (WebView) bindings[2]);
    this.rootLayout = (ConstraintLayout) bindings[0];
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

package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.viewmodel.DeviceViewModel;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class DeviceBinding extends DeviceBindingBase {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes = null;

  @Nullable
  private static final SparseIntArray viewsWithIds = new SparseIntArray();

  static {
    // Slots 3 to 6 are found by id. Slots 1 and 2 (container and title) are bound views with no
    // entry here, and slot 0 is the root.
    viewsWithIds.put(R.id.topbar, 3);
    viewsWithIds.put(R.id.tip_icon, 4);
    viewsWithIds.put(R.id.recyclerView, 5);
    viewsWithIds.put(R.id.emptyView, 6);
  }

  @NonNull
  private final LinearLayout rootLayout;

  public DeviceBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
  }

  private DeviceBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // Passes 1 observed-field slot, which holds viewModel.statusText as slot 0.
    super(bindingComponent, root, 1, (QMUIEmptyView) bindings[6], (RecyclerView) bindings[5], (ImageView) bindings[4], (TextView) bindings[2], (LinearLayout) bindings[1], (QMUITopBar) bindings[3]);
    this.rootLayout = (LinearLayout) bindings[0];
    // Tags on the root and bound views are cleared once they have been mapped.
    this.rootLayout.setTag(null);
    this.title.setTag(null);
    this.container.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
        // 0x4 means rebind everything; it replaces the all-bits start value.
        mDirtyFlags = 0x4L;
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
    boolean variableSet = true;
    switch (variableId) {
        // variable id of viewModel
        case 3 :
            setViewModel((com.miterix.batteryguard.viewmodel.DeviceViewModel) variable);
            break;
        default:
            variableSet = false;
            break;
    }
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
        case 0 :
            // Slot 0 is the status text field registered in executeBindings.
            return onChangeViewModelStatusText((ObservableField<String>) object, fieldId);
    }
    return false;
  }

  private boolean onChangeViewModelStatusText(ObservableField<String> ViewModelStatusText, int fieldId) {
    switch (fieldId) {
      // any property of the observed field changed
      case 0: {
        synchronized(this) {
                // Marks only the status text as dirty. Returning true asks for a rebind.
                mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable DeviceViewModel ViewModel) {
    this.viewModel = ViewModel;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    // 3 must equal the viewModel id handled in setVariable.
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Flags are copied and cleared under the lock. A change that arrives during binding sets new
      // bits and schedules another pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String viewModelStatusTextGet = null;
    boolean viewModelStatusTextNull = false;
    int viewModelStatusTextContainerAndroidVisibility = 0;
    com.miterix.batteryguard.viewmodel.DeviceViewModel viewModel = this.viewModel;
    ObservableField<java.lang.String> viewModelStatusText = null;

    // 0x7 covers status text, viewModel and full rebind. Any of them recomputes both views.
    if ((dirtyFlags & 0x7L) != 0) {

        if (viewModel != null) {
          // read viewModel.statusText
          viewModelStatusText = viewModel.statusText;
        }
        // Called even with null, so a replaced or cleared model stops delivering status text changes
        // to slot 0.
        updateRegistration(0, viewModelStatusText);

        if (viewModelStatusText != null) {
          // read viewModel.statusText.get()
          viewModelStatusTextGet = viewModelStatusText.get();
        }

        // Example: a null status text, or no model, gives null text and a GONE container. Any
        // non-null string, even an empty one, makes it VISIBLE.
        viewModelStatusTextNull = (viewModelStatusTextGet) == null;
        if((dirtyFlags & 0x7L) != 0) {
          if(viewModelStatusTextNull) {
                  // 0x10 records the null branch and 0x8 the non-null one. Both stay in the local
                  // copy.
                  dirtyFlags |= 0x10L;
          }
          else {
                  dirtyFlags |= 0x8L;
          }
        }
        if(viewModelStatusTextNull) {
            viewModelStatusTextContainerAndroidVisibility = View.GONE;
        }
        else {
            viewModelStatusTextContainerAndroidVisibility = View.VISIBLE;
        }
    }
    if ((dirtyFlags & 0x7L) != 0) {
        TextViewBindingAdapter.setText(this.title, viewModelStatusTextGet);
        this.container.setVisibility(viewModelStatusTextContainerAndroidVisibility);
    }
  }

  // 0x1: viewModel.statusText, 0x2: viewModel, 0x4: rebind everything
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

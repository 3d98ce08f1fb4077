/*
 * Keeps the battery dashboard in step with a BatteryInfoViewModel. setViewModel, or a change in
 * the model's batteryData field, sets bits in mDirtyFlags and asks for a rebind. executeBindings
 * then reads the current BatteryStatus and writes the percentage text, the battery icon level and
 * the status-duration text. batteryData is the only observed field, slot 0, and it is
 * re-registered on every such pass so it always follows the current model. Slots 1 to 3 hold the
 * three bound views, whose tags the constructor clears, and slots 4 to 9 are found by id.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding.ViewAdapters;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.util.UiUtils;
import com.miterix.batteryguard.viewmodel.BatteryInfoViewModel;
import com.robinhood.ticker.TickerView;

public class BatteryInfoBinding extends BatteryInfoBindingBase {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes = null;

  @Nullable
  private static final SparseIntArray viewsWithIds = new SparseIntArray();

  static {
    // These slot numbers start at 4 because slots 1 to 3 go to the bound views; each must match
    // its cast in the private constructor.
    viewsWithIds.put(R.id.guideline5, 4);
    viewsWithIds.put(R.id.bg_dashboard, 5);
    viewsWithIds.put(R.id.bg_dashboard_inner, 6);
    viewsWithIds.put(R.id.ll_time_layout, 7);
    viewsWithIds.put(R.id.recyclerView, 8);
    viewsWithIds.put(R.id.log_message, 9);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  public BatteryInfoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 10 slots: the root, three bound views and six id'd views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, includes, viewsWithIds));
  }

  private BatteryInfoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // localFieldCount 1 reserves slot 0 for viewModel.batteryData.
    super(bindingComponent, root, 1, (ImageView) bindings[5], (ImageView) bindings[6], (Guideline) bindings[4], (LinearLayout) bindings[7], (TextView) bindings[9], (TickerView) bindings[2], (ImageView) bindings[1], (RecyclerView) bindings[8], (TextView) bindings[3]);
    // executeBindings calls mBindingComponent.getViewAdapters(), so the component passed in must
    // provide ViewAdapters; this check fails at construction rather than at the first bind.
    ensureBindingComponentIsNotNull(ViewAdapters.class);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    // Clears the tags of the three bound views once they have been mapped into slots 1 to 3.
    this.percentText.setTag(null);
    this.batteryIcon.setTag(null);
    this.timeText.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
        // 0x4 alone, but it lies inside the 0x7 mask, so the next pass rewrites all three views.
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
        case 2 :
            setViewModel((com.miterix.batteryguard.viewmodel.BatteryInfoViewModel) variable);
            break;
        default:
            // Any other id returns false, telling the caller this binding does not own that
            // variable.
            variableSet = false;
            break;
    }
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
        case 0 :
            // Slot 0 is viewModel.batteryData, registered in executeBindings.
            return onChangeViewModelBatteryData((ObservableField<BatteryStatus>) object, fieldId);
    }
    return false;
  }

  /**
   * Field id 0 means any property of the field changed; it sets 0x1 and returns true, which makes
   * ViewDataBinding schedule a rebind. Other field ids are ignored.
   */
  private boolean onChangeViewModelBatteryData(ObservableField<BatteryStatus> ViewModelBatteryData, int fieldId) {
    switch (fieldId) {
      // any property of the observed field changed
      case 0: {
        synchronized(this) {
                mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable BatteryInfoViewModel ViewModel) {
    // The new model's batteryData is registered only on the next executeBindings, so its changes
    // are picked up from that pass on.
    this.viewModel = ViewModel;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    // 2 is this layout's variable id for viewModel, the same id setVariable handles.
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Taking and zeroing the flags under the lock means a change that arrives during this pass
    // sets fresh bits and starts another pass rather than being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.miterix.batteryguard.viewmodel.BatteryInfoViewModel viewModel = this.viewModel;
    // 0x7 means the battery data changed, the model was replaced, or a full rebind was asked for. Each of
    // these recomputes all three views.
    long viewModelFlags = dirtyFlags & 0x7L;
    // Defaults used when there is no model or no data; level 0 becomes "0%".
    int viewModelPercentTextNumber = 0;
    BatteryStatus viewModelBatteryDataGet = null;
    java.lang.String viewModelPercentTextStringJavaLangString = null;
    java.lang.String viewModelStatusDurationText;

    if (viewModelFlags != 0) {
        ObservableField<BatteryStatus> viewModelBatteryData;
        if (viewModel != null) {
          // read viewModel.batteryData
          viewModelBatteryData = viewModel.batteryData;
        } else {
          viewModelBatteryData = null;
        }
        // Passing null unregisters the previous data field, so a replaced model's updates stop
        // arriving.
        updateRegistration(0, viewModelBatteryData);

        if (viewModelBatteryData != null) {
          // read viewModel.batteryData.get()
          viewModelBatteryDataGet = viewModelBatteryData.get();
        }
        // Called with the raw status. It is null when there is no model or no data yet.
        viewModelStatusDurationText = UiUtils.formatStatusDuration(getRoot().getContext(), viewModelBatteryDataGet);
        if (viewModelBatteryDataGet != null) {
          viewModelPercentTextNumber = viewModelBatteryDataGet.level;
        }
        // Example: a level of 57 gives "57%", while a missing model or null data gives "0%".
        viewModelPercentTextStringJavaLangString = String.valueOf(viewModelPercentTextNumber) + "%";
    } else {
        viewModelStatusDurationText = null;
    }
    // All three views are written together whenever any bit of 0x7 is set; no view is updated
    // alone.
    if (viewModelFlags != 0) {
        this.percentText.setText(viewModelPercentTextStringJavaLangString);
        // The icon is set through the component's ViewAdapters using the raw integer level.
        mBindingComponent.getViewAdapters().setBatteryLevel(this.batteryIcon, viewModelPercentTextNumber);
        TextViewBindingAdapter.setText(this.timeText, viewModelStatusDurationText);
    }
  }

  // 0x1: viewModel.batteryData, 0x2: viewModel, 0x4: rebind everything
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

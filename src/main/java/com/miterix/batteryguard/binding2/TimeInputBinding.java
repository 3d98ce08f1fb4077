/*
 * Renders one BatteryEntry as a selectable row and forwards clicks to a ChargeModeListener.
 * setTimeInput and setPresenter set bits in mDirtyFlags and request a rebind. executeBindings
 * reads the entry's title, time, mode, icon, selected state and description, then writes the
 * background, the texts, the radio check and the container visibility. Click listeners are
 * attached only on a full rebind (bit 0x4). Both the row click and the radio click reach
 * onItemClick, which reads the presenter and the entry at click time.
 */
package com.miterix.batteryguard.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.device.BatteryEntry;
import com.miterix.batteryguard.presenter.ChargeModeListener;
import com.miterix.batteryguard.ui.click.PositionClickListener;
import com.miterix.batteryguard.util.UiUtils;

public class TimeInputBinding extends TimeInputBindingBase implements PositionClickListener.ItemClickCallback {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includes = null;

  @Nullable
  private static final SparseIntArray viewsWithIds = new SparseIntArray();

  static {
    // Slots 1 to 5 are the bound views whose tags the constructor clears; only these two are found
    // by id.
    viewsWithIds.put(R.id.time_input_title, 6);
    viewsWithIds.put(R.id.guideline2, 7);
  }

  /**
   * Built once in the constructor and attached in executeBindings on a full rebind.
   */
  private final View.OnClickListener mCallback1;
  private final View.OnClickListener mCallback2;

  public TimeInputBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 8 slots: the root, five bound views and two id'd views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includes, viewsWithIds));
  }

  private TimeInputBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // localFieldCount 0: nothing inside a BatteryEntry is observed, so its changes appear only
    // after setTimeInput or invalidateAll runs again.
    super(bindingComponent, root, 0, (ConstraintLayout) bindings[0], (TextView) bindings[3], (Guideline) bindings[7], (RadioButton) bindings[1], (TextView) bindings[6], (TextView) bindings[5], (LinearLayout) bindings[4], (TextView) bindings[2]);
    this.rootLayout.setTag(null);
    this.titleText.setTag(null);
    this.radioButton.setTag(null);
    this.timeText.setTag(null);
    this.container.setTag(null);
    this.descText.setTag(null);
    setRootTag(root);
    // listeners
    mCallback1 = new PositionClickListener(this, 1);
    // Ids 1 and 2 are the values onItemClick switches on.
    mCallback2 = new PositionClickListener(this, 2);
    // Comes after the callbacks are created, because the full rebind it schedules attaches them.
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
        // 0x4 also lies inside the 0x5 mask, so a full rebind rewrites the entry's views as well
        // as the listeners.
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
        // variable id of timeInput
        case 5 :
            setTimeInput((BatteryEntry) variable);
            break;
        // variable id of presenter
        case 6 :
            setPresenter((ChargeModeListener) variable);
            break;
        default:
            variableSet = false;
            break;
    }
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No fields are registered, so no field change can trigger a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    BatteryEntry timeInput = this.timeInput;
    // 0x5 means timeInput changed or a full rebind was asked for. A presenter change (0x2) alone
    // writes no views, because the presenter is read only at click time.
    long timeInputFlags = dirtyFlags & 0x5L;
    boolean timeInputTimeNull = false;
    boolean timeInputSelected;
    int timeInputDesc;
    int timeInputModeInt2ViewVISIBLEViewGONE;
    int timeInputTitle;
    Drawable timeInputIconDrawable;
    java.lang.String timeInputTime;

    if (timeInputFlags != 0) {
        int timeInputIcon;
        int timeInputMode;
        if (timeInput != null) {
          // read timeInput.title
          timeInputTitle = timeInput.getTitle();
          // read timeInput.time
          timeInputTime = timeInput.getTime();
          // read timeInput.mode
          timeInputMode = timeInput.getMode();
          // read timeInput.icon
          timeInputIcon = timeInput.getIcon();
          // read timeInput.selected
          timeInputSelected = timeInput.isSelected();
          // read timeInput.desc
          timeInputDesc = timeInput.getDesc();
        } else {
          // With no entry, all of these are zero: the title and description become null text, the
          // background null, the radio unchecked and the container GONE, since mode 0 is not 2.
          timeInputIcon = 0;
          timeInputTitle = 0;
          timeInputMode = 0;
          timeInputDesc = 0;
          timeInputSelected = false;
          timeInputTime = null;
        }
        // read timeInput.time == null
        timeInputTimeNull = (timeInputTime) == (null);
        // read timeInput.mode == 2
        boolean timeInputModeInt2 = (timeInputMode) == (2);
        // No item (icon 0) gives no background.
        timeInputIconDrawable = timeInputIcon == 0 ? null : UiUtils.getDrawableCompat(getRoot().getContext(), timeInputIcon);
        // 0x10 and 0x8 record which side of the null test was taken, and 0x40 and 0x20 do the same
        // for mode 2. They stay in the local copy.
        if(timeInputFlags != 0) {
          // Both sides run only while timeInputFlags is set, which the enclosing if already
          // ensures.
          if(timeInputTimeNull) {
                  dirtyFlags |= 0x10L;
          }
          else {
                  dirtyFlags |= 0x8L;
          }
        }
        if((dirtyFlags & 0x5L) != 0) {
          if(timeInputModeInt2) {
                  dirtyFlags |= 0x40L;
          }
          else {
                  dirtyFlags |= 0x20L;
          }
        }
        // read timeInput.mode == 2 ? View.VISIBLE : View.GONE
        timeInputModeInt2ViewVISIBLEViewGONE = timeInputModeInt2 ? android.view.View.VISIBLE : android.view.View.GONE;
    } else {
        timeInputSelected = false;
        timeInputDesc = 0;
        timeInputModeInt2ViewVISIBLEViewGONE = 0;
        timeInputTitle = 0;
        timeInputIconDrawable = null;
        timeInputTime = null;
    }
    // Uses the same 0x5 mask as timeInputFlags, so the values computed above are exactly the ones
    // written below.
    long bindFlags = dirtyFlags & 0x5L;
    if (bindFlags != 0) {
        // read timeInput.time == null ? "" : timeInput.time
        if (timeInputTimeNull) {
            // A null time is shown as empty text.
            timeInputTime = "";
        }
    } else {
        timeInputTime = null;
    }
    if (bindFlags != 0) {
        // A null drawable, from icon 0, clears the row background.
        ViewBindingAdapter.setBackground(this.rootLayout, timeInputIconDrawable);
        // No item (title and description 0) leaves both texts empty.
        this.titleText.setText(timeInputTitle == 0 ? null : getRoot().getContext().getText(timeInputTitle));
        // The check state comes only from the entry; the radio's own click is forwarded to the
        // presenter and does not change the entry here.
        CompoundButtonBindingAdapter.setChecked(this.radioButton, timeInputSelected);
        TextViewBindingAdapter.setText(this.timeText, timeInputTime);
        // Example: mode 2 makes the container VISIBLE. Any other mode, or no item, hides it with
        // GONE.
        this.container.setVisibility(timeInputModeInt2ViewVISIBLEViewGONE);
        // desc is a string resource id; 0 gives null text instead of a resource lookup.
        this.descText.setText(timeInputDesc == 0 ? null : getRoot().getContext().getText(timeInputDesc));
    }
    // Listeners are attached only on a full rebind; setTimeInput and setPresenter never attach
    // them again, and none is needed because the callbacks read the current fields.
    if ((dirtyFlags & 0x4L) != 0) {
      this.rootLayout.setOnClickListener(mCallback1);
      this.radioButton.setOnClickListener(mCallback2);
    }
  }

  // callback 1: whole item clicked, callback 2: radio button clicked
  @Override
  public final void onItemClick(int callbackId, android.view.View callbackArg_0) {
    // Both ids make the same call, so the row click and the radio click behave alike.
    switch (callbackId) {
      case 1: {
        BatteryEntry timeInput = this.timeInput;
        ChargeModeListener presenter = this.presenter;
        // A null presenter makes the click do nothing; the entry is passed even when it is null.
        if (presenter != null) {
          presenter.onModeSelected(timeInput);
        }
        break;
      }
      case 2: {
        BatteryEntry timeInput = this.timeInput;
        ChargeModeListener presenter = this.presenter;
        if (presenter != null) {
          presenter.onModeSelected(timeInput);
        }
        break;
      }
    }
  }

  /**
   * No view reads the presenter, so the rebind writes nothing for it, but onItemClick sees the new
   * value on the next click.
   */
  public void setPresenter(@Nullable ChargeModeListener Presenter) {
    this.presenter = Presenter;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(6);
    super.requestRebind();
  }

  /**
   * Sets 0x1, which lies inside the 0x5 mask, so the next pass rewrites every entry view.
   */
  public void setTimeInput(@Nullable BatteryEntry TimeInput) {
    this.timeInput = TimeInput;
    synchronized(this) {
        mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  // 0x1: timeInput, 0x2: presenter, 0x4: rebind everything
  private  long mDirtyFlags = 0xffffffffffffffffL;
}

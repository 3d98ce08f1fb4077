/*
 * Shows three fixed charge modes in a list inside a dialog. The constructor builds entries with
 * ids 0 to 2, gives only the third one a time, and marks the selected one. Each row binds its
 * entry, with this adapter as the listener. onModeSelected clears every flag, selects the given
 * entry, redraws all rows and forwards the choice to the sheet listener. A click on the time text
 * of a timed row opens a 24-hour picker. TimeSetListener then writes the chosen "HH:mm" to the
 * clicked view and the third entry, and reports it through onTextChanged.
 */
package com.miterix.batteryguard.presenter;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding.BindingComponent;
import com.miterix.batteryguard.binding2.TimeInputBindingBase;
import com.miterix.batteryguard.device.BatteryEntry;
import com.miterix.batteryguard.dialog.BottomSheetBuilder;
import com.miterix.batteryguard.pub.ScheduleUtil;

import java.util.ArrayList;
import java.util.List;

public class ChargeModeAdapter extends RecyclerView.Adapter implements ChargeModeListener {

    /**
     * Installed as the process-wide default component just before each row is inflated.
     */
    private BindingComponent bindingComponent = new BindingComponent();

    private List<BatteryEntry> modes = new ArrayList<>();

    private BottomSheetBuilder.SheetListener modeListener;

    /**
     * The time text most recently clicked. It is null until the first click and is shared by all
     * rows, so the picker's answer goes to whichever text opened it last.
     */
    private TextView timeView;

    /**
     * Supplies the picker's context, and is passed back to the sheet listener with each selection.
     */
    private Dialog dialog;

    public ChargeModeAdapter(Dialog dialog, BottomSheetBuilder.SheetListener modeListener,
                             int selectedMode, String time) {
        modes.add(new BatteryEntry(0, R.mipmap.bg_mode_auto, R.string.app_menu_mode_auto,
                R.string.app_mode_auto_desc));
        modes.add(new BatteryEntry(1, R.mipmap.bg_mode_day, R.string.app_menu_mode_day,
                R.string.app_mode_day_desc));
        BatteryEntry mode = new BatteryEntry(2, R.mipmap.bg_mode_night,
                R.string.app_menu_mode_night, R.string.app_mode_night_desc);
        mode.setTime(time);
        modes.add(mode);
        // List order matches the ids 0, 1 and 2, so selectedMode is used as an index. A value
        // outside 0–2 leaves no entry selected.
        if (selectedMode >= 0 && selectedMode <= 2) {
            modes.get(selectedMode).setSelected(true);
        }
        this.modeListener = modeListener;
        this.dialog = dialog;
    }

    @Override
    public int getItemCount() {
        // Always 3 here, since the list is created at field initialisation and filled in the
        // constructor.
        return modes == null ? 0 : modes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindMode((BindingViewHolder) viewHolder, position);
    }

    public void bindMode(final BindingViewHolder holder, int position) {
        final BatteryEntry mode = this.modes.get(position);
        // binding variable ids: 5 = item, 6 = listener
        holder.getBinding().setVariable(5, mode);
        holder.getBinding().setVariable(6, this);
        // Applies the new variables right away, so a recycled row does not show the previous
        // entry's values for a frame.
        holder.getBinding().executePendingBindings();
        // A click listener is attached to this row's hint text only when the entry being bound
        // has a time; the clicked text becomes timeView, which the picker's answer updates.
        if (mode.getTime() != null) {
            ((TimeInputBindingBase) holder.getBinding()).timeText.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeView = (TextView) v;
                    // If the stored time gives no parse result, the picker opens at 05:00 instead.
                    ScheduleUtil.TimeOfDay timeOfDay = ScheduleUtil.parseSchedule(mode.getTime());
                    if (timeOfDay == null) {
                        timeOfDay = new ScheduleUtil.TimeOfDay(5, 0);
                    }
                    // The last argument, true, makes the picker use a 24-hour clock.
                    TimePickerDialog pickerDialog = new TimePickerDialog(dialog.getContext(),
                            new TimeSetListener(),
                            timeOfDay.getHour(), timeOfDay.getMinute(), true);
                    pickerDialog.show();
                }
            });
        }
    }

    /**
     * Called with the entry a row reports; exactly one entry ends up selected.
     */
    @Override
    public void onModeSelected(BatteryEntry mode) {
        for (BatteryEntry item : modes) {
            item.setSelected(false);
        }
        mode.setSelected(true);
        // Redraws every row, because the position of the previously selected entry is not tracked.
        this.notifyDataSetChanged();
        if (modeListener != null) {
            // Always passes 0 as the position, so the listener has to read the chosen entry from
            // the third argument.
            modeListener.onItemSelected(dialog, 0, mode);
        }
    }

    public BindingViewHolder newViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The default component is static and global, so it also applies to any later
        // DataBindingUtil inflation elsewhere in the process.
        DataBindingUtil.setDefaultComponent(bindingComponent);
        TimeInputBindingBase binding = DataBindingUtil.inflate(inflater,
                R.layout.item_charge_mode, parent, false);
        return new BindingViewHolder(binding);
    }

    /**
     * Inner class, so it reads the adapter's current timeView and modes when the user confirms a
     * time.
     */
    class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Zero-pads both fields, so hour 7 and minute 5 become "07:05".
            String inputTime = String.format("%02d:%02d", hourOfDay, minute);
            timeView.setText(inputTime);
            // the night entry, the one with a time, keeps it for the next redraw and picker
            modes.get(2).setTime(inputTime);
            if (modeListener != null) {
                modeListener.onTextChanged(inputTime);
            }
        }
    }

}

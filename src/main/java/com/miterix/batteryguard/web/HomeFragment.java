/*
 * Home screen showing battery information and a grid of function tiles that open dialogs, sheets
 * or other fragments. onCreateView sets up the grid and adapter. onActivityCreated binds an
 * activity-scoped BatteryInfoViewModel, observes its menu items and starts it, and may attach this
 * fragment as the Logger listener to show error logs. Tile taps go through itemListener, which
 * dispatches on the record type; the manual-action tile builds a BatteryReading whose type later
 * decides what onAction does. onResume and onStop send custom start and stop actions to the
 * battery service.
 */
package com.miterix.batteryguard.web;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.miterix.batteryguard.BatteryServiceClient;
import com.miterix.batteryguard.R;
import com.miterix.batteryguard.base.BaseFragment;
import com.miterix.batteryguard.binding.BindingComponent;
import com.miterix.batteryguard.binding2.BatteryInfoBindingBase;
import com.miterix.batteryguard.dialog.BatteryDialog;
import com.miterix.batteryguard.dialog.BottomSheetBuilder;
import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.device.UsageRecord;
import com.miterix.batteryguard.presenter.FunctionAdapter;
import com.miterix.batteryguard.presenter.FunctionListener;
import com.miterix.batteryguard.presenter.GridDividerDecoration;
import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.util.UiUtils;
import com.miterix.batteryguard.viewmodel.BatteryInfoViewModel;
import com.miterix.log.Logger;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.List;

public class HomeFragment extends BaseFragment implements Logger.LogListener, BatteryDialog.OnActionListener {

    /**
     * Shared by the grid layout manager and the divider decoration so both agree on three columns.
     */
    static int columnCount = 3;

    private FunctionAdapter adapter;
    private BatteryInfoBindingBase binding;
    private BatteryInfoViewModel viewModel;

    /**
     * Dispatches on the tile's record type: 5 opens settings, 4 opens the device manager, 0 opens
     * the manual-action dialog, 3 a temperature dialog, 1 a percent dialog and 2 a mode bottom
     * sheet. Any other type is only logged.
     */
    private FunctionListener itemListener = new FunctionListener() {
        @Override
        public void onFunctionSelected(final UsageRecord item) {

            Logger.logError("item %d clicked.", item.getType());

            if (item.getType() == 5) {
                startFragment(new SettingsFragment());
                return;
            }

            if (item.getType() == 4) {
                startFragment(new DeviceManagerFragment());
                return;
            }

            if (item.getType() == 0) {
                showActionDialog(item);
                return;
            }

            if (item.getType() == 3) {
                BatteryDialog<?> dialog = new BatteryDialog<>(getContext());
                dialog.setLayoutRes(R.layout.dialog_temperature_view);
                // The second BatteryReading argument differs between the temperature dialog (1)
                // and the percent dialog (0); both dialogs report their results to the view model.
                dialog.setInfo(new BatteryReading(item.getValue(), 1));
                dialog.setResultListener(viewModel);
                dialog.create().show();
                return;
            }

            if (item.getType() == 1) {
                BatteryDialog<?> dialog = new BatteryDialog<>(getContext());
                dialog.setLayoutRes(R.layout.dialog_percent_view);

                // Only a value whose int cast equals exactly 100 gets the full-protection icon;
                // any other value uses the semi-protection icon.
                dialog.setInfo(new BatteryReading(item.getValue(), 0, (int)item.getValue()==100?
                        R.mipmap.icon_semi_protection_full:R.mipmap.icon_semi_protection));
                dialog.setResultListener(viewModel);
                dialog.create().show();
                return;
            }

            if (item.getType() == 2) {

                new BottomSheetBuilder(getContext())
                        .setMessageRes(R.string.app_menu_mode_title)
                        .setSheetListener(viewModel).create().show();

            }

        }
    };

    /**
     * Picks the manual-action dialog from the service state. If the service is not monitoring and
     * is busy, a tip shows for 1.5 s and no dialog follows. If it is not monitoring, the type is 5
     * when Bluetooth is off, else 4 when devices are known, else 2. If it is monitoring with
     * switch charging, the fast/normal switch action is sent directly and nothing is shown. If it
     * is monitoring otherwise, the type is 3 on a green background. The reading is then shown with
     * this fragment as result listener, so onAction sees its type.
     */
    private void showActionDialog(UsageRecord item) {

        BatteryReading reading = new BatteryReading();

        if (!BatteryServiceClient.getInstance().isMonitoring()) {
            if (BatteryServiceClient.getInstance().isBusy()) {
                final QMUITipDialog dialog = new QMUITipDialog.Builder(getContext())
                        .setIconType(R.mipmap.ic_switch_off)
                        .setTipWord(getString(R.string.app_tip_busy_message)).create();
                dialog.show();
                // The tip dismisses itself after 1500 ms; the recycler view serves only as the
                // handler that posts the delayed dismissal.
                binding.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 1500);
                return;
            }
            // The background and icon set here are shared by all three not-monitoring cases; only
            // the type, button texts and message differ below.
            reading.setBackgroundRes(R.mipmap.bg_dialog_normal); // normal dialog color
            reading.setIconRes(R.mipmap.icon_nodevice);

            if (!BatteryServiceClient.getInstance().isBluetoothEnabled()) {
                reading.setType(5);
                reading.setLeftButtonText(getString(R.string.app_button_go_back));
                reading.setRightButtonText(getString(R.string.app_button_go_ble_on));
                reading.setMessage(getString(R.string.app_manual_no_device_message));
            } else {
                if (BatteryServiceClient.getInstance().hasDevices()) {
                    reading.setType(4);
                    reading.setLeftButtonText(getString(R.string.app_button_go_back));
                    reading.setRightButtonText(getString(R.string.app_button_go_dmg));
                    reading.setMessage(getString(R.string.app_manual_device_not_match_message));
                } else {
                    reading.setType(2);
                    reading.setLeftButtonText(getString(R.string.app_button_go_not_add));
                    reading.setRightButtonText(getString(R.string.app_button_go_add));
                    reading.setMessage(getString(R.string.app_manual_no_device_message));
                }
            }

        } else {
            if (BatteryServiceClient.getInstance().isSwitchCharging()) {

                Intent intent = new Intent(getActivity(), BatteryServiceClient.serviceClass);
                intent.setAction("com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE");
                getActivity().startService(intent);

                return;
            }

            reading.setType(3);
            reading.setBackgroundRes(R.mipmap.bg_dialog_green);
            reading.setIconRes(R.mipmap.icon_fastcharging_switch);

            reading.setLeftButtonText(getString(R.string.app_button_cancel));
            reading.setRightButtonText(getString(R.string.app_button_confirm));
            reading.setMessage(getString(R.string.app_manual_fast_switch_on_message));

        }

        BatteryDialog<?> dialog = new BatteryDialog<>(getContext());
        dialog.setLayoutRes(R.layout.dialog_content_view);
        dialog.setResultListener(this);

        dialog.setInfo(reading).create().show();
    }

    private void observeItems(BatteryInfoViewModel viewModel) {
        viewModel.getMenuItems().observe(this, new Observer<List<UsageRecord>>() {
            @Override
            public void onChanged(@Nullable List<UsageRecord> usageRecords) {
                updateItems(usageRecords);
            }

            // Only the first non-null list is given to the adapter, while it is still empty. Later
            // emissions just ask the adapter to redraw the items it already holds, and a null list
            // is ignored.
            public void updateItems(@Nullable List<UsageRecord> usageRecords) {
                if (usageRecords != null) {
                    if (adapter.getItemCount() == 0) {
                        adapter.setFunctions(usageRecords);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void sendServiceAction(String action) {
        Intent intent = new Intent(getActivity(), BatteryServiceClient.serviceClass);
        intent.setAction(action);
        getActivity().startService(intent);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

        // Installs the custom binding component as the default before inflating, so the inflated
        // layout's bindings use it.
        DataBindingUtil.setDefaultComponent(new BindingComponent());

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false);


        binding.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));

        binding.recyclerView.addItemDecoration(new GridDividerDecoration(getContext(), columnCount));

        adapter = new FunctionAdapter(itemListener);

        binding.recyclerView.setAdapter(adapter);

        return binding.getRoot();
    }

    @Override
    public void onLog(int severity, String tag, final String message) {
        // only error messages are shown
        if (severity != Log.ERROR) {
            return;
        }

        if (binding.logMessage != null) {

            // The text update is moved onto the main thread so the view is touched there whichever
            // thread logged. Each message is prepended, so the newest stays at the top.
            Observable.just(message).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                            binding.logMessage.setText(s + "\n" + binding.logMessage.getText());
                        }
                    });

        }
    }

    @Override
    public void onAction(Dialog dialog, BatteryReading reading, int which) {

        // Any button index other than 1 only closes the dialog. For 1, types 2 and 5 send the
        // manual-operation action to the service, type 4 opens the device manager, and other types
        // such as 3 go straight to dismissal.
        if (which != 1) {
            dialog.dismiss();
            return;
        }

        Logger.logError("dialog for %d", reading.getType());
        switch (reading.getType()) {
            case 2:
                sendServiceAction("com.miterix.action.ACTION_USER_MANUAL_OPERATION");
                break;
            case 4:
                startFragment(new DeviceManagerFragment());
                break;
            case 5:
                sendServiceAction("com.miterix.action.ACTION_USER_MANUAL_OPERATION");
                break;
        }

        dialog.dismiss();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        QMUIStatusBarHelper.setStatusBarDarkMode(getHostActivity());

        // Scoped to the host activity, so other fragments of the same activity get the same
        // BatteryInfoViewModel instance.
        viewModel = ViewModelProviders.of(getActivity()).get(BatteryInfoViewModel.class);
        binding.setViewModel(viewModel);

        binding.percentText.setTypeface(UiUtils.loadTypeface(getActivity()));

        // Observation is set up before start, so the view model's first menu list reaches the
        // adapter.
        observeItems(viewModel);

        viewModel.start();

        // The log panel and Logger listener are enabled only when fast charge is allowed;
        // otherwise this fragment does not become the listener.
        if (BatteryGuard.getInstance(getActivity()).isFastChargeAllowed()) {
            binding.logMessage.setVisibility(View.VISIBLE);
            Logger.setListener(this);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the log listener set in onActivityCreated is this fragment
        Logger.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume sends the custom-start action and the matching onStop sends custom-stop, so
        // the service gets a start/stop pair around each visible period.
        Intent intent = new Intent(getActivity(), BatteryServiceClient.serviceClass);
        intent.setAction("com.miterix.action.ACTION_USER_CUSTOM_START");
        getActivity().startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        Intent intent = new Intent(getActivity(), BatteryServiceClient.serviceClass);
        intent.setAction("com.miterix.action.ACTION_USER_CUSTOM_STOP");
        getActivity().startService(intent);
    }
}

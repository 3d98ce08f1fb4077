/*
 * Lists battery devices and lets the user rescan or connect to one. The layout and adapter are
 * built in onCreateView. onActivityCreated then gets a fragment-scoped DeviceViewModel, observes
 * its device list and calls refresh, so the adapter must exist before the first emission.
 * Selecting a device asks for confirmation, then starts the battery service with a manual-connect
 * action carrying the device address. The top bar refresh button and the empty view's action
 * button both land in onClick, which starts a manual scan unless the service is monitoring or
 * busy.
 */
package com.miterix.batteryguard.web;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miterix.batteryguard.BatteryServiceClient;
import com.miterix.batteryguard.R;
import com.miterix.batteryguard.base.BaseFragment;
import com.miterix.batteryguard.binding2.DeviceBindingBase;
import com.miterix.batteryguard.device.DeviceWrapper;
import com.miterix.batteryguard.presenter.DeviceAdapter;
import com.miterix.batteryguard.presenter.DeviceListener;
import com.miterix.batteryguard.presenter.LinearDividerDecoration;
import com.miterix.batteryguard.viewmodel.DeviceViewModel;
import com.miterix.log.Logger;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.List;

public class DeviceManagerFragment extends BaseFragment implements View.OnClickListener, DeviceListener {

    DeviceBindingBase binding;

    DeviceViewModel viewModel;
    DeviceAdapter adapter;

    private void initTopBar() {

        binding.topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        binding.topBar.setTitle(getContext().getString(R.string.app_device_manager));
        // The refresh button's listener is this fragment, so its taps go to onClick and start a
        // scan.
        binding.topBar.addRightImageButton(R.mipmap.ic_refresh_white, R.id.topbar_right_refresh_button).setOnClickListener(this);

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_device_mgr, container, false);

        // The adapter reports row taps back through onDeviceSelected, since this fragment is
        // passed in as its DeviceListener.
        adapter = new DeviceAdapter(this);

        initTopBar();

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.recyclerView.addItemDecoration(new LinearDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        binding.recyclerView.setAdapter(adapter);

        return binding.getRoot();
    }

    @Override
    public void onDeviceSelected(final DeviceWrapper device) {

        // 5: device already connected
        if (device.getStatus() == 5) {
            return;
        }

        new QMUIDialog.MessageDialogBuilder(getActivity())
                .setTitle(R.string.app_device_connect_title)
                .setMessage(getString(R.string.app_device_connect_message_connect_device, device.getName()))
                .addAction(R.string.app_button_cancel, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                }).addAction(R.string.app_button_confirm, new QMUIDialogAction.ActionListener() {
            @Override
            public void onClick(QMUIDialog dialog, int index) {
                dialog.dismiss();
                // The device is captured as final so this confirm callback can read its address
                // after the dialog is shown; cancel only dismisses.
                Intent intent = new Intent(getActivity(), BatteryServiceClient.serviceClass);
                intent.setAction("com.miterix.battguard.action.MANUAL_CONNECT_DEVICE");
                intent.putExtra("extra_device_address", device.getAddress());
                getActivity().startService(intent);
            }
        }).show();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        QMUIStatusBarHelper.setStatusBarDarkMode(getHostActivity());
        // Scoped to this fragment, so the view model lives as long as this screen and is not
        // shared with other fragments of the activity.
        viewModel = ViewModelProviders.of(this).get(DeviceViewModel.class);
        binding.setViewModel(viewModel);

        viewModel.getDevices().observe(this, new Observer<List<DeviceWrapper>>() {
            @Override
            public void onChanged(@Nullable List<DeviceWrapper> deviceWrappers) {
                updateDevices(deviceWrappers);
            }

            public void updateDevices(@Nullable List<DeviceWrapper> deviceWrappers) {
                // A null or empty list hides the recycler. Otherwise the whole list is handed to
                // the adapter and redrawn, and the empty view is hidden.
                if (deviceWrappers != null && deviceWrappers.size() > 0) {
                    binding.recyclerView.setVisibility(View.VISIBLE);
                    adapter.setDevices(deviceWrappers);
                    adapter.notifyDataSetChanged();
                    binding.emptyView.hide();
                } else {
                    binding.recyclerView.setVisibility(View.GONE);

                    // 17: scan in progress
                    if (viewModel.getStatus() == 17) {
                        binding.emptyView.show(true);
                    } else
                    {
                        // Passing this fragment as the button listener means the empty view's
                        // action also starts a manual scan through onClick.
                        binding.emptyView.show(false, getString(R.string.ble_status_disconnected_nonexist), null,
                                getString(R.string.app_action_no_device), DeviceManagerFragment.this);
                    }

                }
            }
        });

        // Refresh is called only after the observer is attached, so the list it publishes reaches
        // updateDevices.
        viewModel.refresh();
    }

    @Override
    public void onClick(View view) {
        // Scanning is refused while the service reports monitoring or busy; the request is only
        // logged as an error and no intent is sent.
        if (BatteryServiceClient.getInstance().isMonitoring()||
                BatteryServiceClient.getInstance().isBusy()) {
            Logger.logError("Ble service is busy...");
            return;
        }
        Intent intent = new Intent(getActivity(), BatteryServiceClient.serviceClass);
        intent.setAction("com.miterix.battguard.action.MANUAL_SCAN_DEVICE");
        getActivity().startService(intent);
    }
}

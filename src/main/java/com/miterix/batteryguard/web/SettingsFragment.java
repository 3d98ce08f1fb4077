/*
 * Builds a settings list with five entries: minimum charge percent, restore defaults, help, about
 * and version check. buildSettingsList creates the item views, reads current values from
 * BatteryGuard and the UpdateChecker, and replaces the single section in the group list. It is
 * rerun after a reset, after a new percent is chosen and on settings-change event 8. onCreateView
 * creates the UpdateChecker before the first build and registers for event 8, and onDestroyView
 * unregisters. All items share one click listener that dispatches on view ids 256 to 260.
 */
package com.miterix.batteryguard.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.miterix.batteryguard.DefaultUpdateService;
import com.miterix.batteryguard.R;
import com.miterix.batteryguard.base.BaseFragment;
import com.miterix.batteryguard.binding2.GroupListBindingBase;
import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.pub.Callback;
import com.miterix.batteryguard.pub.PrefsStore;
import com.miterix.batteryguard.update.UpdateChecker;
import com.miterix.batteryguard.util.UiUtils;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class SettingsFragment extends BaseFragment implements Callback {

    GroupListBindingBase binding;

    /**
     * Created in onCreateView before buildSettingsList, which needs it to choose between the
     * new-version badge and the latest-version text.
     */
    UpdateChecker updateChecker;

    private void initTopBar() {

        binding.topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        binding.collapsingTopBarLayout.setTitle(getContext().getString(R.string.app_settings));

    }

    private void buildSettingsList() {
        QMUIGroupListView groupListView = binding.groupListView;

        QMUICommonListItemView chargePercent = groupListView.createItemView(getString(R.string.app_settings_charge_percent));
        chargePercent.setImageDrawable(UiUtils.getDrawableCompat(getContext(),R.mipmap.ic_charge_percent));
        // The ids 256 to 260 assigned to these items are the only keys the shared click listener
        // switches on.
        chargePercent.setId(260);
        // The detail text shows the stored minimum with a percent sign appended, so a value of 40
        // shows as 40%.
        chargePercent.setDetailText(BatteryGuard.getInstance(getActivity()).getMinimumPercent() + "%");

        QMUICommonListItemView resetSettings = groupListView.createItemView(getString(R.string.app_settings_restore));
        resetSettings.setImageDrawable(UiUtils.getDrawableCompat(getContext(),R.mipmap.ic_reset));
        resetSettings.setId(256);

        QMUICommonListItemView helpSetting = groupListView.createItemView(getString(R.string.app_settings_consultation));
        helpSetting.setImageDrawable(UiUtils.getDrawableCompat(getContext(),R.mipmap.ic_help));
        helpSetting.setId(257);

        QMUICommonListItemView aboutSetting = groupListView.createItemView(getString(R.string.app_settings_about));
        aboutSetting.setImageDrawable(UiUtils.getDrawableCompat(getContext(),R.mipmap.ic_about));
        aboutSetting.setId(258);

        QMUICommonListItemView versionSetting = groupListView.createItemView(getString(R.string.app_settings_new_version));
        versionSetting.setImageDrawable(UiUtils.getDrawableCompat(getContext(),R.mipmap.ic_check_update));
        versionSetting.setId(259);
        versionSetting.setOrientation(1);

        // When an update is pending, the item gets a custom badge view as its accessory; otherwise
        // it shows the latest-version text.
        if (updateChecker.hasUpdate()) {
            versionSetting.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
            ImageView view = new ImageView(getActivity());
            view.setImageResource(R.drawable.qmui_icon_tip_new);
            versionSetting.addAccessoryCustomView(view);

        } else {
            versionSetting.setDetailText(getString(R.string.app_version_latest));
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only list item views are handled; anything else passed to this listener is
                // ignored.
                if (!(v instanceof QMUICommonListItemView)) {
                    return;
                }

                switch (v.getId()) {
                    case 256:
                        // The broadcast, toast and rebuild happen only when resetPreferences
                        // reports success; the rebuild refreshes the percent detail text.
                        if (BatteryGuard.getInstance(getActivity()).resetPreferences()) {
                            getActivity().sendBroadcast(new Intent("com.miterix.batteryguard.ACTION_SETTINGS_RESTORE"));
                            Toast.makeText(getActivity(), R.string.app_settings_restore_message, Toast.LENGTH_SHORT).show();
                            buildSettingsList();
                        }
                        break;
                    case 257:
                        // This entry opens WebFragment without any arguments, unlike the entry on
                        // the about screen.
                        startFragment(new WebFragment());
                        break;
                    case 258:
                        startFragment(new AboutFragment());
                        break;
                    case 259:
                        // The version check is handed to DefaultUpdateService through a
                        // start-service intent; this list is not rebuilt here.
                        Intent intent = new Intent(getActivity(), DefaultUpdateService.class);
                        intent.setAction("com.miterix.bg.update.action.CHECK_VERSION");
                        getActivity().startService(intent);
                        break;
                    case 260:

                        final String[] percents = {
                                "60%",
                                "50%",
                                "40%",
                                "30%",
                                "20%"
                        };

                        // The stored index is used directly as the checked position, so index 0
                        // preselects 60% and index 4 preselects 20%.
                        int index = BatteryGuard.getInstance(getActivity()).getMinimumPercentIndex();

                        new QMUIDialog.CheckableDialogBuilder((getActivity()))
                                .setCheckedIndex(index)
                                .setTitle(R.string.dlg_title_app_charge_percent)
                                .addItems(percents, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // The tapped position i selects both the label and the
                                        // index to save; for example, i = 2 stores "40%" with
                                        // index 2. The list is rebuilt only if the save succeeds.
                                        if (BatteryGuard.getInstance(getActivity()).setMinimumPercent(percents[i], i)) {
                                            buildSettingsList();
                                        }
                                    }
                                }).show();
                        break;
                }
            }
        };

        // 如果之前已经初始化过了，需要 remove 掉。
        if (groupListView.getSectionCount() > 0) {
            groupListView.getSection(0).removeFrom(groupListView);
        }

        // Items are added in a fixed order, so the percent entry is first and the version entry
        // last.
        QMUIGroupListView.newSection(getContext())
                .addItemView(chargePercent, listener)
                .addItemView(resetSettings, listener)
                .addItemView(helpSetting, listener)
                .addItemView(aboutSetting,listener)
                .addItemView(versionSetting, listener)
                .addTo(groupListView);

        groupListView.invalidate();

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

        QMUIStatusBarHelper.setStatusBarDarkMode(getHostActivity());

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings, container, false);

        updateChecker = new UpdateChecker(getActivity());

        initTopBar();

        buildSettingsList();

        // 8: settings change event
        BatteryGuard.getInstance(getActivity()).registerListener(8, this);

        return binding.getRoot();
    }

    @Override
    protected boolean isTopBarEnabled() {
        return true;
    }

    @Override
    public int onStatus(BatteryStatus status) {
        // Status updates are ignored and answered with 0.
        return 0;
    }

    @Override
    public int onEvent(int eventCode, Object... extra) {
        // The rebuild goes through a one-item Observable so it runs on the main thread whichever
        // thread delivers event 8; the emitted empty string is unused. Every event returns 0.
        if (eventCode == 8) {
            Observable.just("")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                            buildSettingsList();
                        }
                    });
        }
        return 0;
    }

    @Override
    public void setStore(PrefsStore store) {

    }

    @Override
    public void onTick(long timestamp, boolean shouldLog) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, so events stop reaching a fragment whose
        // view is gone.
        BatteryGuard.getInstance(getActivity()).unregisterListener(this);
    }


}

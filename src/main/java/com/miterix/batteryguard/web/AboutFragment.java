/*
 * Shows an about screen whose collapsing top bar has a back button and a title built from the app
 * name and version name. Tapping the user-read view opens a WebFragment with a load URL and an
 * error URL in its arguments. The back button pops this fragment off the stack.
 */
package com.miterix.batteryguard.web;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.base.BaseFragment;
import com.miterix.batteryguard.binding2.AboutBindingBase;
import com.miterix.log.AppExitHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    AboutBindingBase binding;

    private void initTopBar() {

        binding.topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        binding.collapsingTopBarLayout.setTitle(getContext().getString(R.string.app_name) + " " + AppExitHelper.getVersionName(getContext()));

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

        QMUIStatusBarHelper.setStatusBarDarkMode(getHostActivity());

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_about, container, false);

        initTopBar();

        // Only the user-read view is routed to onClick, which is why onClick checks for that one
        // view alone.
        binding.userRead.setOnClickListener(this);

        return binding.getRoot();
    }

    @Override
    protected boolean isTopBarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == binding.userRead) {
            BaseFragment fragment = new WebFragment();
            Bundle bundle=new Bundle();
            // The first key points the page at a remote help address, and the error key points at
            // a help page bundled in the app's assets.
            bundle.putString("com.miterix.batteryguard.extra.load_url","http://www.app-help.example/help");
            bundle.putString("com.miterix.batteryguard.extra.error_url","file:///android_asset/help.html");
            fragment.setArguments(bundle);
            startFragment(fragment);
        }
    }
}

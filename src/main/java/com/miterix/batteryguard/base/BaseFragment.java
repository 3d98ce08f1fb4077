package com.miterix.batteryguard.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen shown in a BaseActivity's container.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = onCreateView(inflater, container);
        // A screen with its own collapsing top bar draws under the status bar; the others start below it.
        root.setFitsSystemWindows(!isTopBarEnabled());
        return root;
    }

    protected boolean isTopBarEnabled() {
        return false;
    }

    public BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    protected void startFragment(BaseFragment fragment) {
        if (isAdded()) {
            getHostActivity().startFragment(fragment);
        }
    }

    protected void popBackStack() {
        if (isAdded()) {
            getHostActivity().popBackStack();
        }
    }
}

package com.miterix.batteryguard.base;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

/**
 * Hosts the fragments of a screen in a container with the id from getContainerId().
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getContainerId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(getContainerId());
        setContentView(container);
    }

    public void startFragment(BaseFragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction()
                .replace(getContainerId(), fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * The first fragment is on the back stack too, so popping it would leave an empty container:
     * the activity finishes instead.
     */
    public void popBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            manager.popBackStackImmediate();
        }
    }

    @Override
    public void onBackPressed() {
        popBackStack();
    }
}

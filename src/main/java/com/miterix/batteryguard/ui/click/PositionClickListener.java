/*
 * Binds a fixed id to a shared callback, so one callback can serve clicks from many views and tell
 * them apart by the id passed along with the clicked view.
 */
package com.miterix.batteryguard.ui.click;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {

    final ItemClickCallback callback;
    final int callbackId;

    public PositionClickListener(ItemClickCallback callback, int callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
    }

    @Override
    public void onClick(View view) {
        callback.onItemClick(callbackId, view);
    }

    public interface ItemClickCallback {
        void onItemClick(int callbackId, View view);
    }
}

/*
 * Lets a subclass check permissions with hasPermission, ask for the missing ones with
 * requestPermissions, and react in onPermissionResult once the user has answered the system
 * dialog.
 */
package com.miterix.batteryguard.base;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for runtime permissions and hands the user's answer to onPermissionResult.
 */
public abstract class PermissionActivity extends AppCompatActivity {

    /**
     * Every request made here uses this one code, so a result carrying any other code is not
     * forwarded.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    protected boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes still reach the superclass above but never
        // onPermissionResult.
        if (requestCode == REQUEST_PERMISSIONS) {
            onPermissionResult(permissions, grantResults);
        }
    }

    protected void onPermissionResult(String[] permissions, int[] grantResults) {
    }
}

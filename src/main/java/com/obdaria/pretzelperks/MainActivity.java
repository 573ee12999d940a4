/*
 * Launch screen that ties two device checks to its lifecycle. It creates a DeviceIdManager and
 * forwards resume and permission results to it, and it starts a DeviceRootDetector with itself as
 * the callback. A device id or a passed verification is only logged. A failed verification or a
 * lost connection shows a dialog.
 */
package com.obdaria.pretzelperks;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.galberia.delegate.RootResultCallBack;
import com.galberia.permission.DeviceIdManager;
import com.galberia.services.DeviceRootDetector;

/**
 * The launcher activity: makes the device id, asking for the phone state, and checks the device.
 */
public class MainActivity extends Activity implements DeviceIdManager.OnDeviceIdReceiveListener, RootResultCallBack {

    private DeviceIdManager deviceIdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before onResume and onRequestPermissionsResult forward to it, so
        // it is created in onCreate, which runs ahead of both.
        deviceIdManager = new DeviceIdManager(this, true);
        // The detector is not kept in a field; its results come back through this activity's
        // RootResultCallBack methods.
        new DeviceRootDetector(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceIdManager.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        deviceIdManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDeviceIdReceive() {
        Log.i("MainActivity", "Device id received");
    }

    @Override
    public void onRootVerificationPassed() {
        Log.i("MainActivity", "Device verification passed");
    }

    @Override
    public void onRootVerificationFailed(String message, boolean isCancelable) {
        // When isCancelable is false, the value the callback uses for a device that failed the
        // check itself, the dialog cannot be dismissed with the back key.
        new AlertDialog.Builder(this).setMessage(message).setCancelable(isCancelable).show();
    }

    @Override
    public void sendRootVerificationFailedEvent(String key, String message) {
        Log.w("MainActivity", key + ": " + message);
    }

    @Override
    public void onInternetConnectivityFailed() {
        new AlertDialog.Builder(this).setMessage(R.string.str_no_internet_connection).show();
    }
}

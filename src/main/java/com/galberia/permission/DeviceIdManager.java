package com.galberia.permission;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galberia.R;
import com.galberia.utils.DeviceId;

public class DeviceIdManager implements PermissionDialogFragment.PermissionActionListener {

    protected String[] perms = { Manifest.permission.READ_PHONE_STATE };

    protected Activity activity;
    protected PermissionDialogFragment permissionDialogFragment;
    protected OnDeviceIdReceiveListener listener;
    protected boolean shouldAskPhoneStatePermission;

    public DeviceIdManager(OnDeviceIdReceiveListener listener,
                           boolean askPhoneState) {
        activity = (Activity) listener;
        this.listener = listener;
        this.shouldAskPhoneStatePermission = askPhoneState;
        if(shouldAskPhoneStatePermission) {
            this.activity = (Activity) listener;
            requestPhoneStatePermission();
        }else{
            generateDeviceId();
        }

    }

    /**
     * Requests the phone state permission if no device id exists yet and the
     * permission is not granted; otherwise generates the device id.
     */
    public void requestPhoneStatePermission() {
        if (TextUtils.isEmpty(DeviceId.getId(activity)) &&
                !(checkIfPhoneStatePermissionGranted())) {
            ActivityCompat.requestPermissions(activity, perms, 1234);
        } else {
            generateDeviceId();
        }
    }

    /**
     * @return true if the Android version is below 6, or if asking for the
     * phone state permission is enabled and the permission is granted;
     * false otherwise
     */
    public boolean checkIfPhoneStatePermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || shouldAskPhoneStatePermission
                && ContextCompat
                .checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles the result of the phone state permission request.
     * To be called from {@link Activity#onRequestPermissionsResult(int, String[], int[])}.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if(shouldAskPhoneStatePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                switch (requestCode) {
                    case 1234:
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Permission was granted
                            generateDeviceId();
                        } else {
                            showPermissionDialogFragment
                                    (!activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE));
                        }
                }
            }
        }
    }

    public void onResume() {
        if (checkIfPhoneStatePermissionGranted()) {
            if (TextUtils.isEmpty(DeviceId.getId(activity))){
                loadAppComponent();
            }
        }
    }

    /**
     * Using DeviceId class, generate device id if not already generated
     */
    protected void generateDeviceId() {
        if (TextUtils.isEmpty(DeviceId.getId(activity))) {
            DeviceId.generateDeviceId(activity);
            listener.onDeviceIdReceive();
        }
    }

    /**
     * Dismisses the permission dialog if it is visible and generates the device id.
     */
    protected void loadAppComponent() {
        if (permissionDialogFragment != null
                && permissionDialogFragment.isVisible()) {
            permissionDialogFragment.dismissAllowingStateLoss();
        }
        generateDeviceId();
    }

    /**
     * Shows the phone state permission dialog with its title, description,
     * button labels and icon.
     *
     * @param settingsAction true to show the settings button instead of the allow button
     */
    protected PermissionDialogFragment showPermissionDialogFragment(
            boolean settingsAction) {
        permissionDialogFragment = PermissionDialogFragment.newInstance(
                activity.getString(R.string.permission_phone),
                (settingsAction) ? activity
                        .getString(R.string.rationale_ask_phone_state_again)
                        : activity
                        .getString(R.string.rationale_ask_phone_state_request),
                (settingsAction) ? activity.getString(R.string.str_settings)
                        : activity.getString(R.string.str_allow_permission),
                activity.getString(R.string.str_Cancel), R.drawable.phone_permission_icon,
                settingsAction);
        permissionDialogFragment.setPermissionListener(this);
        permissionDialogFragment
                .setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MaterialDialogSheet);
        permissionDialogFragment.setCancelable(false);
        FragmentTransaction transaction = activity.getFragmentManager()
                .beginTransaction();
        transaction.add(permissionDialogFragment, null).addToBackStack(null);
        transaction.commitAllowingStateLoss();
        activity.getFragmentManager().executePendingTransactions();
        return permissionDialogFragment;

    }

    @Override
    public void onAllowButtonAction() {
        requestPhoneStatePermission();
    }

    @Override
    public void onCancelButtonAction() {
        handleDenialRequestedPermission();
    }

    @Override
    public void onSettingsButtonAction() {
        moveToSettingForEnablePermission();
    }

    /**
     * This will start with Android app settings panel where you will be able
     * to enable usage permissions.
     */
    protected void moveToSettingForEnablePermission() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Finishes the activity on permission denial
     */
    protected void handleDenialRequestedPermission() {
        activity.finish();
    }

    public interface OnDeviceIdReceiveListener {
        void onDeviceIdReceive();
    }
}

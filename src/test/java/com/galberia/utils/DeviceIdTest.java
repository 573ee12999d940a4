/*
 * Checks how DeviceId builds, stores and restores the id. generateDeviceId hashes a source id
 * together with the package name into a UUID and stores the result under DEVICE_ID and in an
 * installation file. getId gives "" until an id has been generated. When the preference is gone,
 * the id in the file wins over a new ANDROID_ID. The telephony device id replaces ANDROID_ID as
 * the source only when the phone state can be read.
 */
package com.galberia.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galberia.services.DeviceResourceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/** The device id. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private static String idFrom(String deviceId) {
        // The UUID's high 64 bits are the source id's String hashCode and its low 64 bits the
        // package name's hashCode, each an int widened to long with its sign.
        return new UUID(deviceId.hashCode(), (long) "com.obdaria.pretzelperks".hashCode()).toString();
    }

    @Test
    public void idIsMadeStoredAndRestoredFromTheInstallationFile() throws Exception {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");
        // ANDROID_ID is set but nothing has been generated yet, so getId gives "".
        assertEquals("", DeviceId.getId(application));

        String id = DeviceId.generateDeviceId(application);
        assertEquals(idFrom("5a1c0ffee0ddba11"), id);
        assertEquals(id, DeviceId.getId(application));
        File installation = new File(application.getFilesDir(), "CONSTANT_INSTALLATION_APP_GENERATED_ID");
        assertEquals(id, new String(Files.readAllBytes(installation.toPath())));

        // Clearing the preference leaves only the installation file holding the id.
        DeviceResourceHandler.getInstance(application).clearSharedPref("DEVICE_ID");
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0ther0ther0ther0");
        assertEquals("", DeviceId.getId(application));
        // Even with a different ANDROID_ID, generating again gives the first id, so it was read
        // from the file; getId then has it back in preferences.
        assertEquals(id, DeviceId.generateDeviceId(application));
        assertEquals(id, DeviceId.getId(application));
    }

    @Test
    public void theTelephonyIdIsUsedWhenThePhoneStateIsGrantedAndTheSystemGivesIt() {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        // The app holds the permission, yet the telephony shadow refuses phone-state reads, so
        // generation falls back to ANDROID_ID.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals(idFrom("5a1c0ffee0ddba11"), DeviceId.generateDeviceId(application));

        DeviceResourceHandler.getInstance(application).clearSharedPref("DEVICE_ID");
        // Both stores are wiped; otherwise the earlier id would be restored instead of a new one
        // being built from the telephony id.
        new File(application.getFilesDir(), "CONSTANT_INSTALLATION_APP_GENERATED_ID").delete();
        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertEquals(idFrom("356938035643809"), DeviceId.generateDeviceId(application));
    }
}

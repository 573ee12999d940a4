package com.obdaria.pretzelperks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import com.galberia.application.GalberiaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainApplication application;

    @Before
    public void setUp() {
        application = (MainApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get().getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void firstStartSetsTheHmacValuesAndAsksForThePhoneState() {
        assertEquals(application, GalberiaApplication.getApplication());
        assertEquals("YOUR_API_CLIENT_ID", application.getHMacClientId());
        assertEquals("YOUR_APP_SECRET_KEY", application.getHMacSecretId());

        MainActivity activity = start();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}

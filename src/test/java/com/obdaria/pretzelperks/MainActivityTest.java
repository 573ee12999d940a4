/*
 * Checks MainActivity's start-up in Robolectric: the HMAC values the application exposes, the
 * READ_PHONE_STATE request, what granting and denying it lead to, and the device root check. Every
 * test starts the activity through start(), which keeps the ActivityController in a field so a
 * test can later pause and resume that same activity. A denial is simulated by setting whether
 * Android would show a rationale and then calling the permission callback; the first fragment is
 * then read as the PermissionDialogFragment. Results are read from the latest dialog's message and
 * from ShadowLog entries under the MainActivity tag.
 */
package com.obdaria.pretzelperks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.galberia.application.GalberiaApplication;
import com.galberia.permission.PermissionDialogFragment;
import com.galberia.services.DeviceRootDetector;
import com.galberia.utils.DeviceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, the phone-state permission flow and the root check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainApplication application;

    @Before
    public void setUp() {
        // Robolectric builds a fresh application for each test, so state set on it does not carry
        // across tests.
        application = (MainApplication) RuntimeEnvironment.getApplication();
        // This runs before any test starts the activity, so every test sees the same ANDROID_ID.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");
    }

    /**
     * Holds the controller from the most recent start(). A test that calls start() twice replaces
     * it, so pause and resume act on the last activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs what the lifecycle posted to the main thread, so the permission request and
        // the root check result are visible once start returns.
        shadowOf(controller.get().getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Play services count as installed only after this call. A test that never calls it gets the
     * play-services-not-available outcome of the root check.
     */
    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(application.getPackageManager()).installPackage(playServices);
    }

    private boolean logged(String message) {
        // Only a log message equal to the whole string counts; a message with extra text does not
        // match.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals(message));
    }

    private String dialogMessage() {
        // Returns null when no dialog has been shown. Otherwise it returns the message of the
        // latest dialog, which must be an AlertDialog for the cast to succeed.
        return ShadowDialog.getLatestDialog() == null ? null
                : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Starts the activity and denies the phone state, with or without Android's rationale. */
    private PermissionDialogFragment deny(MainActivity activity, boolean rationale) {
        // The rationale flag decides which dialog the activity builds. True gives the allow text
        // that asks again, and false gives the settings text, as the two denial tests check.
        shadowOf(application.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, rationale);
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
        // Relies on the permission dialog being the first fragment in the activity's fragment
        // manager.
        return (PermissionDialogFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static String text(PermissionDialogFragment dialog, int id) {
        // Looks up a TextView by id in the dialog's own layout, so the fragment's view must
        // already exist.
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartSetsTheHmacValuesAndAsksForThePhoneState() {
        // The application is registered as GalberiaApplication's singleton and carries the HMAC
        // client ID and secret before any activity starts.
        assertEquals(application, GalberiaApplication.getApplication());
        assertEquals("YOUR_API_CLIENT_ID", application.getHMacClientId());
        assertEquals("YOUR_APP_SECRET_KEY", application.getHMacSecretId());

        MainActivity activity = start();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void grantingThePhoneStateMakesTheIdAndTellsTheActivity() {
        MainActivity activity = start();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The device id is non-empty only once the grant is in place, and the log line shows that
        // the activity was told.
        assertFalse(DeviceId.getId(activity).isEmpty());
        assertTrue(logged("Device id received"));
    }

    @Test
    public void denialWithRationaleShowsAllowWhichAsksAgainAndCancelFinishes() {
        MainActivity activity = start();
        // Keeps the first request object so its identity can be compared later: assertNotSame
        // passes only if clicking allow issued a new request.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        PermissionDialogFragment dialog = deny(activity, true);
        assertEquals(activity.getString(R.string.permission_phone), text(dialog, R.id.txt_label_permission));
        assertEquals(activity.getString(R.string.rationale_ask_phone_state_request), text(dialog, R.id.txt_description_permission));
        assertEquals(activity.getString(R.string.str_allow_permission), text(dialog, R.id.btn_ok));
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        // A second denial with rationale builds a new dialog, and pressing cancel on it must
        // finish the activity.
        deny(activity, true).getView().findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialForGoodOpensSettingsAndAGrantThereIsTakenUpOnResume() {
        MainActivity activity = start();
        PermissionDialogFragment dialog = deny(activity, false);
        assertEquals(activity.getString(R.string.rationale_ask_phone_state_again), text(dialog, R.id.txt_description_permission));
        assertEquals(activity.getString(R.string.str_settings), text(dialog, R.id.btn_ok));
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        // getNextStartedActivity returns the settings intent the button fired; its data URI names
        // the app's package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.obdaria.pretzelperks", settings.getDataString());

        // The dialog stays up while the user is in settings. A grant made there is only taken up
        // when the activity resumes, which makes the id and hides the dialog.
        assertTrue(dialog.isVisible());
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Pausing and then resuming the same controller runs onResume again, and that is where the
        // granted permission is picked up.
        controller.pause().resume();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(DeviceId.getId(activity).isEmpty());
        assertFalse(dialog.isVisible());
    }

    @Test
    public void rootCheckFailsWithoutPlayServicesOrConnection() {
        // Without Play services the check ends with that message in a dialog and in a log line:
        // the str_root_detection_key text, then ": ", then the message.
        start();
        String notAvailable = application.getString(R.string.str_play_services_not_avail);
        assertEquals(notAvailable, dialogMessage());
        assertTrue(logged(application.getString(R.string.str_root_detection_key) + ": " + notAvailable));

        installPlayServices();
        // With Play services present, a null active network gives the no-internet message instead;
        // the next start() builds a new activity under these conditions.
        shadowOf((ConnectivityManager) application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertEquals(application.getString(R.string.str_no_internet_connection), dialogMessage());
    }

    @Test
    public void attestationPassesOnAReleaseBuildAndFailsOnATestKeysBuildOrAFailedCall() {
        installPlayServices();
        // Build.TAGS drives attestation. The tag release-keys lets it pass with no dialog;
        // test-keys gives the verification-failed dialog and the root log line.
        ShadowBuild.setTags("release-keys");
        start();
        assertTrue(logged("Device verification passed"));
        assertNull(dialogMessage());

        ShadowBuild.setTags("test-keys");
        start();
        assertEquals(application.getString(R.string.str_device_verification_failed), dialogMessage());
        assertTrue(logged(application.getString(R.string.str_root_detection_key) + ": "
                + application.getString(R.string.str_root_failed_event_message)));

        // Without an API key the attestation call fails with an ApiException.
        ShadowBuild.setTags("release-keys");
        MainActivity activity = start();
        Resources resources = activity.getResources();
        // This Resources subclass answers an empty string only for device_verification_key and
        // passes every other id through, so just that one lookup changes.
        Resources resourcesWithoutKey = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.device_verification_key ? "" : super.getString(id);
            }
        };
        // Wraps the activity so the detector reads the keyless resources; the unwrapped activity
        // goes in as the second argument.
        Context withoutKey = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return resourcesWithoutKey;
            }
        };
        new DeviceRootDetector(withoutKey, activity);
        // Idling lets the detector's failed call finish on the main thread, so its api-failure
        // dialog is the latest one when checked.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(application.getString(R.string.str_api_failure), dialogMessage());
    }
}

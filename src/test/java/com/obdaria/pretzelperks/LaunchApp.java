/*
 * Runs one scripted launch of the app in Robolectric and prints what each stage produced instead
 * of asserting on it. The one test method works in a fixed order. It makes Play services look
 * installed and sets an Android ID, then starts MainActivity and answers its permission request.
 * Next it writes a Base64-encoded server URL through the app's content provider and reloads the
 * Galberia configuration. Last, it creates the React package's native modules and drives the
 * GalberiaNativeBridge. The output covers the MainActivity log tag, the requests the
 * GalberiaApiServer accepted, the EMS posts and the latest dialog.
 */
package com.obdaria.pretzelperks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.galberia.config.AppSpecificConstants;
import com.galberia.contentprovider.GalberiaContentProviderTest;
import com.galberia.server.GalberiaApiServer;
import com.obdaria.pretzelperks.react.GalberiaNativeBridge;
import com.obdaria.pretzelperks.react.PretzelPerksReactPackage;

import experian.mobilesdk.EMSMobileSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android and the React Native host would, with the Galberia
 * API server stand-in, and prints what it does: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The server is created first because its base URL is written into the content provider
        // further down. The two strings are the client ID and secret that MainActivityTest also
        // expects the application to report.
        GalberiaApiServer server = new GalberiaApiServer("YOUR_API_CLIENT_ID", "YOUR_APP_SECRET_KEY");
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registering a package named com.google.android.gms makes Play services appear installed.
        // Without it, MainActivityTest shows that the root check ends in the
        // play-services-not-available dialog.
        shadowOf(application.getPackageManager()).installPackage(playServices);
        // A fixed ANDROID_ID keeps the secure setting the same on every run; MainActivityTest and
        // ReactModulesTest set the same value.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");

        // A tap on the launcher icon; the user then allows the phone state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs whatever setup posted to the main thread, so the state read
        // next already includes it.
        shadowOf(activity.getMainLooper()).idle();
        // Prints the first permission of the last request, which MainActivityTest expects to be
        // READ_PHONE_STATE.
        System.out.println("Asked for: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the shadow application before the callback runs, because the
        // result array passed below does not by itself change the granted state.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The callback is called directly with the same request code that MainActivityTest passes.
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The companion app points the app at this machine; the app takes it up as a restart does.
        GalberiaContentProviderTest.callAs(10101, "companion debug certificate");
        ContentValues values = new ContentValues();
        // Base64.DEFAULT adds a line break at the end, so both encoded strings sent to the
        // provider end in a newline.
        values.put("CONTENT_SERVER", Base64.encodeToString(server.getBaseUrl().getBytes(), Base64.DEFAULT));
        // The encoded URL goes in as the CONTENT_SERVER value. The selection argument carries the
        // Base64 of the Backdoor_App_HashKey_Debug string. The provider receives the call under
        // the identity set by callAs just before.
        application.getContentResolver().update(Uri.parse("content://com.obdaria.pretzelperks.contentprovider/server"),
                values, Base64.encodeToString(application.getString(R.string.Backdoor_App_HashKey_Debug).getBytes(), Base64.DEFAULT), null);
        // This must come after the update, because the configuration is read again here; only then
        // do the native-module calls below see the new server URL.
        AppSpecificConstants.setGalberiaConfigs(application);

        // The React Native host registers the package; JS then calls GalberiaNativeComm.
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        // Without onHostResume, getCurrentActivity on the stub context returns null, and module
        // methods that need an activity would see none.
        reactContext.onHostResume(activity);
        GalberiaNativeBridge galberiaNativeComm = null;
        // Prints every module name and keeps the last GalberiaNativeBridge found. If the package
        // returns none, galberiaNativeComm stays null and the getAppInfo call throws a
        // NullPointerException.
        for (NativeModule module : new PretzelPerksReactPackage().createNativeModules(reactContext)) {
            System.out.println("Native module: " + module.getName());
            if (module instanceof GalberiaNativeBridge) {
                galberiaNativeComm = (GalberiaNativeBridge) module;
            }
        }
        // The answer arrives as a WritableMap in the first callback argument; toHashMap turns it
        // into plain keys and values for printing.
        galberiaNativeComm.getAppInfo(args -> System.out.println("getAppInfo: " + ((WritableMap) args[0]).toHashMap()));
        // saveString takes the value first and the key second, so this stores launch-push-token
        // under the key gcm_token.
        galberiaNativeComm.saveString("launch-push-token", "gcm_token");
        // Saving JSON with a communicable_email under userData makes the bridge post a logged-in
        // record to EMS, which is printed below as EMS posts.
        galberiaNativeComm.saveString("{\"communicable_email\":\"pat@example.com\"}", "userData");

        // ShadowLog captures android.util.Log calls made during the test, so this lists everything
        // MainActivity logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            System.out.println("MainActivity: " + item.msg);
        }
        System.out.println("Server received: " + server.getAccepted());
        System.out.println("EMS posts: " + EMSMobileSDK.Default().getPosts());
        // getLatestDialog returns null when nothing showed a dialog, and the print handles that
        // case. A dialog that is not an AlertDialog would fail this cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " showing "
                + (dialog == null ? "no dialog" : "dialog: " + shadowOf(dialog).getMessage()));
        server.stop();
    }
}

/*
 * Exercises the two native modules that PretzelPerksReactPackage creates, calling their methods
 * directly the way JS would through the bridge. Every answer goes through one callback that
 * appends its first argument to answers, so answer() and answerMap() read what the last call
 * returned. setUp starts a MainActivity and resumes the react context with it, since some module
 * methods need a current activity. It relies on the package returning GalberiaNativeComm first and
 * OloRNBridge second. The tests cover shared-preference storage and the EMS login post, app info,
 * notifications, events emitted to JS, the Olo config and the location checks.
 */
package com.obdaria.pretzelperks.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.GalberiaApplicationTest;
import com.galberia.models.Card;
import com.galberia.models.User;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utils.DeviceId;
import com.obdaria.pretzelperks.MainActivity;
import com.obdaria.pretzelperks.R;

import experian.mobilesdk.EMSMobileSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** GalberiaNativeComm and OloRNBridge, loaded through the app's package. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {

    /**
     * JUnit makes a new instance for each test method, so these initializers run every time;
     * answers and the context's recorded events start empty in each test.
     */
    private final GalberiaApplication application = (GalberiaApplication) RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    private final List<Object> answers = new ArrayList<>();
    /**
     * Keeps only args[0], so a callback invoked with no arguments would throw
     * ArrayIndexOutOfBoundsException.
     */
    private final Callback callback = args -> answers.add(args[0]);
    private MainActivity activity;
    private GalberiaNativeBridge galberiaNativeComm;
    private OloRNBridge oloRNBridge;

    @Before
    public void setUp() {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Until onHostResume runs, the stub context's current activity is null.
        // locationPermissionProviderAndSettings resumes with null on purpose to reach that case.
        reactContext.onHostResume(activity);
        List<NativeModule> modules = new PretzelPerksReactPackage().createNativeModules(reactContext);
        // Order matters here: index 0 must be the GalberiaNativeBridge and index 1 the
        // OloRNBridge, otherwise the casts fail before the name checks run.
        galberiaNativeComm = (GalberiaNativeBridge) modules.get(0);
        oloRNBridge = (OloRNBridge) modules.get(1);
        assertEquals("GalberiaNativeComm", galberiaNativeComm.getName());
        assertEquals("OloRNBridge", oloRNBridge.getName());
    }

    private Object answer() {
        // Returns the most recent answer, and throws if no callback has run yet.
        return answers.get(answers.size() - 1);
    }

    private Map<String, Object> answerMap() {
        return ((WritableMap) answer()).toHashMap();
    }

    @Test
    public void storageSavesReadsAndDeletesAndPostsTheLoginToEms() {
        // The active network is removed, yet the EMS posts below are still recorded, so the post
        // list does not depend on a connection.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        galberiaNativeComm.saveString("12", "points");
        // saveString takes the value first and the key second, so this reads back 12 under points.
        // After deleteString, the same read gives an empty string, not null.
        galberiaNativeComm.getString("points", callback);
        assertEquals("12", answer());
        galberiaNativeComm.deleteString("points");
        galberiaNativeComm.getString("points", callback);
        assertEquals("", answer());

        List<Map<String, String>> posts = EMSMobileSDK.Default().getPosts();
        // Default() returns the shared EMS instance, so its post list is cleared to make index 0
        // this test's post.
        posts.clear();
        galberiaNativeComm.saveString("{\"communicable_email\":\"pat+1@example.com\"}", "userData");
        assertEquals("87", posts.get(0).get("formId"));
        assertEquals("pat%2B1%40example.com", posts.get(0).get("s_email"));
        assertEquals(EMSMobileSDK.Default().getPRID(), posts.get(0).get("s_prid"));
        assertEquals("Y", posts.get(0).get("s_logged_in"));

        // Saving null under userData sends a second post with the earlier email and s_logged_in
        // set to N, and the stored value then reads back empty.
        galberiaNativeComm.saveString(null, "userData");
        assertEquals("pat%2B1%40example.com", posts.get(1).get("s_email"));
        assertEquals("N", posts.get(1).get("s_logged_in"));
        assertEquals("", DeviceResourceHandler.getInstance(application).getDataFromSharedPref("userData"));
    }

    @Test
    public void appInfoAnswersAsWritten() {
        galberiaNativeComm.getAppInfo(callback);
        Map<String, Object> info = answerMap();
        assertEquals("Pretzel Perks", info.get("appName"));
        assertEquals("5.5", info.get("appVersion"));
        assertEquals("60", info.get("appBuildNo"));
        assertEquals("com.obdaria.pretzelperks", info.get("storeID"));
        // isProduction is the string "true" by default, and apiURL is the production base URL
        // string resource.
        assertEquals("true", info.get("isProduction"));
        assertEquals(application.getString(R.string.BASE_PRODUCTION_API), info.get("apiURL"));
        assertEquals(DeviceId.getId(application), info.get("galberiaAppDeviceID"));

        // The stored admin URL only takes effect when onCreate runs again. After that,
        // isProduction reads "false".
        DeviceResourceHandler.getInstance(application).addToSharedPref("GALBERIA_ADMIN_URL", "http://127.0.0.1:8080/");
        application.onCreate();
        galberiaNativeComm.getAppInfo(callback);
        assertEquals("false", answerMap().get("isProduction"));

        galberiaNativeComm.getVersionNotesData(callback);
        assertEquals("60", answerMap().get("version"));
        // Robolectric reports robolectric as both manufacturer and model, and the answer joins
        // them with a space.
        assertEquals("robolectric robolectric", answerMap().get("model"));
        galberiaNativeComm.getAndroidVersionCode(callback);
        // The version code is answered as an int, 60, while the other getters answer strings.
        assertEquals(60, answer());
        galberiaNativeComm.getAPIClientID(callback);
        assertEquals(application.getHMacClientId(), answer());
        galberiaNativeComm.getAppSecretKey(callback);
        assertEquals(application.getHMacSecretId(), answer());
    }

    @Test
    public void notificationsAreReportedAndCleared() {
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        galberiaNativeComm.isAppNotificationEnabled(callback);
        // The enabled state is answered as the string 1 or 0 under areNotificationEnabled.
        // Robolectric reports notifications as enabled until setNotificationsEnabled(false).
        assertEquals("1", answerMap().get("areNotificationEnabled"));
        shadowOf(manager).setNotificationsEnabled(false);
        galberiaNativeComm.isAppNotificationEnabled(callback);
        assertEquals("0", answerMap().get("areNotificationEnabled"));

        manager.notify(7, new Notification.Builder(application, "channel").build());
        // With the current activity cleared, the check shows that clearAllNotifications still
        // removes the notification posted with id 7.
        reactContext.onHostResume(null);
        galberiaNativeComm.clearAllNotifications();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void eventsReachJsUnderTheirNamesAndANullContextDropsThem() {
        WritableMap push = Arguments.createMap();
        GalberiaNativeBridge.pnTokenReceived(reactContext, "push-token-1");
        GalberiaNativeBridge.emitDeviceIdUpdateEvent(reactContext);
        GalberiaNativeBridge.onPNReceived(reactContext, push);
        GalberiaNativeBridge.emitFontSizeUpdateEvent(reactContext, "1.3");
        OloRNBridge.loginUser(reactContext);
        OloRNBridge.userLoggedOut(reactContext);
        OloRNBridge.viewWillAppear(reactContext);
        // The stub context records each emit in order, so the i-th name pairs with the i-th
        // payload. DeviceIdUpdate, UserLoggedIn, UserLoggedOut and ViewWillAppear carry a null
        // payload.
        String[] names = {"pnTokenReceived", "DeviceIdUpdate", "onPNReceived", "FontScaleUsingAccessibility",
                "UserLoggedIn", "UserLoggedOut", "ViewWillAppear"};
        Object[] payloads = {"push-token-1", null, push, "1.3", null, null, null};
        List<Map.Entry<String, Object>> events = reactContext.getEmittedEvents();
        assertEquals(names.length, events.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], events.get(i).getKey());
            assertEquals(payloads[i], events.get(i).getValue());
        }

        // With a null context both helpers return without emitting, so the list stays at seven
        // events.
        GalberiaNativeBridge.pnTokenReceived(null, "push-token-1");
        OloRNBridge.loginUser(null);
        assertEquals(names.length, events.size());
    }

    @Test
    public void oloConfigPrefersTheStoredCardAndUserOverTheDefaults() throws Exception {
        oloRNBridge.getOloConfig(callback);
        Map<String, Object> defaults = answerMap();
        // With nothing stored, BASE_URL and ACCESS_TOKEN default to empty strings and TAB_HEADER
        // to "0".
        assertEquals("", defaults.get("BASE_URL"));
        assertEquals("", defaults.get("ACCESS_TOKEN"));
        assertEquals("0", defaults.get("TAB_HEADER"));

        DeviceResourceHandler preferences = DeviceResourceHandler.getInstance(application);
        // The card goes under last_card and the user under userData, both in the form
        // GalberiaApplicationTest.encode produces. getOloConfig then reads them back field by
        // field.
        preferences.addToSharedPref("last_card", GalberiaApplicationTest.encode(new Card("https://olo.example/", "provider-1", "olo-key-1")));
        preferences.addToSharedPref("userData", GalberiaApplicationTest.encode(new User("Pat", "token-1")));
        oloRNBridge.getOloConfig(callback);
        Map<String, Object> config = answerMap();
        assertEquals("https://olo.example/", config.get("BASE_URL"));
        assertEquals("provider-1", config.get("OLO_PROVIDER"));
        assertEquals("olo-key-1", config.get("OLO_KEY"));
        assertEquals("Pat", config.get("USER_NAME"));
        assertEquals("token-1", config.get("ACCESS_TOKEN"));
        // TAB_HEADER stays "0" whether or not a card and user are stored.
        assertEquals("0", config.get("TAB_HEADER"));
    }

    @Test
    public void locationPermissionProviderAndSettings() {
        oloRNBridge.isLocationPermissionEnable(callback);
        // The answer is the int 2 while an activity is current and 0 when there is none. The
        // activity is resumed again afterwards for the remaining checks.
        assertEquals(2, answer());
        reactContext.onHostResume(null);
        oloRNBridge.isLocationPermissionEnable(callback);
        assertEquals(0, answer());
        reactContext.onHostResume(activity);

        // Resetting first makes sure that any dialog shown while the activity started does not
        // count as one from the provider check.
        ShadowDialog.reset();
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the GPS provider on, no dialog appears; with it off, the same call shows an
        // AlertDialog.
        oloRNBridge.isLocationProviderEnabled();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        oloRNBridge.isLocationProviderEnabled();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Earlier started activities are cleared, so the next one read is the settings intent from
        // openSettings, recorded on the application.
        shadowOf(application).clearNextStartedActivities();
        oloRNBridge.openSettings();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.obdaria.pretzelperks", settings.getDataString());
    }
}

/*
 * Follows the push token from JS to the server. setUp points the SDK at a local GalberiaApiServer
 * through GALBERIA_ADMIN_URL, takes GalberiaNativeBridge from the React package, and saves a token
 * under gcm_token through it. Saving readable user data under userData then produces a PUT to
 * users/push_token carrying that token. With no active network, the server receives nothing.
 */
package com.galberia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstants;
import com.galberia.server.GalberiaApiServer;
import com.obdaria.pretzelperks.react.GalberiaNativeBridge;
import com.obdaria.pretzelperks.react.PretzelPerksReactPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token reaches the server when JS saves the user's data. */
@RunWith(RobolectricTestRunner.class)
public class GalberiaGCMTokenServiceTest {

    private final GalberiaApplication application = (GalberiaApplication) RuntimeEnvironment.getApplication();
    private final GalberiaApiServer server = new GalberiaApiServer("YOUR_API_CLIENT_ID", "YOUR_APP_SECRET_KEY");
    private GalberiaNativeBridge galberiaNativeComm;

    public GalberiaGCMTokenServiceTest() throws Exception {
    }

    @Before
    public void setUp() {
        DeviceResourceHandler.getInstance(application).addToSharedPref("GALBERIA_ADMIN_URL", server.getBaseUrl());
        // setGalberiaConfigs reads the preference just written, so it has to run after the write
        // for requests to reach the local server.
        AppSpecificConstants.setGalberiaConfigs(application);
        // Index 0 relies on the package listing GalberiaNativeBridge first.
        NativeModule module = new PretzelPerksReactPackage().createNativeModules(new ReactApplicationContext(application)).get(0);
        galberiaNativeComm = (GalberiaNativeBridge) module;
        // saveString takes the value first and the key second, so this stores the token under
        // gcm_token.
        galberiaNativeComm.saveString("push-token-1", "gcm_token");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savingTheUserDataSendsTheStoredToken() {
        galberiaNativeComm.saveString("{\"communicable_email\":\"pat@example.com\"}", "userData");
        GalberiaApiServer.Request request = server.getAccepted().get(0);
        assertEquals("PUT", request.method);
        // Only the path prefix is fixed; a query string follows the "?".
        assertTrue(request.path.startsWith("/v1/users/push_token?"));
        assertEquals("push-token-1", request.form.get("push_token"));
    }

    @Test
    public void withoutAConnectionNothingIsSent() {
        // Removing the active network is the only difference from the test above, so the empty
        // list shows that the send is skipped when there is no connection.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        galberiaNativeComm.saveString("{\"communicable_email\":\"pat@example.com\"}", "userData");
        assertTrue(server.getAccepted().isEmpty());
    }
}

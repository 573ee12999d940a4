/*
 * Sends a real PUT through HttpServiceInteractor to a local GalberiaApiServer that holds the same
 * client id and secret as MainApplication. It then checks what the server accepted: the method,
 * the decoded form field, the Authorization header and the app's build, version, API version and
 * user agent headers. It also checks that building the interactor without a secret fails with the
 * SDK's message.
 */
package com.galberia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;

import com.galberia.application.GalberiaApplication;
import com.galberia.server.GalberiaApiServer;
import com.galberia.utils.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;

/** The signed PUT against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceInteractorTest {

    private final GalberiaApplication application = (GalberiaApplication) RuntimeEnvironment.getApplication();
    private final GalberiaApiServer server = new GalberiaApiServer("YOUR_API_CLIENT_ID", "YOUR_APP_SECRET_KEY");

    /**
     * The constructor declares the checked exception only because GalberiaApiServer's constructor,
     * run in the field initializer, may throw it.
     */
    public HttpServiceInteractorTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Each test's server is stopped here, so no server outlives the test that made it.
        server.stop();
    }

    @Test
    public void signedPutIsAcceptedWithItsFormHeadersAndAuthorization() {
        ContentValues params = new ContentValues();
        // The space and the "&" make the check fail unless the body is URL-encoded on the way out
        // and decoded back to the same text on the server.
        params.put("name", "Pat & Sam");
        HttpURLConnection connection = new HttpServiceInteractor()
                .retrieveFeedsViaPut(server.getBaseUrl() + "v1/users", params, "Bearer token-1", 5000);

        assertEquals("{\"status\":\"ok\"}", Utility.readInputStreamToString(connection));
        GalberiaApiServer.Request request = server.getAccepted().get(0);
        assertEquals("PUT", request.method);
        assertEquals("Pat & Sam", request.form.get("name"));
        assertEquals("Bearer token-1", request.headers.getFirst("Authorization"));
        assertEquals("60", request.headers.getFirst("X-App-Build"));
        assertEquals("5.5", request.headers.getFirst("X-App-Version"));
        assertEquals("2", request.headers.getFirst("X-Api-Version"));
        assertEquals(Utility.getUserAgent(), request.headers.getFirst("User-Agent"));
    }

    @Test
    public void refusesWithoutClientIdOrSecret() {
        // With the secret removed, the constructor itself throws, so HttpServiceInteractor::new
        // serves as the block that must throw.
        application.setHMacSecretId(null);
        assertEquals("Galberia says : Please specify CLIENT ID and SECRET KEY for Application",
                assertThrows(NullPointerException.class, HttpServiceInteractor::new).getMessage());
    }
}

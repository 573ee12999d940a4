/*
 * Tests the Utility helpers behind requests and the JS bridge. It covers the analytic headers and
 * the client config, and a signed request map that the local server accepts. It also covers the
 * HMAC and MD5 helpers, query building, reading a response body, JSON to Bundle conversion and the
 * internet check.
 */
package com.galberia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.facebook.react.bridge.WritableMap;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstants;
import com.galberia.server.GalberiaApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The Utility helpers that requests and the JS side rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private final GalberiaApplication application = (GalberiaApplication) RuntimeEnvironment.getApplication();

    @Test
    public void analyticHeadersFillTheGivenMap() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Kept", "yes");
        // Reference equality shows that the given map is filled in place and returned, and the
        // next line shows that the caller's own entries are kept.
        assertTrue(headers == Utility.addAnalyticHeader(headers));
        assertEquals("yes", headers.get("X-Kept"));
        // The expected values are those of the Robolectric device and app build. No device id has
        // been generated, so X-Device-Id is empty.
        assertEquals("Pretzel Perks/5.5/60 (Android; robolectric; robolectric; 15)", headers.get("User-Agent"));
        assertEquals("5.5", headers.get("X-App-Version"));
        assertEquals("60", headers.get("X-App-Build"));
        assertEquals("Android 15", headers.get("X-Device-OS"));
        assertEquals("robolectric robolectric", headers.get("X-Device-Model"));
        assertEquals("en-US", headers.get("Accept-Language"));
        assertEquals("", headers.get("X-Device-Id"));
        assertEquals("application/json", headers.get("Accept"));
        assertEquals("2", headers.get("X-Api-Version"));

        RuntimeEnvironment.setQualifiers("fr");
        // A null map is accepted: the helper makes its own map, and Accept-Language follows the
        // current locale, here "fr".
        assertEquals("fr", Utility.addAnalyticHeader(null).get("Accept-Language"));
    }

    @Test
    public void clientConfigGivesTheHeadersAndTheApiUrl() {
        Map<String, Object> config = Utility.getMapClientConfig().toHashMap();
        // base_url is the chosen server with "v1/" appended.
        assertEquals(AppSpecificConstants.getBaseApi() + "v1/", config.get("base_url"));
        assertEquals("60", ((Map<?, ?>) config.get("headers")).get("X-App-Build"));
    }

    @Test
    public void signedRequestMapIsAcceptedByTheServer() throws Exception {
        GalberiaApiServer server = new GalberiaApiServer("YOUR_API_CLIENT_ID", "YOUR_APP_SECRET_KEY");
        try {
            String body = "{\"points\":12}";
            // The signing keeps the existing query and adds its own parameters after an "&", so
            // page=2 stays first.
            WritableMap signed = Utility.getMapConfigSignedRequest(server.getBaseUrl() + "v1/rewards?page=2", body);
            Map<String, Object> map = signed.toHashMap();
            String url = (String) map.get("url");
            assertTrue(url.startsWith(server.getBaseUrl() + "v1/rewards?page=2&"));

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The request is sent by hand with exactly the returned headers.
            for (Map.Entry<?, ?> header : ((Map<?, ?>) map.get("headers")).entrySet()) {
                connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                // The body written is the same string that was passed in for signing.
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, connection.getResponseCode());
            assertTrue(server.getAccepted().get(0).path.startsWith("/v1/rewards?page=2&"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void signaturesAndHashes() throws Exception {
        // This secret is the HMAC key, and getXPCHSignature signs the concatenation of its two
        // arguments, so the pair below is signed as one message.
        application.setHMacSecretId("Jefe");
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                Utility.getXPCHSignature("what do ya want ", "for nothing?"));
        // getMD5 returns lowercase hex, 32 characters for the 16-byte digest.
        assertEquals("006f753633d19fe774ff9feb8d4ebb24", Utility.getMD5("secret672"));
    }

    @Test
    public void urlParametersStartOrExtendTheQuery() {
        ContentValues params = new ContentValues();
        params.put("q", "a b&c");
        // Without a "?" the parameters start the query; when one is already there they follow an
        // "&". Spaces become "+" and "&" becomes "%26".
        assertEquals("https://x.example/p?q=a+b%26c", Utility.getUrlWithParams("https://x.example/p", params));
        assertEquals("https://x.example/p?n=1&q=a+b%26c", Utility.getUrlWithParams("https://x.example/p?n=1", params));
    }

    @Test
    public void responsesAreReadFromTheErrorStreamOrTheStatusMessage() throws Exception {
        GalberiaApiServer server = new GalberiaApiServer("YOUR_API_CLIENT_ID", "YOUR_APP_SECRET_KEY");
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends headers with no body, so the reader has only the status message
            // "OK" to return.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            // The unsigned path is answered with an error status, so the body comes from the error
            // stream rather than the input stream.
            assertEquals("{\"error\":\"invalid signature\"}", Utility.readInputStreamToString(
                    (HttpURLConnection) new URL(server.getBaseUrl() + "v1/unsigned").openConnection()));
            assertEquals("OK", Utility.readInputStreamToString(
                    (HttpURLConnection) new URL("http://127.0.0.1:" + empty.getAddress().getPort() + "/").openConnection()));
        } finally {
            server.stop();
            empty.stop(0);
        }
    }

    @Test
    public void jsonBecomesABundleOfText() throws Exception {
        // Every value comes back as text through getString, numbers and booleans included.
        Bundle bundle = Utility.convertJSONToBundle(new JSONObject("{\"count\":3,\"on\":true,\"name\":\"Pat\"}"));
        assertEquals("3", bundle.getString("count"));
        assertEquals("true", bundle.getString("on"));
        assertEquals("Pat", bundle.getString("name"));
    }

    @Test
    public void internetAccessFollowsTheActiveNetwork() {
        assertTrue(Utility.hasInternetAccess(application));
        // Clearing the active network is enough for the check to report no access.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Utility.hasInternetAccess(application));
    }
}

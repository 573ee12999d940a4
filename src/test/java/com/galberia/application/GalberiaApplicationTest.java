/*
 * Checks that GalberiaApplication reads the user and the card back from preferences when they are
 * stored in Serializer's text form. It also checks that logout clears both, and that other text
 * under userData gives no user. The encode helper reproduces that text form, so the test can write
 * the preferences directly without the app's own save path.
 */
package com.galberia.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galberia.models.Card;
import com.galberia.models.User;
import com.galberia.services.DeviceResourceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/** The session kept in preferences. */
@RunWith(RobolectricTestRunner.class)
public class GalberiaApplicationTest {

    private final GalberiaApplication application = (GalberiaApplication) RuntimeEnvironment.getApplication();
    private final DeviceResourceHandler preferences = DeviceResourceHandler.getInstance(application);

    /** Serializer's encoding: serialized bytes, each byte as two letters from 'a', high half first. */
    public static String encode(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            // Each byte splits into two 4-bit halves, and each half is mapped onto 'a' to 'p'. The
            // byte 0xAC, for example, becomes "km". The mask after the shift is needed because b
            // is signed, and b >> 4 on a negative byte keeps its sign bits.
            text.append((char) ('a' + ((b >> 4) & 0xF))).append((char) ('a' + (b & 0xF)));
        }
        return text.toString();
    }

    @Test
    public void storedUserAndCardAreReadBackAndLogoutClearsThem() throws IOException {
        preferences.addToSharedPref("userData", encode(new User("Pat", "token-1")));
        preferences.addToSharedPref("last_card", encode(new Card("https://olo.example/", "provider", "olo-key")));

        assertEquals("Pat", application.getCurrentUser().getFirstName());
        assertEquals("token-1", application.getCurrentUser().getAccessToken());
        assertEquals("https://olo.example/", application.getCurrentCard().getOloBaseUrl());
        assertEquals("olo-key", application.getCurrentCard().getOlo_api_key_android());

        // Logout is checked through both getters and also through the raw userData key, which must
        // be back to DeviceResourceHandler's "" default.
        application.logout();
        assertNull(application.getCurrentUser());
        assertNull(application.getCurrentCard());
        assertEquals("", preferences.getDataFromSharedPref("userData"));
    }

    @Test
    public void textThatIsNotSerializersEncodingGivesNull() {
        // Readable JSON under userData, like the text the JS bridge saves there in the push token
        // test, is not Serializer's form and must give null rather than an exception.
        preferences.addToSharedPref("userData", "{\"communicable_email\":\"pat@example.com\"}");
        assertNull(application.getCurrentUser());
    }
}

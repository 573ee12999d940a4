/*
 * Exercises the app's server provider through the ContentResolver, the way a separate app reaches
 * it. Each call passes a Base64 key hash as the selection, and callAs decides which installed
 * package and certificate the call appears to come from. An update carrying the production hash
 * stores a Base64 server URL as the admin URL and clears the stored user. A query returns the
 * current server, Base64-encoded, in a "server" column. A wrong hash, another app's certificate or
 * an unknown path is expected to throw UnsupportedOperationException with a fixed message.
 */
package com.galberia.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstants;
import com.galberia.services.DeviceResourceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

/** The backdoor provider, reached as another app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class GalberiaContentProviderTest {

    /**
     * This is the authority and path the provider serves. Any other path under the same authority
     * is answered with "Not yet implemented".
     */
    private static final Uri SERVER = Uri.parse("content://com.obdaria.pretzelperks.contentprovider/server");

    private final GalberiaApplication application = (GalberiaApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();

    /** Installs an app signed with the given certificate and makes it the caller. */
    public static void callAs(int uid, String certificate) {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.app" + uid;
        // The signature is made from the text's bytes, so two calls with the same text look to the
        // provider like the same signing certificate.
        app.signatures = new Signature[]{new Signature(certificate.getBytes())};
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(app);
        // Both steps are needed for a caller looked up by uid. Without setPackagesForUid the uid
        // maps to no package, and without setCallingUid the call keeps the test's own uid.
        packageManager.setPackagesForUid(uid, app.packageName);
        ShadowBinder.setCallingUid(uid);
    }

    private static String base64(String text) {
        // These tests pass this text unchanged as the selection, so the trailing line break that
        // Base64.DEFAULT adds is part of what the provider receives.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    private String queryServer(String keyHash) {
        try (Cursor cursor = resolver.query(SERVER, null, base64(keyHash), null, null)) {
            // Exactly one row is expected, holding the current server.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The column holds Base64 text, so the URL is decoded before it is compared.
            return new String(Base64.decode(cursor.getString(cursor.getColumnIndexOrThrow("server")), Base64.DEFAULT));
        }
    }

    @Test
    public void updateStoresTheAdminServerLogsOutAndQueryGivesItBack() {
        DeviceResourceHandler preferences = DeviceResourceHandler.getInstance(application);
        preferences.addToSharedPref("userData", "stored user");
        String debugKey = application.getString(R.string.Backdoor_App_HashKey_Debug);
        callAs(10101, "companion debug certificate");
        // Before any update, the provider reports the production server that start-up chose.
        assertEquals(application.getString(R.string.BASE_PRODUCTION_API), queryServer(debugKey));

        ContentValues values = new ContentValues();
        values.put("CONTENT_SERVER", base64("http://127.0.0.1:8080/"));
        // Writing uses the production hash from the production-signed caller, while reading uses
        // the debug hash from the debug-signed caller, so the caller is switched before the update
        // and again after it.
        callAs(10102, "companion production certificate");
        resolver.update(SERVER, values, base64(application.getString(R.string.Backdoor_App_HashKey_Production)), null);

        callAs(10101, "companion debug certificate");
        assertEquals("http://127.0.0.1:8080/", queryServer(debugKey));
        // The update also logs the user out, so the user stored at the start is gone.
        assertEquals("", preferences.getDataFromSharedPref("userData"));
        // Rerunning setGalberiaConfigs shows that the URL was stored where start-up looks for the
        // admin server, not only where the provider reads it.
        AppSpecificConstants.setGalberiaConfigs(application);
        assertEquals("http://127.0.0.1:8080/", AppSpecificConstants.getBaseApi());
    }

    @Test
    public void aWrongKeyHashOrAnotherAppsCertificateIsRefusedAndAnotherPathIsNotImplemented() {
        // A wrong hash is refused for both query and update, even from the companion debug caller.
        callAs(10101, "companion debug certificate");
        assertEquals("Not Authorized", assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(SERVER, null, base64("wrong"), null, null)).getMessage());
        assertEquals("Not Authorized", assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(SERVER, new ContentValues(), base64("wrong"), null)).getMessage());
        String debugKey = base64(application.getString(R.string.Backdoor_App_HashKey_Debug));
        // The right debug hash from an app signed with another certificate is refused just the
        // same.
        callAs(10103, "another app's certificate");
        assertEquals("Not Authorized", assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(SERVER, null, debugKey, null, null)).getMessage());
        assertEquals("Not Authorized", assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(SERVER, new ContentValues(), debugKey, null)).getMessage());
        callAs(10101, "companion debug certificate");
        // With the hash and certificate both accepted, an unknown path is still refused, with its
        // own message.
        Uri other = Uri.parse("content://com.obdaria.pretzelperks.contentprovider/other");
        assertEquals("Not yet implemented", assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(other, null, debugKey, null, null)).getMessage());
        assertEquals("Not yet implemented", assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(other, new ContentValues(), debugKey, null)).getMessage());
    }
}

/*
 * Covers how AppSpecificConstants picks the base API. With nothing cached it chooses production
 * and writes that choice back under SP_CACHE_SERVER, setting SP_CACHE_IS_SERVER_SAVED. An admin
 * URL in preferences takes over once start-up reruns. A cached server that is not production is
 * used by setGalberiaConfigs but is dropped again when the application restarts.
 */
package com.galberia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.DeviceResourceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up and the choice of server. */
@RunWith(RobolectricTestRunner.class)
public class AppSpecificConstantsTest {

    private final GalberiaApplication application = (GalberiaApplication) RuntimeEnvironment.getApplication();
    private final DeviceResourceHandler preferences = DeviceResourceHandler.getInstance(application);

    @Test
    public void startWithNothingCachedChoosesAndCachesProduction() {
        String production = application.getString(R.string.BASE_PRODUCTION_API);
        assertEquals(production, AppSpecificConstants.getBaseApi());
        assertEquals(production, preferences.getDataFromSharedPref("SP_CACHE_SERVER"));
        assertTrue(preferences.getBooleanFromSharedPref("SP_CACHE_IS_SERVER_SAVED", false));
    }

    @Test
    public void adminUrlWinsOverTheCachedServer() {
        preferences.addToSharedPref("GALBERIA_ADMIN_URL", "http://127.0.0.1:8080/");
        // Start-up is rerun after the write, so the admin URL is read by the same path the app
        // takes on launch.
        application.onCreate();
        assertEquals("http://127.0.0.1:8080/", AppSpecificConstants.getBaseApi());
    }

    @Test
    public void restartDropsACachedServerThatIsNotProduction() {
        preferences.addToSharedPref("SP_CACHE_SERVER", application.getString(R.string.BASE_DEVELOPMENT_API));
        AppSpecificConstants.setGalberiaConfigs(application);
        assertEquals(application.getString(R.string.BASE_DEVELOPMENT_API), AppSpecificConstants.getBaseApi());

        // Here onCreate acts as the restart: the development server survived setGalberiaConfigs
        // but does not survive this.
        application.onCreate();
        assertEquals(application.getString(R.string.BASE_PRODUCTION_API), AppSpecificConstants.getBaseApi());
    }
}

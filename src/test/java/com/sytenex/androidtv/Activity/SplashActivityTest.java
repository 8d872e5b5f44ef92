/*
 * Launches the app through the splash flow with AppDriver and checks what the launch stores and
 * fetches on the way to the front page: the privacy choice, the locale and the launch counter. It
 * also checks the error dialog shown when the server cannot be reached. Tests that need their own
 * launch set mDriver themselves instead of calling launchToFrontPage.
 */
package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytenex.androidtv.AppDriver;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.PreferencesManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * J1: the launch, from the launcher to the front page, and the rules it rests on.
 */
public class SplashActivityTest extends AppTest {

    @Test
    public void launchAsksPrivacyOnceThenReachesFrontPage() {
        AppDriver driver = launchToFrontPage();
        // Accepting privacy during launchToFrontPage stores true under the notice key.
        assertTrue(PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false));
        String log = String.join("\n", driver.serverLog());
        assertTrue(log, log.contains("GET www.rtve.es /m/configs/rtve_play/estructuraAndroidTV.json -> 200"));
        assertTrue(log, log.contains("GET includesweb.rtve.es /locale.json -> 200"));
        // The server's locale wins; the rating banner is active, so the launch counter went from 1 to 2.
        assertEquals("ES", PreferencesManager.getString("com.sytenex.androidtv.device_locale", null));
        // The default of 1 means a missing counter would fail the check, since the expected value
        // is 2.
        assertEquals(2, PreferencesManager.getInt("rtve.tablet.android.app_execution_succesdull", 1));

        // Stored preferences survive the restart, so no privacy prompt appears and the counter
        // rises to 3.
        driver.restart();
        driver.untilActivity(PortadaActivity.class);
        assertFalse(driver.screenText().contains(ACCEPT));
        assertEquals(3, PreferencesManager.getInt("rtve.tablet.android.app_execution_succesdull", 1));
    }

    @Test
    public void rejectingPrivacyIsStoredToo() {
        // Launches without launchToFrontPage so the privacy prompt can be rejected instead of
        // accepted.
        mDriver = new AppDriver(System.out).launch();
        mDriver.run("until Rechazar todas; click Rechazar todas");
        mDriver.untilActivity(PortadaActivity.class);
        assertTrue(PreferencesManager.contains("com.sytenex.androidtv.NOTICE_OF_PRIVACY"));
        // The default true keeps a missing value from passing, and the contains check above proves
        // the key was written.
        assertFalse(PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", true));
    }

    @Test
    public void withoutLocaleTheDeviceLocaleIsUpperCased() {
        StandInServer.overrideStatus("includesweb.rtve.es/locale.json", 404);
        launchToFrontPage();
        // With the locale fetch failing, the device locale is stored upper-cased; Robolectric's
        // default en_US becomes "EN_US".
        assertEquals("EN_US", PreferencesManager.getString("com.sytenex.androidtv.device_locale", null));
    }

    @Test
    public void structureErrorShowsDialogWhoseButtonClosesTheApp() {
        mDriver = new AppDriver(System.out);
        // With the server stopped, the structure fetch fails; finally starts it again so later
        // tests have a server.
        StandInServer.stop();
        try {
            mDriver.launch().run("until " + ACCEPT + "; click " + ACCEPT);
            mDriver.until(RuntimeEnvironment.getApplication().getString(R.string.estructure_error));
            mDriver.click(RuntimeEnvironment.getApplication().getString(R.string.exit));
            mDriver.waitMs(200);
            assertTrue(mDriver.isFinished());
        } finally {
            StandInServer.start();
        }
    }
}

package com.sytenex.androidtv;

import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import standin.StandInServer;

/**
 * Base of the tests that drive the app from its start on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppTest.TV)
public abstract class AppTest {

    /** A TV screen: 960x540 dp, tall enough that every front-page row is laid out. */
    public static final String TV = "w960dp-h1600dp-television-mdpi";
    public static final String ACCEPT = "Aceptar todas";

    protected AppDriver mDriver;

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.takeLog();
        // A new app process: the statics that the previous test's app left are cleared.
        clearStatic(PreferencesManager.class, "prefs");
        clearStatic(EstructuraManager.class, "mEstructura");
    }

    private static void clearStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Launches the app, accepts the privacy choice and waits for the front page. */
    protected AppDriver launchToFrontPage() {
        mDriver = new AppDriver(System.out).launch();
        mDriver.run("until " + ACCEPT + "; click " + ACCEPT);
        mDriver.untilActivity(PortadaActivity.class);
        return mDriver;
    }

    /** The front page, logged in as the users.json subscriber (a stored session, picked up at the next launch). */
    protected void frontPageLoggedIn() {
        launchToFrontPage();
        GigyaUtils.login("token-suscriptor", "device-suscriptor");
        mDriver.restart();
        mDriver.untilActivity(PortadaActivity.class);
    }

    @After
    public void closeDriver() {
        if (mDriver != null) {
            mDriver.close();
        }
    }
}

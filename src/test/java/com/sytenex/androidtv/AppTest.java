package com.sytenex.androidtv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    public static final String FRONT_PAGE_TEXT = "Inicio";

    protected AppDriver mDriver;

    @Before
    public void startServer() {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.takeLog();
    }

    /** Launches the app and accepts the privacy choice. */
    protected AppDriver launchToFrontPage() {
        mDriver = new AppDriver(System.out).launch();
        mDriver.run("until " + ACCEPT + "; click " + ACCEPT + "; until " + FRONT_PAGE_TEXT);
        return mDriver;
    }

    @After
    public void closeDriver() {
        if (mDriver != null) {
            mDriver.close();
        }
    }
}

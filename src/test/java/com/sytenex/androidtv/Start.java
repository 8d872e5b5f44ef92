package com.sytenex.androidtv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the program in its host. `mvn -q test -Pstart -Dsteps="..."` launches the launcher
 * activity, runs the steps (see README) and prints what is on screen and the stand-in server's requests.
 * With no steps it runs until the front page is up and dumps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppTest.TV)
public class Start {

    private AppDriver mDriver;

    @Test
    public void start() {
        String steps = System.getProperty("steps", "").trim();
        if (steps.isEmpty()) {
            steps = "until " + AppTest.ACCEPT + "; click " + AppTest.ACCEPT + "; wait 5000; dump";
        }
        mDriver = new AppDriver(System.out).launch();
        mDriver.run(steps);
    }

    @After
    public void tearDown() {
        if (mDriver != null) {
            mDriver.close();
        }
    }
}

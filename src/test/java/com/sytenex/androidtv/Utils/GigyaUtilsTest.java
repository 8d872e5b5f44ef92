/*
 * Runs GigyaUtils against PreferencesManager and Storo on the test application. Login stores a
 * token pair, getXTVToken formats it with a given time, and logout must undo both the login state
 * and the stored user.
 */
package com.sytenex.androidtv.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Storage.PreferencesManager;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import st.lowlevel.storo.Storo;

/**
 * The login state the app keeps: the x-tv-token header's format, what counts as logged in and what a logout clears.
 */
public class GigyaUtilsTest extends AppTest {

    /**
     * Both stores are initialized before each test because GigyaUtils keeps its session in them.
     */
    @Before
    public void init() {
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        Storo.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void xTvTokenIsDeviceTokenMillis() {
        GigyaUtils.login("t1", "d1");
        // The second login argument comes first, then the first, then the DateTime's epoch
        // milliseconds, all joined by '|'.
        assertEquals("d1|t1|1000", GigyaUtils.getXTVToken(new DateTime(1000L)));
    }

    @Test
    public void aStoredTokenIsTheLoginAndLogoutClearsTheSession() {
        assertFalse(GigyaUtils.isLogin());
        GigyaUtils.login("t1", "d1");
        assertTrue(GigyaUtils.isLogin());
        // A user is stored directly under the user-info key, so the test can see logout remove it.
        Storo.put("com.sytenex.androidtv.key_login_user_info", new Gson().fromJson("{\"nickname\": \"Ana\"}", GigyaUser.class)).execute();

        GigyaUtils.logout();
        assertFalse(GigyaUtils.isLogin());
        assertNull(PreferencesManager.getString("com.sytenex.androidtv.login_device_id", null));
        assertNull(GigyaUtils.getUserInfo());
    }
}

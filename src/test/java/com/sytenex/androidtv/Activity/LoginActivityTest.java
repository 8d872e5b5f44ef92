package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;

import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.ApiObject.Gigya.TvSetDevice;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * J29 and J30: TV sign-in by pin code from the front page's menu and from the register notice, and the pairing
 * calls it rests on.
 */
public class LoginActivityTest extends AppTest {

    @After
    public void autoPairing() {
        System.clearProperty("standin.pairingDelayMs");
    }

    private String log() {
        return String.join("\n", mDriver.serverLog());
    }

    private int badgeColor() {
        BrowseSupportFragment page = (BrowseSupportFragment) ((FragmentActivity) mDriver.current()).getSupportFragmentManager().findFragmentById(R.id.portada_fragment_container);
        return ((GradientDrawable) page.getBadgeDrawable()).getColor().getDefaultColor();
    }

    private int color(int drawable) {
        return ((GradientDrawable) ContextCompat.getDrawable(mDriver.current(), drawable)).getColor().getDefaultColor();
    }

    @Test
    public void loginFromTheMenuShowsThePinUntilPairedAndStaysAfterRestart() {
        // The user confirms the pin only when the test says so.
        System.setProperty("standin.pairingDelayMs", "-1");
        launchToFrontPage();
        mDriver.card(0, mDriver.column(0, "INICIAR SESIÓN"));
        mDriver.untilActivity(LoginActivity.class);
        mDriver.until(mDriver.current().getString(R.string.login_activity_info));
        String pin = ((TextView) mDriver.current().findViewById(R.id.login_pin_code)).getText().toString();
        assertTrue(pin, pin.matches("\\d{6}"));
        // Unconfirmed: the screen keeps asking for the token and stays.
        mDriver.waitMs(4000);
        assertTrue(log(), log().contains("/TV/tvSearchToken?pinCode=" + pin + "&deviceID=tv-"));
        assertTrue(mDriver.current() instanceof LoginActivity);
        assertFalse(GigyaUtils.isLogin());

        StandInServer.confirmPairing(pin);
        mDriver.untilActivity(PortadaActivity.class);
        assertEquals(0, mDriver.column(0, "Ana"));
        assertEquals(color(R.drawable.rtve_play_plus_logo), badgeColor());
        assertTrue(log(), log().contains("GET secure2.rtve.es /usuarios/services/getInfoUser?App=ALACARTA -> 200"));

        mDriver.restart();
        mDriver.untilActivity(PortadaActivity.class);
        assertEquals(0, mDriver.column(0, "Ana"));
        assertEquals(color(R.drawable.rtve_play_plus_logo), badgeColor());
        assertTrue(log(), log().contains("portada.json?subs=true -> 200"));
    }

    @Test
    public void registerNoticeLogsInANonSubscriber() {
        StandInServer.setPairingUser("basico");
        launchToFrontPage();
        // A video that needs a login, while logged out: the notice, whose button opens the pin screen.
        PlayerLauncherUtils.prepareToLaunchVodVideo((BaseActivity) mDriver.current(), "2103");
        mDriver.untilActivity(RegisterAdvActivity.class);
        mDriver.click(mDriver.current().getString(R.string.register_adv_login));
        mDriver.untilActivity(LoginActivity.class);
        // Paired by the stand-in after 3 s: back to the front page, logged in without the plus badge.
        mDriver.untilActivity(PortadaActivity.class);
        assertEquals(0, mDriver.column(0, "Luis"));
        assertEquals(color(R.drawable.rtve_play_logo), badgeColor());
        assertTrue(GigyaUtils.isLogin());
    }

    @Test
    public void pairingErrorIsShownAndTokenOnlyForTheRightPair() {
        StandInServer.overrideStatus("secure2\\.rtve\\.es/usuarios/services/TV/tvSetDevice", 500);
        launchToFrontPage();
        mDriver.card(0, mDriver.column(0, "INICIAR SESIÓN"));
        mDriver.untilActivity(LoginActivity.class);
        mDriver.until(mDriver.current().getString(R.string.login_activity_error));

        // tvSearchToken(deviceId, pin): the pair as issued gets the token, the pair crossed gets none.
        StandInServer.reset();
        TvSetDevice device = Calls.tvSetDevice();
        StandInServer.confirmPairing(device.getDevicePinCode());
        assertNull(Calls.tvSearchToken(device.getDevicePinCode(), device.getDeviceID()));
        assertTrue(Calls.tvSearchToken(device.getDeviceID(), device.getDevicePinCode()).getToken().startsWith("suscriptor-"));
    }
}

/*
 * Keeps the login session in preferences. login stores the token and device id; logout clears both
 * and also drops the cached user info held in Storo. isLogin depends only on the token being
 * present. getUserInfo reads the Storo entry, which login itself never writes.
 */
package com.sytenex.androidtv.Utils;

import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.Storage.PreferencesManager;

import org.joda.time.DateTime;

import st.lowlevel.storo.Storo;

public class GigyaUtils {

    public static boolean isLogin(){
        return getLoginToken()!=null;
    }

    public static String getLoginToken(){
        return PreferencesManager.getString("com.sytenex.androidtv.login_token", null);
    }

    public static void logout(){
        PreferencesManager.remove("com.sytenex.androidtv.login_token");
        PreferencesManager.remove("com.sytenex.androidtv.login_device_id");
        Storo.delete("com.sytenex.androidtv.key_login_user_info");
    }

    public static void login(String token, String device){
        PreferencesManager.setString("com.sytenex.androidtv.login_token", token);
        PreferencesManager.setString("com.sytenex.androidtv.login_device_id", device);
    }

    /**
     * Joins device id, token and the given time's epoch milliseconds with pipes. For example,
     * device d, token t and 1000 ms give d|t|1000. A missing preference shows up as the text null
     * through string concatenation.
     */
    public static String getXTVToken(DateTime dateTime){
        String token = PreferencesManager.getString("com.sytenex.androidtv.login_token", null);
        String deviceId = PreferencesManager.getString("com.sytenex.androidtv.login_device_id", null);
        return deviceId+"|"+token+"|"+dateTime.getMillis();
    }

    public static GigyaUser getUserInfo(){
        return Storo.get("com.sytenex.androidtv.key_login_user_info", GigyaUser.class).execute();
    }
}

package com.sytenex.androidtv.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.view.Display;

import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Storage.PreferencesManager;

import java.util.UUID;

public class DeviceUtils {

    private static final int WIDTH_4K = 3840;

    /**
     * Returns the device's id: ANDROID_ID, or else a random id generated once and kept in the
     * preferences. With checkPrivacy, null is returned unless the user accepted the privacy notice,
     * so the id is only sent to third parties with consent.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context, boolean checkPrivacy) {
        if (checkPrivacy && !PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) {
            return null;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = PreferencesManager.getString("com.sytenex.androidtv.device_uuid", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                PreferencesManager.setString("com.sytenex.androidtv.device_uuid", deviceId);
            }
        }
        return deviceId;
    }

    /**
     * True when the display offers a mode at least 3840 pixels wide.
     */
    public static boolean is4KOrHigher(BaseActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight()) >= WIDTH_4K) {
                return true;
            }
        }
        return false;
    }
}

package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a new TV pairing: the device id the server gave this TV and the pin code the user
 * types on another device.
 */
public class TvSetDevice {

    @Expose
    @SerializedName("deviceID")
    private String deviceID;

    @Expose
    @SerializedName("devicePinCode")
    private String devicePinCode;

    public String getDeviceID() {
        return deviceID;
    }

    public String getDevicePinCode() {
        return devicePinCode;
    }
}

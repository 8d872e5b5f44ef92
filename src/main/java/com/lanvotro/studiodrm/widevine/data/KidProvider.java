package com.lanvotro.studiodrm.widevine.data;

import android.os.Parcelable;

import java.io.IOException;

/**
 * Fetches the KID (Key ID) used for the request to obtain a DRM key.
 */
public interface KidProvider extends Parcelable {

    /**
     * Fetches the Key ID.
     *
     * @return A string containing the KID
     */
    String fetch() throws IOException;
}

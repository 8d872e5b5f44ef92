package com.lanvotro.studiodrm.widevine;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.lanvotro.studiodrm.widevine.data.KidProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;

/**
 * Provides Widevine DRM requests.
 *
 */
public final class WidevineCallback implements MediaDrmCallback {

    private KidProvider kidProvider;
    private String token;
    private URL licenseURL;

    /**
     * Copies the three values once. A null configuration throws IllegalStateException.
     */
    public WidevineCallback(final AssetConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalStateException(
                    "No asset configuration detected, did you initialise AssetConfiguration correctly?"
            );
        }

        this.kidProvider = configuration.getKIDProvider();
        this.token = configuration.getToken();
        this.licenseURL = configuration.getLicenseURL();
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) {
        // A failed step throws with its cause, so the player fails with it and no request goes out
        // with a null KID or body.
        String kid = null;
        String requestBody = null;
        byte[] response = null;

        /* Get the KID from the kidProvider */
        try {
            kid = kidProvider.fetch();
        } catch (IOException e) {
            throw new IllegalStateException("KID fetch failed", e);
        }

        /* Generate the request body including the KID */
        try {
            requestBody = LicenseHelper.createRequestBody(keyRequest.getData(), token, kid);
        } catch (JSONException e) {
            throw new IllegalStateException("Licence request body failed", e);
        }

        final LicenseHelper licenceHelper = LicenseHelper.forUrl(licenseURL);
        try {
            response = licenceHelper.executeRequest(requestBody, new ByteArrayOutputStream(), true);
        } catch (IOException e) {
            throw new IllegalStateException("Licence request failed", e);
        }

        return response;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
        URL url = null;

        try {
            // Request data is turned into a string with the platform default charset. The leading
            // "&" assumes the default URL already has a query string. A parse failure throws.
            url = new URL(request.getDefaultUrl() +
                    "&signedRequest=" +
                    new String(request.getData()));
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Provisioning URL failed", e);
        }

        byte[] response = null;
        final LicenseHelper licenceHelper = LicenseHelper.forUrl(url);
        try {
            response = licenceHelper.executeRequest("", new ByteArrayOutputStream(), false);
        } catch (IOException e) {
            throw new IllegalStateException("Provisioning request failed", e);
        }

        return response;
    }
}

/*
 * Carries the licence URL and KidProvider for an offline asset as a Parcelable, with no token.
 * Builder.build substitutes a built-in URL when none is set, parses it and requires the letters
 * https in it. It does not test kidProvider, so getKIDProvider can return null. The Parcel
 * constructor reads the URL string and then the provider, the order writeToParcel writes them.
 */
package com.lanvotro.studiodrm.widevine;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanvotro.studiodrm.widevine.data.KidProvider;

import java.io.InvalidObjectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public final class OfflineAssetConfiguration implements Parcelable {

    public static final Creator<OfflineAssetConfiguration> CREATOR = new Creator<OfflineAssetConfiguration>() {
        @Override
        public OfflineAssetConfiguration createFromParcel(Parcel in) {
            return new OfflineAssetConfiguration(in);
        }

        @Override
        public OfflineAssetConfiguration[] newArray(int size) {
            return new OfflineAssetConfiguration[size];
        }
    };
    private String licenceUrl;
    private URL licenseURL;
    private KidProvider kidProvider;

    private OfflineAssetConfiguration(final Parcel in) {
        this.licenceUrl = in.readString();
        try {
            this.licenseURL = new URL(licenceUrl);
        } catch (MalformedURLException e) {
            // A malformed parcelled string leaves licenseURL null; only the stack trace is
            // printed.
            e.printStackTrace();
        }
        this.kidProvider = in.readParcelable(KidProvider.class.getClassLoader());
    }

    private OfflineAssetConfiguration(final Builder builder) {
        this.licenceUrl = builder.licenceUrl;
        this.licenseURL = builder.licenseURL;
        this.kidProvider = builder.kidProvider;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public KidProvider getKIDProvider() {
        return kidProvider;
    }

    public URL getLicenseURL() {
        return licenseURL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: URL string first, then provider.
        dest.writeString(licenceUrl);
        dest.writeParcelable(kidProvider, flags);
    }

    public static class Builder {

        private final Pattern httpsPattern = Pattern.compile("https", Pattern.CASE_INSENSITIVE);
        private String licenceUrl;
        private URL licenseURL;
        private KidProvider kidProvider;

        public OfflineAssetConfiguration build() throws MalformedURLException, InvalidObjectException {
            // A null or empty licence URL falls back to a built-in default, so build never parses
            // null.
            if (TextUtils.isEmpty(licenceUrl)) {
                licenceUrl = "https://widevine-proxy.example/proxy";
            }

            // An unparseable string throws MalformedURLException here, before the https check
            // runs.
            this.licenseURL = new URL(licenceUrl);

            // Passes when the letters https occur anywhere in the string, in any case.
            if (!httpsPattern.matcher(licenceUrl).find()) {
                throw new InvalidObjectException("License URL must be https!");
            }

            return new OfflineAssetConfiguration(this);
        }

        public Builder kidProviderWith(final KidProvider kidProvider) {
            this.kidProvider = kidProvider;
            return this;
        }

        public Builder licenceUrlWith(final String licenceUrl) {
            this.licenceUrl = licenceUrl;
            return this;
        }
    }
}

/*
 * Holds what a Widevine licence request needs, a licence URL, a token and a KidProvider, and
 * passes them between Android components as a Parcelable. Builder.build fills in a default URL
 * when none is set, checks the URL, token and provider, and only then calls the private
 * constructor. The Parcel constructor instead restores the URL string, token and provider in the
 * order writeToParcel writes them and parses the URL again.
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

public final class AssetConfiguration implements Parcelable {

    public static final Creator<AssetConfiguration> CREATOR = new Creator<AssetConfiguration>() {
        @Override
        public AssetConfiguration createFromParcel(Parcel in) {
            return new AssetConfiguration(in);
        }

        @Override
        public AssetConfiguration[] newArray(int size) {
            return new AssetConfiguration[size];
        }
    };
    /**
     * licenceUrl is the raw string that gets parcelled; licenseURL is its parsed form and is
     * rebuilt from it rather than parcelled.
     */
    private String licenceUrl;
    private URL licenseURL;
    private KidProvider kidProvider;
    private final String token;

    private AssetConfiguration(final Parcel in) {
        this.licenceUrl = in.readString();
        try {
            this.licenseURL = new URL(licenceUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.token = in.readString();
        this.kidProvider = in.readParcelable(KidProvider.class.getClassLoader());
    }

    private AssetConfiguration(final Builder builder) {
        this.licenceUrl = builder.licenceUrl;
        this.licenseURL = builder.licenseURL;
        this.token = builder.token;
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

    public String getToken() {
        return token;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in the Parcel constructor: URL string, token, then
        // provider.
        dest.writeString(licenceUrl);
        dest.writeString(token);
        dest.writeParcelable(kidProvider, flags);
    }

    public static class Builder {

        private final Pattern httpsPattern = Pattern.compile("https", Pattern.CASE_INSENSITIVE);
        private String licenceUrl;
        private String token;
        private URL licenseURL;
        private KidProvider kidProvider;

        public AssetConfiguration build() throws MalformedURLException, InvalidObjectException {
            // A null or empty URL is replaced by a built-in default before parsing.
            if (TextUtils.isEmpty(licenceUrl)) {
                licenceUrl = "https://widevine-proxy.example/proxy";
            }

            // Parsing comes first, so a malformed string throws MalformedURLException before the
            // https check.
            this.licenseURL = new URL(licenceUrl);

            // The check passes when the letters https appear anywhere in the string, in any case.
            if (!httpsPattern.matcher(licenceUrl).find()) {
                throw new InvalidObjectException("License URL must be https!");
            }

            if (TextUtils.isEmpty(token)) {
                throw new InvalidObjectException("Token cannot be empty!");
            }

            if (kidProvider == null) {
                throw new InvalidObjectException("Must supply KID provider!");
            }

            return new AssetConfiguration(this);
        }

        public Builder kidProviderWith(final KidProvider kidProvider) {
            this.kidProvider = kidProvider;
            return this;
        }

        public Builder licenceUrlWith(final String licenceUrl) {
            this.licenceUrl = licenceUrl;
            return this;
        }

        public Builder tokenWith(final String token) {
            this.token = token;
            return this;
        }
    }
}

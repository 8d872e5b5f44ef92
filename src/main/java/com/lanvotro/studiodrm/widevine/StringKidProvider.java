/*
 * Supplies a key ID fixed at construction, so fetch does no I/O and returns the same string on
 * every call, null included. That string is the only value parcelled, and the Parcel constructor
 * reads it back.
 */
package com.lanvotro.studiodrm.widevine;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvotro.studiodrm.widevine.data.KidProvider;

import java.io.IOException;

public final class StringKidProvider implements KidProvider {

    public static final Creator<StringKidProvider> CREATOR = new Creator<StringKidProvider>() {
        @Override
        public StringKidProvider createFromParcel(Parcel in) {
            return new StringKidProvider(in);
        }

        @Override
        public StringKidProvider[] newArray(int size) {
            return new StringKidProvider[size];
        }
    };
    private final String kid;

    private StringKidProvider(final Parcel in) {
        this.kid = in.readString();
    }

    public StringKidProvider(final String kid) {
        this.kid = kid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The declared IOException comes from KidProvider; this body never throws it.
     */
    @Override
    public String fetch() throws IOException {
        return kid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kid);
    }
}

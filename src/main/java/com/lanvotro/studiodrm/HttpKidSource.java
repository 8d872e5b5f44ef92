/*
 * Fetches a manifest over HTTP and pulls the key ID out of it with a regular expression. fetch
 * asks the RequestTask built from requestURL for the manifest body, then getKIDUsing returns the
 * quoted value after the first default_kid=" in it. Only the URL goes into a Parcel; both
 * constructors rebuild the request task from it through initialise.
 */
package com.lanvotro.studiodrm;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvotro.studiodrm.widevine.data.KidProvider;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link KidProvider} which fetches the KID over HTTP.
 *
 */
public class HttpKidSource implements KidProvider {

    public static final Creator<HttpKidSource> CREATOR = new Creator<HttpKidSource>() {
        @Override
        public HttpKidSource createFromParcel(Parcel in) {
            return new HttpKidSource(in);
        }

        @Override
        public HttpKidSource[] newArray(int size) {
            return new HttpKidSource[size];
        }
    };
    private final URL requestURL;
    /**
     * Group 1 lazily takes the text between default_kid=" and the next quote, ignoring case; for a
     * manifest holding default_KID="abc-123" it is abc-123.
     */
    private final String KID_PATTERN = "(?<=default_kid=\")(.*?)(?=\")(.*)";

    private RequestTask requestTask;

    /**
     * Restores the single Serializable URL that writeToParcel writes, then recreates the request
     * task from it.
     */
    private HttpKidSource(Parcel in) {
        requestURL = (URL) in.readSerializable();
        initialise();
    }

    /**
     * Instantiate HttpKidSource
     *
     * @param requestURL The URL to fetch the KID from (normally the stream URL).
     */
    public HttpKidSource(final URL requestURL) {
        this.requestURL = requestURL;
        initialise();
    }

    private void initialise() {
        this.requestTask = new RequestTask(requestURL);
    }

    public RequestTask getRequestTask() {
        return this.requestTask;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String fetch() throws IOException {
        return getKIDUsing(getRequestTask().fetchManifest());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(requestURL);
    }

    private String getKIDUsing(final String manifest) throws IOException {
        final String defaultKID = null;

        // A null manifest, or one where the pattern finds nothing, yields null rather than an
        // exception.
        if (manifest == null) return defaultKID;

        final Pattern pattern = Pattern.compile(KID_PATTERN, Pattern.CASE_INSENSITIVE);

        final Matcher matcher = pattern.matcher(manifest);

        return (matcher.find() && matcher.group(1) != null) ? matcher.group(1) : defaultKID;
    }
}

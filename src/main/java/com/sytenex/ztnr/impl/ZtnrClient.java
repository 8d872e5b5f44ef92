package com.sytenex.ztnr.impl;

import android.content.Context;
import android.util.Log;

import com.sytenex.ztnr.calls.ClientsCalls;
import com.sytenex.ztnr.calls.HttpClientCalls;
import com.sytenex.ztnr.interfaces.DateTime;
import com.sytenex.ztnr.interfaces.Encrypt;
import com.sytenex.ztnr.interfaces.StreamUrlResolver;
import com.sytenex.ztnr.model.Asset;
import com.sytenex.ztnr_lib.R;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds a stream URL whose last part is an encrypted token made from the asset and the current
 * server time.
 */
public class ZtnrClient implements StreamUrlResolver {
    private static final String TAG = "ZtnrClient";

    private final Context mContext;
    private final Encrypt mEncrypt;
    private final DateTime mDateTime;

    private static final String TIME_ZONE_FORMAT = "dd-MM-yyyy kk:mm:ss";

    @Inject
    public ZtnrClient(Context context, Encrypt encrypt, DateTime dateTime) {
        this.mContext = context;
        this.mEncrypt = encrypt;
        this.mDateTime = dateTime;
    }

    @Override
    public void resolve(Asset asset, Callback callback) {

    }

    /**
     * execute() inside getMadridTime is synchronous, so this blocks the calling thread on a
     * network request for up to the client timeouts.
     */
    public String getURL(Asset asset) {
        final String dateTime = getMadridTime();
        return getURL(asset, dateTime);
    }

    /**
     * Returns null if parsing, token generation or URL building fails. A time string that fails to
     * parse gives null; it does not fall back to the device clock.
     */
    private String getURL(Asset asset, String dateTime) {

        try {
            // "kk" is the hour from 1 to 24. The server time is Madrid's local time, so it is parsed in that zone.
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    TIME_ZONE_FORMAT, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));

            // Falls back to the device clock when the server time is unavailable
            final Date todayDate = dateTime != null && !dateTime.isEmpty()
                    ? sdf.parse(dateTime)
                    : new Date();

            final String token = generateToken(asset, todayDate);
            if (token != null) {
                return createUrl(asset, token);
            }

        } catch (final Exception e) {
        }
        return null;
    }

    /**
     * The text to encrypt is "<id>_<language>_<epoch millis>", for example "42_ES_1000". Any
     * exception, such as a null consumer or language, gives null.
     */
    private String generateToken(Asset asset, final Date date) {
        try {
            StringBuilder plainText = new StringBuilder();
            plainText.append(asset.getId());
            plainText.append("_");
            plainText.append(asset.getLanguage().toString());
            plainText.append("_");
            plainText.append(date.getTime());

            return mEncrypt.encrypt(plainText.toString(), mContext.getString(asset.getConsumer().getKeyResource()));
        } catch (final Exception e) {
            return null;
        }
    }

    private String createUrl(Asset asset, final String token) {
        try {
            Log.i(TAG, "Loading " + asset.getContentType() + " " + asset.getConsumer().name() + " quality");

            // Argument order must match the content type's format string: the endpoint first, then
            // the consumer name.
            String resolvedUrl = mContext.getString(asset.getContentType().getConsumerResource(),
                    mContext.getString(R.string.defaultEndpoint),
                    mContext.getString(asset.getConsumer().getNameResource()));

            if (asset.getEndpoint() != null) {
                resolvedUrl = mContext.getString(asset.getContentType().getConsumerResource(),
                        asset.getEndpoint(),
                        mContext.getString(asset.getConsumer().getNameResource()));
            }

            // The token is appended with no separator, so the format string must already end where
            // the token belongs. new URL rejects a malformed result.
            return new URL(resolvedUrl.concat(token)).toString();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Retrofit gives a null body for non-2xx responses, so the caller then uses the device clock.
     */
    private String getMadridTime() {
        try {
            final Retrofit retrofit = getRetrofit();

            final String timestampEndpoint = mContext.getString(R.string.fullDateTime, mContext.getString(R.string.defaultEndpoint));

            final ClientsCalls calls = retrofit.create(ClientsCalls.class);
            final Response<String> response = calls.getDateTime(timestampEndpoint).execute();

            return response.body();
        } catch (final Exception e) {
            return null;
        }
    }

    private Retrofit getRetrofit() {
        // An absolute @Url overrides this base URL.
        return new Retrofit.Builder()
                .client(HttpClientCalls.getRetrofitHttpClient())
                .baseUrl("http://www.custom-url.com")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

}

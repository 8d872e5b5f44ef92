package com.sytenex.ztnr.model;

/**
 * A stream to build a token URL for: its id, kind, consumer and, optionally, the endpoint that
 * replaces the library's default one.
 */
public class Asset {

    /**
     * Language written into every token, the app's Spanish locale code (Constants.ES_LOCALE).
     */
    public static final String DEFAULT_LANGUAGE = "ES";

    private final String mId;
    private final ContentType mContentType;
    private final Consumer mConsumer;
    private final String mEndpoint;
    private final String mLanguage;

    public Asset(String id, ContentType contentType, Consumer consumer, String endpoint) {
        this.mId = id;
        this.mContentType = contentType;
        this.mConsumer = consumer;
        this.mEndpoint = endpoint;
        this.mLanguage = DEFAULT_LANGUAGE;
    }

    public String getId() {
        return mId;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public Consumer getConsumer() {
        return mConsumer;
    }

    /**
     * May be null; the library's default endpoint is used then.
     */
    public String getEndpoint() {
        return mEndpoint;
    }

    public String getLanguage() {
        return mLanguage;
    }
}

package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a generic Http body that be written to an {@link java.io.OutputStream} and read from an
 * {@link java.io.InputStream}.
 */
public abstract class HttpBody {

    /**
     * Base for request bodies; type and length are fixed when the body is created.
     */
    @NonNull
    private final String contentType;
    /**
     * Taken as given by the subclass and never checked against the bytes actually written.
     */
    private final long contentLength;

    public HttpBody(@NonNull String contentType, long contentLength) {
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public abstract void writeTo(@NonNull OutputStream outputStream) throws IOException;

    @NonNull
    public abstract InputStream getContent() throws IOException;

    public long getContentLength() {
        return contentLength;
    }

    @NonNull
    public String getContentType() {
        return contentType;
    }
}

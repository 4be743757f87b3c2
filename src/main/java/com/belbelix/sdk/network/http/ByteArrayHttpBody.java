/*
 * Serves a request body from memory. The bytes are fixed at construction, their count becomes the
 * content length, and writeTo sends them in one write.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A {@link HttpBody} based on a in-memory byte array.
 */
public class ByteArrayHttpBody extends HttpBody {

    @NonNull
    private final byte[] data;
    @NonNull
    private final InputStream contentStream;

    public ByteArrayHttpBody(@NonNull String data, @NonNull String contentType)
            throws UnsupportedEncodingException {
        // The length counts encoded bytes, not characters: "é" becomes two UTF-8 bytes, giving a
        // length of 2.
        this(data.getBytes("UTF-8"), contentType);
    }

    public ByteArrayHttpBody(@NonNull byte[] data, @NonNull String contentType) {
        super(contentType, data.length);
        this.data = data.clone();
        this.contentStream = new ByteArrayInputStream(data);
    }

    @Override
    public void writeTo(@NonNull OutputStream outputStream) throws IOException {
        outputStream.write(data);
    }

    @Override
    @NonNull
    public InputStream getContent() {
        // Returns the same stream on every call, so its read position is shared by all callers.
        // writeTo does not use this stream.
        return contentStream;
    }
}

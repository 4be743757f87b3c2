/*
 * Streams a request body from a file, opening a new input stream for each read or write.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import com.belbelix.sdk.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link HttpBody} based on a file.
 */
public class FileHttpBody extends HttpBody {

    @NonNull
    private final File file;

    public FileHttpBody(@NonNull File file, @NonNull String contentType) {
        // The length is read once, here. File.length gives 0 for a missing file, and later changes
        // to the file are not reflected.
        super(contentType, file.length());
        this.file = file;
    }

    @NonNull
    @Override
    public InputStream getContent() throws IOException {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream(file);
    }

    @Override
    public void writeTo(@NonNull OutputStream outputStream) throws IOException {
        final FileInputStream fileInputStream = new FileInputStream(file);
        try {
            IOUtils.copy(fileInputStream, outputStream);
        } finally {
            // The stream is closed even when the copy fails, so a failed write leaves no open file
            // handle.
            IOUtils.closeQuietly(fileInputStream);
        }
    }
}

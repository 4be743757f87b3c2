/*
 * Loads a Bitmap from a URL string on a worker thread, choosing a loader by URI scheme. http and
 * https go through a new HttpClient whose content factory decodes only 2xx bodies. content and
 * file URIs are opened through the ContentResolver. Any other scheme, or a failed decode, leaves
 * the result null, and load then throws an IOException.
 */
package com.belbelix.sdk.network;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;
import com.belbelix.sdk.utils.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@Keep
public class ImageLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final String url;

    @Nullable
    private volatile Bitmap result;
    /**
     * Only recorded for the loader; load does not check it.
     */
    private volatile boolean isCanceled;

    public ImageLoadable(@NonNull Context context, @NonNull String url) {
        this.context = context;
        this.url = url;
    }

    @Nullable
    public Bitmap getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        // A scheme that neither loader accepts, such as ftp, or a string with no scheme, matches
        // no branch, so result stays null and the IOException below is thrown.
        final Uri imageUri = Uri.parse(url);
        if (HttpBitmapLoader.isHttpUri(imageUri)) {
            result = HttpBitmapLoader.loadHttpBitmap(imageUri);
        } else if (LocalBitmapLoader.isLocalUri(imageUri)) {
            result = LocalBitmapLoader.loadLocalBitmap(context, imageUri);
        }
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    // =========================================
    //  BitmapContentFactory
    // =========================================

    @VisibleForTesting
    static class BitmapContentFactory implements ResponseContentFactory<Bitmap> {

        @NonNull
        @Override
        public ResponseContent<Bitmap> create(int responseCode, @NonNull InputStream content) {
            // A new BitmapContent is created for each response; it decodes in its constructor.
            return new BitmapContent(responseCode, content);
        }

        private static final class BitmapContent implements ResponseContent<Bitmap> {

            @Nullable
            private final Bitmap bitmap;

            private BitmapContent(int responseCode, @NonNull InputStream content) {
                // Only codes 200 to 299 are decoded. For example, a 404 gives a null bitmap
                // without reading the stream, which load turns into an IOException.
                if (responseCode >= 200 && responseCode < 300) {
                    this.bitmap = BitmapDecoder.decode(content);
                } else {
                    this.bitmap = null;
                }
            }

            @Nullable
            @Override
            public Bitmap getContent() {
                return getBitmap();
            }

            @Nullable
            public Bitmap getBitmap() {
                return bitmap;
            }

        }

    }

    // =========================================
    //  LocalBitmapLoader
    // =========================================

    @VisibleForTesting
    static final class LocalBitmapLoader {

        @VisibleForTesting
        static boolean isLocalUri(@NonNull Uri uri) {
            // Accepts content and file schemes; a null scheme fails both comparisons.
            return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    || ContentResolver.SCHEME_FILE.equals(uri.getScheme());
        }

        @VisibleForTesting
        @Nullable
        static Bitmap loadLocalBitmap(@NonNull Context context, @NonNull Uri uri) throws FileNotFoundException {
            InputStream inputStream = null;
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                // A null stream from the resolver is treated as no bitmap, and the finally block
                // closes the stream whether decoding returns or throws.
                inputStream = contentResolver.openInputStream(uri);

                if (inputStream == null) {
                    return null;
                }

                return BitmapDecoder.decode(inputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }

    }

    // =========================================
    //  HttpBitmapLoader
    // =========================================

    @VisibleForTesting
    static final class HttpBitmapLoader {

        @VisibleForTesting
        static boolean isHttpUri(@NonNull Uri uri) {
            final String scheme = uri.getScheme();
            return "http".equals(scheme) || "https".equals(scheme);
        }

        @Nullable
        static Bitmap loadHttpBitmap(@NonNull Uri imageUri) throws IOException {
            // A new client is created for each image instead of reusing the SDK's shared one.
            final HttpClient httpClient = new HttpClient(false);

            final HttpRequest request = new HttpRequest.Builder()
                    .setUrl(imageUri.toString())
                    .build();

            final HttpResponse<Bitmap> response = httpClient.execute(request,
                    new BitmapContentFactory());

            // Null when the status was not 2xx or the body could not be decoded.
            return response.getContent();
        }

    }

}

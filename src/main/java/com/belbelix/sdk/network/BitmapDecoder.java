/*
 * Decodes a byte stream into a bitmap no wider than the device's shorter screen side and estimated
 * under 2 MB, returning null instead of throwing. decode serialises callers on a shared lock and
 * hides read and memory failures. decodeScaled reads the whole stream, measures the image in a
 * bounds-only pass, shrinks the target size, then decodes again with an integer sample size.
 */
package com.belbelix.sdk.network;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.belbelix.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a bitmap, ensuring it's not too large.
 */
final class BitmapDecoder {

    /**
     * Shared by every caller, so only one decode holds its buffer and bitmap memory at a time.
     */
    private static final Object lock = new Object();

    @Nullable
    static Bitmap decode(final @NonNull InputStream inputStream) {
        synchronized (lock) {
            Bitmap decoded = null;
            try {
                decoded = decodeScaled(inputStream);
            } catch (IOException ignored) { // in case of network error
            } catch (OutOfMemoryError e) { //in case of bitmap too large
            }
            return decoded;
        }
    }

    @Nullable
    private static Bitmap decodeScaled(final @NonNull InputStream inputStream)
            throws IOException {

        // The whole stream is buffered because the same bytes are decoded twice: once for bounds
        // and once for pixels.
        final byte[] buffer = IOUtils.toByteArray(inputStream);

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int outMin = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        final float outRatio = options.outHeight / (float) options.outWidth;
        final int originalWidth = options.outWidth;

        // Example on a 1080-wide screen: a 4000x3000 image first becomes 1080x810, which is about
        // 3.5 MB at 4 bytes per pixel. The 10% steps, truncated to ints, then give 972x729,
        // 874x656 and 786x590, which is about 1.85 MB and ends the loop.
        if (options.outWidth > outMin) {
            options.outWidth = outMin;
            options.outHeight = (int) (outMin * outRatio);
        }

        // limit bitmap size to 2MB
        while (estimateBytes(options) > 2 * 1024 * 1024) {
            options.outWidth *= 0.9f;
            options.outHeight *= 0.9f;
        }

        options.inJustDecodeBounds = false;
        // For the example, sampleSize(4000, 786) gives 5. A target at least as wide as the
        // original, or a zero target, gives 1.
        options.inSampleSize = sampleSize(originalWidth, options.outWidth);

        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
    }

    private static long estimateBytes(final @NonNull BitmapFactory.Options options) {
        return 4L * options.outWidth * options.outHeight;
    }

    private static int sampleSize(final int originalWidth, final int targetWidth) {
        return targetWidth == 0 || originalWidth <= targetWidth ? 1 : originalWidth / targetWidth;
    }
}

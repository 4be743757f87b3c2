package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

/**
 * A helper utility class that provides information about {@code Build.VERSION.SDK_INT <} Api 18
 */
public final class AvailableSpaceCompat {

    private interface AvailableSpaceStrategy {
        long getAvailableBytes(@NonNull Context context, @NonNull String path);
    }

    private static final class LegacyAvailableSpace implements AvailableSpaceStrategy {
        @Override
        public long getAvailableBytes(@NonNull Context context, @NonNull String path) {
            // The int block count is widened to long before multiplying. For example, 2,000,000
            // blocks of 4096 bytes make 8,192,000,000 bytes, which is beyond the int range.
            StatFs statFs = new StatFs(path);

            //noinspection deprecation
            int availableBlocks = statFs.getAvailableBlocks();
            //noinspection deprecation
            return (long) availableBlocks * statFs.getBlockSize();
        }
    }

    /**
     * API 18 adds getAvailableBytes, which returns the product directly as a long.
     */
    @RequiresApi(18)
    private static final class Api18AvailableSpace implements AvailableSpaceStrategy {
        @Override
        public long getAvailableBytes(@NonNull Context context, @NonNull String path) {
            StatFs statFs = new StatFs(path);
            return statFs.getAvailableBytes();
        }
    }

    @NonNull
    private static AvailableSpaceStrategy strategy;

    static {
        // Chosen once at class load, so later calls go straight to the strategy without checking
        // the API level.
        if (Build.VERSION.SDK_INT >= 18) {
            strategy = new Api18AvailableSpace();
        } else {
            strategy = new LegacyAvailableSpace();
        }
    }

    private AvailableSpaceCompat() {
        // Hide default constructor
    }

    /**
     * Calculates the available space of a path in the device storage
     *
     * @param context the application context
     * @param path    the path to measure
     * @return the available space in bytes
     */
    public static long getBytes(@NonNull Context context, @NonNull String path) {
        return strategy.getAvailableBytes(context, path);
    }
}

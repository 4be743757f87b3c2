/*
 * Holds device facts that stay fixed for the life of the process (display size, locale, user agent
 * and device id) alongside build-constant strings read from android.os.Build. getInstance builds
 * one shared instance on first use, pulling each value from DeviceUtils or DeviceId and passing
 * them through StaticDeviceDataBuilder. The builder's build rejects a missing display size, locale
 * or device id, while the user agent may stay null.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StaticDeviceData {

    public static final String OS_VERSION = Build.VERSION.RELEASE;
    public static final String VENDOR = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final String PLATFORM = "ANDROID";

    @NonNull
    private final Point displaySize;
    @Nullable
    private final String userAgent;
    @NonNull
    private final DeviceLocale deviceLocale;
    @NonNull
    private final DeviceId deviceId;

    private StaticDeviceData(
            @NonNull final Point displaySize,
            @NonNull final DeviceLocale deviceLocale,
            @Nullable final String userAgent,
            @NonNull final DeviceId deviceId) {

        this.displaySize = displaySize;
        this.deviceLocale = deviceLocale;
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    /**
     * Volatile so that a thread reading it outside the lock sees a fully built object rather than
     * a partly assigned one.
     */
    @Nullable
    private static volatile StaticDeviceData instance;

    @NonNull
    public static StaticDeviceData getInstance(@NonNull final Context context) {
        // Double-checked locking on the DeviceUtils class monitor: the outer check skips locking
        // once the instance exists, and the inner check stops a second waiting thread from
        // building it again.
        if (instance == null) {
            synchronized (DeviceUtils.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored because the cached instance is returned.
                    instance = new StaticDeviceDataBuilder()
                            .setDisplaySize(DeviceUtils.getDisplaySize(context))
                            .setDeviceLocale(DeviceUtils.getDeviceLocale(context))
                            .setUserAgent(DeviceUtils.fetchUserAgent(context))
                            .setDeviceId(DeviceId.from(context))
                            .build();
                }
            }
        }

        return instance;
    }

    @NonNull
    public DeviceId getDeviceId() {
        return deviceId;
    }

    @NonNull
    public DeviceLocale getDeviceLocale() {
        return deviceLocale;
    }

    @NonNull
    public Point getDisplaySize() {
        return displaySize;
    }

    @Nullable
    public String getUserAgent() {
        return userAgent;
    }

    public static class StaticDeviceDataBuilder {

        @Nullable
        private Point displaySize;
        @Nullable
        private String userAgent;
        @Nullable
        private DeviceLocale deviceLocale;
        @Nullable
        private DeviceId deviceId;

        @NonNull
        StaticDeviceDataBuilder setDisplaySize(@NonNull final Point displaySize) {
            this.displaySize = displaySize;
            return this;
        }

        @NonNull
        public StaticDeviceDataBuilder setDeviceId(@NonNull final DeviceId deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @NonNull
        StaticDeviceDataBuilder setDeviceLocale(
                @NonNull final DeviceLocale deviceLocale) {
            this.deviceLocale = deviceLocale;
            return this;
        }

        @NonNull
        StaticDeviceDataBuilder setUserAgent(@Nullable final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Checks run in the order display size, locale, device id, so the first missing one names
         * the exception; a null user agent passes through.
         */
        @NonNull
        public StaticDeviceData build() {
            if (displaySize == null) {
                throw new IllegalStateException("displaySize cannot be null");
            }
            if (deviceLocale == null) {
                throw new IllegalStateException("deviceLocale cannot be null");
            }
            if (deviceId == null) {
                throw new IllegalStateException("deviceId cannot be null");
            }
            return new StaticDeviceData(displaySize, deviceLocale, userAgent, deviceId);
        }
    }
}

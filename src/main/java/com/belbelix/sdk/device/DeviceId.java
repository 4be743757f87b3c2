package com.belbelix.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Designates a device identities
 */
public class DeviceId {

    /**
     * the device uniq ID
     */

    @NonNull
    public final String id;

    /**
     * The type of a device identification
     */

    @NonNull
    public final String type;

    @NonNull
    private static String hashDeviceId = "";

    private static final String INTERNAL_DEVICE_ID = "com.belbelix.sdk.android";

    DeviceId(@NonNull String id, @NonNull String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * @param context the application context
     * @return the google play advertising id, or null if not available
     */
    @Nullable
    static String fetchAdvertisingId(@NonNull final Context context) {
        return new AdvertisingIdInfoRetriever(context).getAdvertisingId();
    }

    /**
     * Converts a given string to its md5 hex string
     *
     * @param s source strings
     * @return md5 converted string
     */
    @NonNull
    private static String md5(@NonNull final String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(Charset.forName("UTF-8")));

            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" instead
                // of "ffffffff". A byte of 0x0A gives "a", which the loop pads to "0a", keeping
                // two characters per byte and 32 in all.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2) {
                    h.insert(0, '0');
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Logger.error(e.getMessage());
        }
        // Reached only when MD5 is unavailable, so callers get an empty string rather than null.
        return "";
    }

    /**
     * Reads or generates (and then store in shared preferences) our SDK's internal id
     *
     * @param context the application context
     * @return the internal id of the SDK
     */
    @NonNull
    static String getOrCreateInternalId(@NonNull Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String id = preferences.getString(INTERNAL_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the id, so later reads in this process see it.
            preferences.edit().putString(INTERNAL_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Gets a {@link DeviceId} of a device and it tries to get a unique id in the following order:
     * <ol>
     * <li>It checks if advertisingId is available</li>
     * <li>If it isn't, it retrieves Android Id.</li>
     * <li>Else, it will use the SDK's internal id of the app</li>
     * </ol>
     *
     * @param context the application context
     * @return the {@link DeviceId} found
     */
    @NonNull
    @SuppressLint("HardwareIds")
    public static DeviceId from(Context context) {

        // Without a context nothing is persisted, so every such call returns a new random id.
        if (context == null) {
            return new DeviceId(UUID.randomUUID().toString(), "INTERNAL_ID");
        }

        // Fallback #1 - try google advertising id
        String id = fetchAdvertisingId(context);
        if (!TextUtils.isEmpty(id)) {
            return new DeviceId(id, "GAID");
        }

        // Fallback #2 - try androidId
        id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return new DeviceId(id, "ANDROID_ID");
        }

        // Fallback #3 - use SDK internal id
        id = getOrCreateInternalId(context);
        return new DeviceId(id, "INTERNAL_ID");
    }

    /**
     * Gets the upper-case MD5 hash of the device's Android id
     *
     * @param context the application context
     * @return {String} MD5 hashed String, or empty if no Android id is available
     */
    @NonNull
    @SuppressLint("HardwareIds")
    public static String getHashDeviceId(@NonNull Context context) {
        // An empty value means the hash has not been computed yet. If the Android id is missing,
        // nothing is cached and each call retries the lookup.
        if (TextUtils.isEmpty(hashDeviceId)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (!TextUtils.isEmpty(androidId)) {
                hashDeviceId = md5(androidId).toUpperCase(Locale.getDefault());
            }
        }
        return hashDeviceId;
    }
}

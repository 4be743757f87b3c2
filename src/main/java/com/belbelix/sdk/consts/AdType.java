package com.belbelix.sdk.consts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The {@link AdType}s that the SDK supports.
 */
public enum AdType {

    /**
     * Represents Banner Ad type. Supports only banner-AdSpaces
     */
    BANNER("STANDARD") {
        // Banner ads are the shortest lived of all types: a cached one expires after 30000 ms.
        @Override
        public long ttlMillis() {
            return 30000L; // 30 sec
        }

        @Override
        public int adPoolMinCapacity() {
            // Min and max capacity are equal here and for every other type, so each type's pool
            // holds exactly one ad.
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    },

    /**
     * Represents Interstitial Ad type. Supports only interstitial-AdSpaces
     */
    INTERSTITIAL("FULLSCREEN") {
        @Override
        public long ttlMillis() {
            return 60000L; // 60 sec
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    },

    /**
     * Represents Outstream Video Ad type. Supports only video-AdSpaces
     */
    VIDEO("VIDEO") {
        @Override
        public long ttlMillis() {
            return 600000L; // 10 min
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    },

    /**
     * Represents Native Ad type. Supports only Native-AdSpaces
     */
    NATIVE("NATIVE") {
        @Override
        public long ttlMillis() {
            return 1800000L; // 30 min
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    };

    /**
     * Parses a given string representation of {@link AdType}.
     *
     * @param str the string to parse from.
     * @return the respective {@link AdType}, or null of given string does not represent some
     * supported type.
     */
    @Nullable
    public static AdType parse(@Nullable String str) {
        // Matches the constant name ignoring case, not the label from toString. "banner" parses to
        // BANNER, while "STANDARD" yields null. A null input also yields null, since
        // equalsIgnoreCase(null) is false.
        for (AdType type : values()) {
            if (type.name().equalsIgnoreCase(str)) {
                return type;
            }
        }
        return null;
    }

    @NonNull
    final String label;

    /**
     * Default Constructor
     *
     * @param label String representation of Ad Type
     */
    AdType(@NonNull String label) {
        this.label = label;
    }

    /**
     * String representation of Ad Type, matches a keyword on server response.
     *
     * @return Text keyword of Ad Type.
     */
    @NonNull
    @Override
    public String toString() {
        // Returns the server keyword, which can differ from name(): BANNER gives "STANDARD" and
        // INTERSTITIAL gives "FULLSCREEN".
        return label;
    }

    /**
     * Maximum age of a cached ad of this type.
     *
     * @return the age in milliseconds
     */
    public abstract long ttlMillis();

    /**
     * Min amount of cached ads for current AdType.
     *
     * @return amount of ads
     */
    public abstract int adPoolMinCapacity();

    /**
     * Max amount of cached ads for current AdType.
     *
     * @return amount of ads
     */
    public abstract int adPoolMaxCapacity();
}

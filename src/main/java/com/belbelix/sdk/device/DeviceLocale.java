package com.belbelix.sdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Holds only codes that pass isValidCode; anything else is stored as null.
 */
public class DeviceLocale {
    /**
     * Contains current ISO 3166 country. e.g. "GR"
     */
    @Nullable
    public final String country;
    /**
     * Contains current language. e.g. "en"
     */
    @Nullable
    public final String language;

    /**
     * Locale Regex Pattern for Language and Country codes
     */
    @NonNull
    private static final Pattern LOCALE_PATTERN = Pattern.compile("[A-Za-z]{2}");

    /**
     * Default Constructor
     *
     * @param country  Current country
     * @param language Current language
     */
    DeviceLocale(@Nullable final String country, @Nullable final String language) {
        this.country = isValidCode(country) ? country : null;
        this.language = isValidCode(language) ? language : null;
    }

    /**
     * Validates a text sequence against pattern {@link #LOCALE_PATTERN}
     *
     * @param code The text sequence to validate
     * @return {@code true} if locale code is valid
     */
    static boolean isValidCode(@Nullable final CharSequence code) {
        // Requires exactly two ASCII letters over the whole input. "en" and "GR" pass, while
        // "fil", "419" or an empty string become null.
        return code != null && LOCALE_PATTERN.matcher(code).matches();
    }
}

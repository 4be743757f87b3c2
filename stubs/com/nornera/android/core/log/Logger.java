package com.nornera.android.core.log;

/**
 * Stand-in for the nornera SDK's logger (that vendor's ad and location service is not part of
 * this project): log tags.
 */
public class Logger {

    public static String makeTag(Class<?> type) {
        return "NorneRa." + type.getSimpleName();
    }
}

package com.nornera.android.core.util;

/**
 * Stand-in for the nornera SDK's factory registry (that vendor's service is not part of this
 * project): this app registers no factories, so the SDK's classes use their own constructors.
 */
public class FactoryManager {

    public static Object getFactory(Class<?> type) {
        return null;
    }
}

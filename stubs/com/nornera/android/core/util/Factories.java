package com.nornera.android.core.util;

/**
 * Stand-in for the nornera SDK's factory types (that vendor's service is not part of this
 * project).
 */
public class Factories {

    public interface EmptyConstructor {
        Object newInstance();
    }
}

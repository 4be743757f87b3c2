package com.belbelix.sdk.base.validators;

import android.support.annotation.NonNull;

import com.belbelix.sdk.base.Ad;

/**
 * Validator of ad sources.
 */
public interface AdSourceValidator<T extends Ad> {

    /**
     * Defines whether the ad source is valid for display
     *
     * @param ad source to validate. Must be instance of the same Ad sub-class this validator
     *           has been initialized to.
     * @return true if ad source is valid for display
     */
    <T1 extends T> boolean isValid(@NonNull T1 ad);
}

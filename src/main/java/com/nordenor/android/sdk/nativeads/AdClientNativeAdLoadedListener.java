/*
 * Callback receiving the list position where an ad was placed or removed.
 */
package com.nordenor.android.sdk.nativeads;

public interface AdClientNativeAdLoadedListener {

    void onAdLoaded(final int position);

    void onAdRemoved(final int position);
}

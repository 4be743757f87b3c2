package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for MoPub's custom native ad event (MoPub's SDK is an ad service, not served): the ad
 * network's adapter loads one ad and tells the listener.
 */
public abstract class CustomEventNative {

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(StaticNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }

    protected abstract void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras);
}

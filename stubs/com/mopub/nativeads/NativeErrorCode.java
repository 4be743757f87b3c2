package com.mopub.nativeads;

/**
 * Stand-in for MoPub's native ad error codes (MoPub's SDK is an ad service, not served).
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL,
    IMAGE_DOWNLOAD_FAILURE
}

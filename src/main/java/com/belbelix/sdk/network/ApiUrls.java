package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.base.EndpointMap;

/**
 * URLs to the endpoint APIs.
 */
public class ApiUrls {

    /**
     * A URL to use for the handshake.
     */
    @NonNull
    public static String buildHandshakeUrl(String adUnitId, String deviceId) {
        // Both ids are inserted as given, without URL encoding, so they must already be
        // query-safe.
        return EndpointMap.getHandshakeUrl()
                + "/v4/handshake?adPlaceId=" + adUnitId + "&deviceId=" + deviceId;
    }

    /**
     * A URL to use for mediation.
     */
    @Nullable
    public static String getMediationUrl(String adUnitId) {
        return buildUrl(adUnitId, "mediation");
    }

    /**
     * A URL to use for loading ads.
     */
    @Nullable
    public static String getAdUrl(String adUnitId) {
        return buildUrl(adUnitId, "getAd");
    }

    /**
     * A URL to use for impressions.
     */
    @Nullable
    public static String getImpressionUrl(String adUnitId) {
        return buildUrl(adUnitId, "impression");
    }

    /**
     * A URL to use for clicks.
     */
    @Nullable
    public static String getClickUrl(String adUnitId) {
        return buildUrl(adUnitId, "click");
    }

    /**
     * A URL to use for reportClientAd.
     */
    @Nullable
    public static String getReportClientAdUrl(String adUnitId) {
        return buildUrl(adUnitId, "reportClientAd");
    }

    /**
     * A URL to use for videoCompleted.
     */
    @Nullable
    public static String getVideoCompletedUrl(String adUnitId) {
        return buildUrl(adUnitId, "videoCompleted");
    }

    /**
     * Gets the url for the specific facet
     *
     * @param facet the endpoint facet
     * @return the full endpoint for the specific facet
     */
    @Nullable
    private static String buildUrl(@NonNull String adUnitId, @NonNull String facet) {
        // Returns null when no endpoint is known for the ad unit, so every getter here can return
        // null.
        final String baseEndpoint = EndpointMap.getInstance().getEndpoint(adUnitId);
        // The facet is appended with no separator; a base ending in "/" yields ".../impression".
        return TextUtils.isEmpty(baseEndpoint) ? null : baseEndpoint + facet;
    }
}

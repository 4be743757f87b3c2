/*
 * Reports a finished video for one ad unit through the inherited MediationRequest flow, adding no
 * parameters of its own. buildUrl selects the videoCompleted endpoint, and parseJson turns the
 * reply into a VideoCompletedResponse. execute and executeVideoCompleted both run the base execute
 * and differ only in their declared return type.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.BaseResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;
import com.belbelix.sdk.network.parsers.VideoCompletedResponse;

import java.io.IOException;
import java.util.Set;

/**
 * A {@link MediationRequest} that reports a completed video.
 * <p>
 * Package-level visible so it can only be constructed internally.
 */
/* package */ class VideoCompletedRequest extends MediationRequest {

    /* package */ VideoCompletedRequest(@NonNull String adUnitId,
                                        @NonNull Set<String> availableAdapters,
                                        @NonNull AdType adType,
                                        @NonNull String token,
                                        @NonNull String adNetworkId,
                                        @NonNull HttpClient httpClient) {
        // Gets the storage for this ad unit and ad type from AdUnitStorage.getInstance; the other
        // constructor takes a storage instance directly instead.
        this(adUnitId,
                availableAdapters,
                adType,
                token,
                adNetworkId,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient
        );
    }

    /* package */ VideoCompletedRequest(@NonNull String adUnitId,
                                        @NonNull Set availableAdapters,
                                        @NonNull AdType adType,
                                        @NonNull String token,
                                        @NonNull String adNetworkId,
                                        @NonNull AdUnitStorage adUnitStorage,
                                        @NonNull HttpClient httpClient) {
        super(adUnitId,
                availableAdapters,
                adType,
                token,
                adNetworkId,
                adUnitStorage,
                httpClient
        );
    }

    @Override
    @NonNull
    public BaseResponse execute(@NonNull Context context) throws IOException {
        // Routes through executeVideoCompleted, which calls super.execute rather than this
        // override, so the call does not loop.
        return executeVideoCompleted(context);
    }

    @NonNull
    public VideoCompletedResponse executeVideoCompleted(@NonNull Context context)
            throws IOException {
        // Casts the base result to VideoCompletedResponse, which is the type parseJson in this
        // class builds.
        return (VideoCompletedResponse) super.execute(context);
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        // Null when EndpointMap holds no non-empty endpoint for this ad unit; otherwise it is that
        // endpoint followed by videoCompleted.
        return ApiUrls.getVideoCompletedUrl(adUnitId);
    }

    @NonNull
    @Override
    protected VideoCompletedResponse parseJson(@NonNull String data) throws ResponseParsingException {
        // The builder's output is cast to the response type that executeVideoCompleted promises
        // its callers.
        return (VideoCompletedResponse) new VideoCompletedResponse.Builder(data).build();
    }
}

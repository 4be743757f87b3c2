/*
 * Sends an impression report for one ad unit through the inherited MediationRequest flow. buildUrl
 * picks the impression endpoint, buildJsonParams adds the measured latency to the base parameters,
 * and parseJson turns the reply into an ImpressionResponse. execute and executeImpression both run
 * the base execute and differ only in their declared return type.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.BaseResponse;
import com.belbelix.sdk.network.parsers.ImpressionResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class ImpressionRequest extends MediationRequest {

    /**
     * Optional timing data sent with the report; may be null.
     */
    @Nullable
    private final Latency latency;

    /* package */ ImpressionRequest(@NonNull String adUnitId,
                                    @NonNull Set<String> availableAdapters,
                                    @NonNull AdType adType,
                                    @NonNull String adNetworkId,
                                    @NonNull String token,
                                    @Nullable Latency latency,
                                    @NonNull HttpClient httpClient) {
        // Gets the storage for this ad unit and ad type from AdUnitStorage.getInstance, then hands
        // everything to the constructor that takes a storage instance directly.
        this(adUnitId,
                availableAdapters,
                adType,
                token,
                adNetworkId,
                latency,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient
        );
    }

    @VisibleForTesting
    /* package */ ImpressionRequest(@NonNull String adUnitId,
                                    @NonNull Set<String> availableAdapters,
                                    @NonNull AdType adType,
                                    @NonNull String adNetworkId,
                                    @NonNull String token,
                                    @Nullable Latency latency,
                                    @NonNull AdUnitStorage adUnitStorage,
                                    @NonNull HttpClient httpClient) {
        super(adUnitId, availableAdapters, adType, token, adNetworkId, adUnitStorage, httpClient);
        this.latency = latency;
    }

    @Override
    @NonNull
    public BaseResponse execute(@NonNull Context context) throws IOException {
        // Delegates to executeImpression, so callers holding a plain MediationRequest still reach
        // the typed path. executeImpression calls super.execute rather than this override, so the
        // call does not loop.
        return executeImpression(context);
    }

    @NonNull
    public ImpressionResponse executeImpression(@NonNull Context context)
            throws IOException {
        // Casts the base result to ImpressionResponse, which is the type parseJson in this class
        // builds.
        return (ImpressionResponse) super.execute(context);
    }

    @Override
    @Nullable
    protected String buildUrl(@NonNull Context context) {
        // Null when EndpointMap holds no non-empty endpoint for this ad unit. Otherwise it is that
        // endpoint with impression appended, so a base ending in /api/ gives /api/impression.
        return ApiUrls.getImpressionUrl(adUnitId);
    }

    @Override
    @NonNull
    protected JSONObject buildJsonParams(@NonNull Context context) throws JSONException {
        // org.json removes a key when put is given a null value. A missing latency therefore
        // leaves the parameters with no latency entry, rather than sending an explicit null.
        return super.buildJsonParams(context).put("latency", latency == null ? null : latency.asJson());
    }

    @NonNull
    @Override
    protected ImpressionResponse parseJson(@NonNull String response)
            throws ResponseParsingException {
        return (ImpressionResponse) new ImpressionResponse.Builder(response).build();
    }
}

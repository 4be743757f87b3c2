/*
 * Sends a client-side ad report for one ad unit to the report url and parses the reply into an
 * ExternalReportResponse. It adds the adapter status and an optional latency to the mediation
 * JSON. All report fields are fixed at construction; the shorter constructor looks up the ad
 * unit's AdUnitStorage itself. execute and executeParsed both end in the inherited execute.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ExternalReportResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class MediationReportRequest extends MediationRequest<ExternalReportResponse> {

    /**
     * Required; its enum name is sent as adapterStatus.
     */
    @NonNull
    private final AdapterStatus adapterStatus;
    /**
     * Optional; when null, the body carries no latency field.
     */
    @Nullable
    private final Latency latency;

    MediationReportRequest(@NonNull final String adUnitId,
                           @NonNull final Set<String> availableAdapters,
                           @NonNull final AdType adType,
                           @NonNull final String mediationToken,
                           @NonNull final String adNetworkId,
                           @NonNull final AdapterStatus adapterStatus,
                           @Nullable Latency latency,
                           @NonNull final HttpClient httpClient) {
        this(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                adapterStatus,
                latency,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient);
    }

    MediationReportRequest(@NonNull final String adUnitId,
                           @NonNull final Set<String> availableAdapters,
                           @NonNull final AdType adType,
                           @NonNull final String mediationToken,
                           @NonNull final String adNetworkId,
                           @NonNull final AdapterStatus adapterStatus,
                           @Nullable Latency latency,
                           @NonNull final AdUnitStorage adUnitStorage,
                           @NonNull final HttpClient httpClient) {
        super(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                adUnitStorage,
                httpClient);
        this.adapterStatus = adapterStatus;
        this.latency = latency;
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull final Context context) {
        return ApiUrls.getReportClientAdUrl(adUnitId);
    }

    @NonNull
    @Override
    protected JSONObject buildJsonParams(@NonNull final Context context)
            throws JSONException {

        // org.json's put removes the key when the value is null, so a missing latency leaves
        // latency out of the body rather than sending a JSON null.
        return super.buildJsonParams(context)
                .put("adapterStatus", adapterStatus.name())
                .put("latency", latency == null ? null : latency.asJson());
    }

    /**
     * Builder failures surface as ResponseParsingException, which parseResponse passes on
     * unchanged.
     */
    @NonNull
    protected ExternalReportResponse parseJson(@NonNull final String responseContent)
            throws ResponseParsingException {
        return new ExternalReportResponse.ExternalReportResponseBuilder(responseContent).build();
    }

    @NonNull
    @Override
    protected ExternalReportResponse parseResponse(@NonNull final String content)
            throws ResponseParsingException {
        return parseJson(content);
    }

    /**
     * Calls the inherited execute directly. The execute override below calls this method, so the
     * chain ends in the superclass instead of looping.
     */
    @NonNull
    public ExternalReportResponse executeParsed(@NonNull final Context context)
            throws IOException {
        return super.execute(context);
    }

    @NonNull
    @Override
    public ExternalReportResponse execute(@NonNull final Context context)
            throws IOException {
        return executeParsed(context);
    }
}

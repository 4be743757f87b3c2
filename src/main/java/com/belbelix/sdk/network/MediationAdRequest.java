/*
 * Sends a mediation request for one ad unit to the mediation url and parses the reply into a
 * MediationResponse. The JSON body is built entirely by MediationRequest. This class supplies only
 * the url, the parser, and an execute method that runs the inherited execute to get the parsed
 * result.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

class MediationAdRequest extends MediationRequest<MediationResponse> {

    MediationAdRequest(@NonNull final String adUnitId,
                       @NonNull final Set<String> availableAdapters,
                       @NonNull final AdType adType,
                       @NonNull final String mediationToken,
                       @NonNull final String adNetworkId,
                       @NonNull final HttpClient httpClient) {
        // Looks up the AdUnitStorage for this ad unit and type, so callers need not pass one.
        this(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient);
    }

    MediationAdRequest(@NonNull final String adUnitId,
                       @NonNull final Set availableAdapters,
                       @NonNull final AdType adType,
                       @NonNull final String mediationToken,
                       @NonNull final String adNetworkId,
                       @NonNull final AdUnitStorage adUnitStorage,
                       @NonNull final HttpClient httpClient) {
        super(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                adUnitStorage,
                httpClient);
    }

    /**
     * Builder failures reach the caller as ResponseParsingException.
     */
    @NonNull
    protected MediationResponse parseJson(@NonNull final String responseContent)
            throws ResponseParsingException {
        return new MediationResponse.MediationResponseBuilder(responseContent).build();
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull final Context context) {
        return ApiUrls.getMediationUrl(adUnitId);
    }

    @NonNull
    @Override
    protected MediationResponse parseResponse(@NonNull final String content)
            throws ResponseParsingException {
        return parseJson(content);
    }

    /**
     * Calls the inherited execute directly, so the execute override below can call this method
     * without recursing.
     */
    @NonNull
    public MediationResponse executeParsed(@NonNull final Context context)
            throws IOException {
        return super.execute(context);
    }

    @NonNull
    @Override
    public MediationResponse execute(@NonNull final Context context)
            throws IOException {
        // Routes through executeParsed so both entry points share one path. If executeParsed ever
        // called this.execute, the two would call each other without end.
        return executeParsed(context);
    }
}

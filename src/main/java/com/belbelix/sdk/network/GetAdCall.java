/*
 * Requests an ad for one ad unit. It builds on the handshake request body, adding the banner
 * description, opaque request data and the mediation token, plus a TEST_MODE parameter when the
 * SDK runs in test mode. The request goes to the ad URL of the unit, and the reply is parsed into
 * a GetAdResponse that also carries the mediation token this call sent.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ApiResponse;
import com.belbelix.sdk.network.parsers.GetAdResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdCall extends HandshakeRequest {

    @NonNull
    private final BannerSize bannerSize;
    @NonNull
    private final String mediationToken;
    @NonNull
    private final String requestData;

    public GetAdCall(
            @NonNull String adUnitId,
            @NonNull Set<String> availableAdapters,
            @NonNull AdType adType,
            @NonNull BannerSize bannerSize,
            @NonNull String mediationToken,
            @NonNull String requestData,
            @NonNull AdUnitStorage adUnitStorage,
            @NonNull HttpClient httpClient) {
        super(adUnitId, availableAdapters, adType, adUnitStorage, httpClient);

        this.bannerSize = bannerSize;
        this.mediationToken = mediationToken;
        this.requestData = requestData;
    }

    @NonNull
    @Override
    protected ApiResponse parseResponse(@NonNull String jsonResponse) throws ResponseParsingException {
        return parseAdResponse(jsonResponse);
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        return ApiUrls.getAdUrl(adUnitId);
    }

    @NonNull
    @Override
    protected JSONObject buildRequestBody(@NonNull Context context) throws JSONException {
        // Extends the base body. The "adPlace" entry describes the banner size and type, and
        // JSONObject.put replaces any value the base body already had under the same key.
        final JSONObject request = super.buildRequestBody(context)
                .put("adPlace", RequestJsonBuilder.bannerAdJson(context, adUnitId, bannerSize, adType))
                .put("requestData", requestData)
                .put("mediationToken", mediationToken);

        // Only in SDK test mode is a one-element "parameters" array with TEST_MODE added;
        // otherwise the key is absent.
        if (Belbelix.isTestMode()) {
            request.put("parameters", new JSONArray(Collections.singletonList("TEST_MODE")));
        }

        return request;
    }

    @NonNull
    protected GetAdResponse parseAdResponse(@NonNull String jsonResponse) throws ResponseParsingException {
        return new GetAdResponse.Builder(jsonResponse)
                .setMediationToken(mediationToken)
                .build();
    }

}

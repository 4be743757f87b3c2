/*
 * Shared base for mediation calls. It keeps the ad network id and mediation token and adds
 * adPlace, adNetworkId and mediationToken on top of the handshake parameters. Subclasses add their
 * own fields by calling this buildJsonParams first and then putting more keys on the result.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ApiResponse;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MediationRequest<Response extends ApiResponse>
        extends HandshakeRequest<Response> {

    @NonNull
    private final String adNetworkId;
    @NonNull
    private final String mediationToken;

    MediationRequest(@NonNull final String adUnitId,
                     @NonNull final Set<String> availableAdapters,
                     @NonNull final AdType adType,
                     @NonNull final String mediationToken,
                     @NonNull final String adNetworkId,
                     @NonNull final AdUnitStorage adUnitStorage,
                     @NonNull final HttpClient httpClient) {

        super(adUnitId, availableAdapters, adType, adUnitStorage, httpClient);

        this.adNetworkId = adNetworkId;
        this.mediationToken = mediationToken;
    }

    @CallSuper
    @NonNull
    @Override
    protected JSONObject buildJsonParams(@NonNull final Context context)
            throws JSONException {

        // adPlace holds the ad unit id and ad type, built by RequestJsonBuilder.adUnitJson.
        return super.buildJsonParams(context)
                .put("adPlace", RequestJsonBuilder.adUnitJson(adUnitId, adType))
                .put("adNetworkId", adNetworkId)
                .put("mediationToken", mediationToken);
    }
}

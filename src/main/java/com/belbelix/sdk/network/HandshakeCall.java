/*
 * Performs the handshake for one ad unit. It builds a URL from the ad unit id and the device id,
 * sends the adPlace description, and refuses with a ServerException while storage marks the unit
 * as do-not-disturb. It then parses the reply into a HandshakeResponse and applies it: the
 * endpoint is registered for the ad unit, logger settings are updated, and the stored handshake is
 * replaced when one is present. DynamicLayoutTemplateLoadable runs it when storage holds no valid
 * handshake.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.EndpointMap;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.StaticDeviceData;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ApiResponse;
import com.belbelix.sdk.network.parsers.HandshakeResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeCall extends AdRequest {

    public HandshakeCall(
            @NonNull String adUnitId,
            @NonNull Set availableAdapters,
            @NonNull AdType adType,
            @NonNull AdUnitStorage adUnitStorage,
            @NonNull HttpClient httpClient) {
        super(adUnitId, availableAdapters, adType, adUnitStorage, httpClient);
    }

    @NonNull
    @Override
    protected ApiResponse parseResponse(@NonNull String jsonResponse) throws ResponseParsingException {
        return parseHandshake(jsonResponse);
    }

    @Override
    protected void handleResponse(@NonNull Context context, @NonNull ApiResponse response) {
        // The cast holds because parseResponse always returns a HandshakeResponse.
        applyResponse(context, (HandshakeResponse) response);
    }

    @Nullable
    @Override
    protected String buildUrl(@NonNull Context context) {
        final String deviceId = StaticDeviceData.getInstance(context).getDeviceId().id;
        return ApiUrls.buildHandshakeUrl(adUnitId, deviceId);
    }

    @Override
    protected void checkDoNotDisturb(@NonNull Context context) throws IOException {
        // Fails with an exception instead of sending while the stored state says do-not-disturb.
        if (adUnitStorage.isDoNotDisturb()) {
            throw new ServerException("DoNotDisturb for <" + adUnitId + ">");
        }
    }

    @NonNull
    @Override
    protected JSONObject buildRequestBody(@NonNull Context context) throws JSONException {
        return super.buildRequestBody(context)
                .put("adPlace", RequestJsonBuilder.adUnitJson(adUnitId, adType));
    }

    @NonNull
    protected HandshakeResponse parseHandshake(@NonNull String jsonResponse) throws ResponseParsingException {
        return new HandshakeResponse.Builder(jsonResponse)
                .build();
    }

    /**
     * The endpoint and logger settings are applied on every response, but the stored handshake is
     * replaced only when the response has one; otherwise the previous handshake stays.
     */
    protected void applyResponse(@NonNull Context context, @NonNull HandshakeResponse handshakeResponse) {
        EndpointMap.getInstance().putEndpoint(adUnitId, handshakeResponse.getEndpoint());

        // The settings are given the application context rather than the caller's context.
        Logger.setSettings(context.getApplicationContext(), handshakeResponse.getSettings());

        if (handshakeResponse.handshake != null) {
            adUnitStorage.set(handshakeResponse.handshake);
        }
    }

}

/*
 * Base for ad requests that carry the stored handshake key. It adds a handshake object holding
 * that key to the JSON parameters built by AdRequest. Subclasses that override buildJsonParams
 * must call this version, or the handshake entry is lost.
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

abstract class HandshakeRequest<T extends ApiResponse> extends AdRequest<T> {

    HandshakeRequest(@NonNull final String adUnitId,
                     @NonNull final Set<String> availableAdapters,
                     @NonNull final AdType adType,
                     @NonNull final AdUnitStorage adUnitStorage,
                     @NonNull final HttpClient httpClient) {
        super(adUnitId, availableAdapters, adType, adUnitStorage, httpClient);
    }

    @CallSuper
    @NonNull
    @Override
    protected JSONObject buildJsonParams(@NonNull final Context context)
            throws JSONException {
        // keyJson puts the key under "key"; a null key leaves the handshake object empty.
        return super.buildJsonParams(context)
                .put("handshake", RequestJsonBuilder.keyJson(adUnitStorage.getHandshakeKey()));
    }


}

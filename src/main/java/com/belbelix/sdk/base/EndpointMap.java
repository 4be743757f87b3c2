/*
 * A process-wide singleton that keeps a per-ad-unit endpoint map and one static handshake URL.
 * Stored endpoints always end with a slash, while a trailing slash is stripped from the handshake
 * URL. The map is a ConcurrentHashMap, so it can be read and written from several threads.
 */
package com.belbelix.sdk.base;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keep a url endpoint map from pubID to urls
 */
public class EndpointMap {

    @NonNull
    public static final String ENDPOINT = "https://api.mediation.example";

    @NonNull
    @Keep
    private static String handshakeURL = ENDPOINT;

    @SuppressWarnings("NullableProblems")
    @NonNull
    private static final EndpointMap INSTANCE = new EndpointMap();

    @NonNull
    private final Map<String, String> endpointMap;

    private EndpointMap() {
        endpointMap = new ConcurrentHashMap<>();
    }

    @NonNull
    public static EndpointMap getInstance() {
        return INSTANCE;
    }

    @NonNull
    public static String getHandshakeUrl() {
        return handshakeURL;
    }

    @SuppressWarnings("unused")
    public static void setHandshakeUrl(@NonNull String url) throws NoSuchFieldException, IllegalAccessException {
        Field field = EndpointMap.class.getDeclaredField("handshakeURL");
        field.setAccessible(true);
        field.set(null, url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
    }

    public void putEndpoint(@Nullable String unitID, @Nullable String endpoints) {
        // Null keys or values are skipped with a log line; ConcurrentHashMap would reject them
        // with an exception.
        if (unitID == null || endpoints == null) {
            Logger.debug("Not correct values for endpoint");
            return;
        }
        endpointMap.put(unitID, endpoints.endsWith("/")
                ? endpoints : endpoints + "/");
    }

    @SuppressWarnings("unused")
    @Nullable
    public String getEndpoint(String unitID) {
        // Unknown ids give null. A null unitID makes ConcurrentHashMap.containsKey throw a
        // NullPointerException.
        return endpointMap.containsKey(unitID) ?
                endpointMap.get(unitID) : null;
    }
}

/*
 * A GET_CLIENT_AD mediation command that carries an ad network id, an optional token and that
 * network's settings. It builds its adapter by passing itself to the factory.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;

import java.util.Collections;
import java.util.Map;

public class GetClientAdCommand extends MediationCommand {

    @NonNull
    private final Map<String, String> adNetworkSettings;

    public GetClientAdCommand(@Nullable String token,
                              @NonNull String adNetworkId,
                              @NonNull Map<String, String> adNetworkSettings) {
        super(CommandType.GET_CLIENT_AD, token, adNetworkId, adNetworkSettings);
        // Keeps a read-only view for getAdNetworkSettings, while the superclass receives the map
        // as given.
        this.adNetworkSettings = Collections.unmodifiableMap(adNetworkSettings);
    }

    @NonNull
    public Map<String, String> getAdNetworkSettings() {
        return this.adNetworkSettings;
    }

    @NonNull
    @Override
    public <T extends MediationAdapter> T buildMediationAdapter(@NonNull
                                                                MediationAdapterFactory<T> factory) throws
            InvalidConfigurationException {
        // Passes itself so that the factory receives this concrete command with its settings; any
        // InvalidConfigurationException from the factory goes to the caller.
        return factory.build(this);
    }
}

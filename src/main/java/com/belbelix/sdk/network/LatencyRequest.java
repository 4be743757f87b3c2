package com.belbelix.sdk.network;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.utils.ParcelUtils;

import java.util.Set;

/**
 * A base class for API requests that support measuring latency.
 *
 * @param <TRequest>      This is a self-generic parameter, needed for the builder pattern to work
 *                        correctly with inheritance.
 * @param <TPayload> The Payload type used by this request.
 */
public abstract class LatencyRequest<TRequest extends LatencyRequest<TRequest, TPayload>,
        TPayload extends LatencyRequest.Params>
        extends BaseApiRequest<TRequest, TPayload> {

    /**
     * Stays null until withLatency is called; buildPayload passes whatever value is set when the
     * payload is built.
     */
    @Nullable
    public Latency latency;

    /* package */ LatencyRequest() {
    }

    /* package */ LatencyRequest(@NonNull Parcel source) {
        // Parcel fields are read in write order: superclass fields first, then latency, matching
        // writeToParcel.
        super(source);
        latency = ParcelUtils.readParcelable(source, Latency.CREATOR);
    }

    /**
     * Sets the given latency.
     *
     * @param latency the {@link Latency} instance
     * @return this request instance
     */
    @NonNull
    public TRequest withLatency(@Nullable Latency latency) {
        this.latency = latency;
        // Returns the concrete request type so chained builder calls keep the subclass methods
        // available.
        return self();
    }

    /**
     * Adds the current latency to the common payload arguments and lets subclasses build the
     * concrete payload.
     */
    @Override
    @Nullable
    protected TPayload createPayload(@NonNull String adUnitId,
                                     @NonNull Set<String> availableAdapters,
                                     @NonNull AdType adType,
                                     @NonNull String mediationToken,
                                     @NonNull String adNetworkId) {
        return buildPayloadWithLatency(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                latency
        );
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the superclass write; the Parcel constructor reads latency last.
        ParcelUtils.writeParcelable(dest, flags, latency);
    }

    /**
     * Subclasses build their payload here; latency may be null and must be accepted.
     */
    @Nullable
    protected abstract TPayload buildPayloadWithLatency(@NonNull String adUnitId,
                                                        @NonNull Set<String> availableAdapters,
                                                        @NonNull AdType adType,
                                                        @NonNull String mediationToken,
                                                        @NonNull String adNetworkId,
                                                        @Nullable Latency latency);

    /**
     * Common Params class, supporting measuring latency, required by all {@link LatencyRequest}s.
     */
    /*package*/ abstract static class Params extends BaseApiRequest.Payload {

        /**
         * Null when the request carried no latency.
         */
        @Nullable
        final Latency latency;

        Params(@NonNull String adUnitId,
               @NonNull Set<String> availableAdapters,
               @NonNull AdType adType,
               @NonNull String mediationToken,
               @NonNull String adNetworkId,
               @Nullable Latency latency) {
            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
            this.latency = latency;

        }
    }
}

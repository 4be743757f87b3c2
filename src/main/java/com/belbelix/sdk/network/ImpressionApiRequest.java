/*
 * Reports an ad impression. It works like the click request but builds on LatencyRequest, so its
 * payload also carries a Latency that may be null. On execute it checks its fields through
 * buildPayload and, when they pass, sends them with ImpressionRequest.executeImpression; when a
 * required field is missing, nothing is sent. Parcel round trips go through the nested Creator and
 * the superclass constructor.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.Set;

public class ImpressionApiRequest extends LatencyRequest<ImpressionApiRequest, ImpressionApiRequest.ImpressionPayload> implements Parcelable {

    /**
     * Android's Parcelable contract looks up this static field to rebuild instances from a Parcel.
     */
    @NonNull
    public static final Creator CREATOR = new Creator();

    public ImpressionApiRequest() {
        // empty
    }

    private ImpressionApiRequest(@NonNull Parcel source) {
        super(source);
    }

    @NonNull
    ImpressionApiRequest asImpressionRequest() {
        return this;
    }

    @NonNull
    @Override
    ImpressionApiRequest self() {
        return asImpressionRequest();
    }

    /**
     * Writing is left entirely to the superclass chain.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    @Override
    protected ImpressionPayload buildPayloadWithLatency(@NonNull String adUnitId, @NonNull Set<String> availableAdapters, @NonNull AdType adType, @NonNull String mediationToken, @NonNull String adNetworkId, @Nullable Latency latency) {

        return createImpressionPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency);
    }

    @Nullable
    protected ImpressionPayload createImpressionPayload(
            @NonNull String adUnitId,
            @NonNull Set<String> availableAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId,
            @Nullable Latency latency) {

        return new ImpressionPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency);
    }

    @Override
    public void execute(@NonNull Context context, @NonNull HttpClient httpClient) throws IOException {
        // Null means a required field was missing, and the impression is dropped without an
        // exception.
        final ImpressionPayload params = buildPayload();

        if (params == null) {
            return;
        }

        new ImpressionRequest(
                params.adUnitId,
                params.availableAdapters,
                params.adType,
                params.mediationToken,
                params.adNetworkId,
                params.latency,
                httpClient
        ).executeImpression(context);
    }

    /**
     * Adds nothing to LatencyRequest.Params; execute reads its latency field along with the base
     * fields.
     */
    static class ImpressionPayload extends LatencyRequest.Params {

        ImpressionPayload(@NonNull String adUnitId,
                          @NonNull Set<String> availableAdapters,
                          @NonNull AdType adType,
                          @NonNull String mediationToken,
                          @NonNull String adNetworkId,
                          @Nullable Latency latency) {

            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency);
        }

    }

    /**
     * Rebuilds requests through the private Parcel constructor.
     */
    static class Creator implements Parcelable.Creator<ImpressionApiRequest> {

        @Override
        public ImpressionApiRequest createFromParcel(@NonNull Parcel source) {
            return new ImpressionApiRequest(source);
        }

        @Override
        public ImpressionApiRequest[] newArray(int size) {
            return new ImpressionApiRequest[size];
        }
    }

}

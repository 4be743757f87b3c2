/*
 * Parcelable request that reports an adapter status for a mediated ad by handing it to
 * MediationReportRequest. The status is set with setStatus and is parcelled after the superclass
 * fields. Building a payload combines the status with the ad unit id, adapters, ad type, mediation
 * token, network id and latency into an ExternalReportPayload. execute asks for that payload and,
 * when one exists, passes each of its fields to a new MediationReportRequest and runs it with the
 * given client.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.utils.ParcelUtils;

import java.io.IOException;
import java.util.Set;

/**
 * API request used to send external reports.
 */
public class ExternalReportApiRequest extends LatencyRequest<ExternalReportApiRequest, ExternalReportApiRequest.ExternalReportPayload> implements Parcelable {

    @NonNull
    public static final ExternalReportApiRequestCreator CREATOR
            = new ExternalReportApiRequestCreator();
    /**
     * Stays null until setStatus is called; while it is null no payload is built and nothing is
     * sent.
     */
    @Nullable
    public AdapterStatus status;

    public ExternalReportApiRequest() {
        super();
    }

    /**
     * Read order must mirror writeToParcel: the superclass fields first, then the status name.
     */
    private ExternalReportApiRequest(final @NonNull Parcel source) {
        super(source);
        status = AdapterStatus.parse(ParcelUtils.readString(source));
    }

    @NonNull
    public ExternalReportApiRequest setStatus(@Nullable final AdapterStatus status) {
        this.status = status;
        // Returns self() so chained setters keep the concrete type.
        return self();
    }

    @NonNull
    @Override
    ExternalReportApiRequest self() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        // The enum is stored by its name, or null when no status is set, and is read back through
        // AdapterStatus.parse.
        ParcelUtils.writeString(dest, status == null ? null : status.name());
    }

    @Nullable
    @Override
    protected ExternalReportPayload buildPayloadWithLatency(@NonNull final String adUnitId,
                                                            @NonNull final Set<String> availableAdapters,
                                                            @NonNull final AdType adType,
                                                            @NonNull final String mediationToken,
                                                            @NonNull final String adNetworkId,
                                                            @Nullable final Latency latency) {
        // Passes its arguments straight to buildPayload, so the status check there also applies to
        // this path.
        return buildPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId,
                latency);
    }

    @Nullable
    protected ExternalReportPayload buildPayload(@NonNull final String adUnitId,
                                                 @NonNull final Set<String> availableAdapters,
                                                 @NonNull final AdType adType,
                                                 @NonNull final String mediationToken,
                                                 @NonNull final String adNetworkId,
                                                 @Nullable final Latency latency) {
        // With no status there is nothing to report; the null result makes execute return without
        // a network call.
        if (status == null) {
            Logger.warn("ExternalReportApiRequest | [status] is empty");
            return null;
        }

        return new ExternalReportPayload(
                adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                latency,
                status);
    }

    @Override
    public void execute(@NonNull final Context context, @NonNull final HttpClient client)
            throws IOException {
        // The no-argument buildPayload comes from the superclass. A null result, such as when the
        // status is unset, ends execute quietly.
        final ExternalReportPayload payload = buildPayload();
        if (payload == null) {
            return;
        }

        // The parsed response is discarded; only failures, thrown as IOException, reach the
        // caller.
        new MediationReportRequest(
                payload.adUnitId,
                payload.availableAdapters,
                payload.adType,
                payload.mediationToken,
                payload.adNetworkId,
                payload.status,
                payload.latency,
                client).executeParsed(context);
    }

    /**
     * Adds the non-null adapter status to the shared Params fields.
     */
    static class ExternalReportPayload extends Params {
        @NonNull
        final AdapterStatus status;

        ExternalReportPayload(@NonNull final String adUnitId,
                              @NonNull final Set<String> availableAdapters,
                              @NonNull final AdType adType,
                              @NonNull final String mediationToken,
                              @NonNull final String adNetworkId,
                              @Nullable final Latency latency,
                              @NonNull final AdapterStatus status) {
            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency);
            this.status = status;
        }
    }

    static class ExternalReportApiRequestCreator implements Creator<ExternalReportApiRequest> {

        @Override
        public ExternalReportApiRequest createFromParcel(@NonNull final Parcel source) {
            return new ExternalReportApiRequest(source);
        }

        @Override
        public ExternalReportApiRequest[] newArray(final int size) {
            return new ExternalReportApiRequest[size];
        }
    }
}

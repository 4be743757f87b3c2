/*
 * Reports an ad click. The request is filled through the base class setters and can travel through
 * a Parcel by way of the nested Creator. On execute it checks its fields with buildPayload. When
 * they pass, it sends them through a one-off MediationAdRequest whose URL is the click URL of the
 * ad unit; when a required field is missing, execute returns without any network call.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.Set;

public class ClickApiRequest extends BaseApiRequest<ClickApiRequest, ClickApiRequest.ClickPayload> implements Parcelable {

    /**
     * Android's Parcelable contract looks up this static field to rebuild instances from a Parcel.
     */
    @NonNull
    public static final Creator CREATOR = new Creator();

    public ClickApiRequest() {
        // empty
    }

    private ClickApiRequest(@NonNull Parcel source) {
        super(source);
    }

    @NonNull
    ClickApiRequest asClickRequest() {
        return this;
    }

    /**
     * Delegates to asClickRequest, which returns this.
     */
    @NonNull
    @Override
    ClickApiRequest self() {
        return asClickRequest();
    }

    /**
     * Adds no fields of its own; the base class writes all of them.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Forwards to createClickPayload so a subclass can override that method to supply its own
     * ClickPayload.
     */
    @Nullable
    @Override
    protected ClickPayload createPayload(
            @NonNull String adUnitId,
            @NonNull Set<String> availableAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId) {

        return createClickPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
    }

    @Nullable
    protected ClickPayload createClickPayload(
            @NonNull String adUnitId,
            @NonNull Set<String> availableAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId) {

        return new ClickPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    public void execute(@NonNull Context context, @NonNull HttpClient httpClient) throws IOException {
        // Null means a required field was missing; buildPayload has already logged which one, and
        // the click is dropped without an exception.
        final ClickPayload params = buildPayload();

        if (params == null) {
            return;
        }

        // The click is sent to the click endpoint with the checked payload values.
        new MediationAdRequest(
                params.adUnitId,
                params.availableAdapters,
                params.adType,
                params.mediationToken,
                params.adNetworkId,
                httpClient
        ) {
            // Only the URL is overridden; everything else about sending and parsing comes from
            // MediationAdRequest.
            @Nullable
            @Override
            protected String buildUrl(@NonNull Context context) {
                return ApiUrls.getClickUrl(params.adUnitId);
            }
        }.executeParsed(context);
    }

    static class ClickPayload extends Payload {

        ClickPayload(
                @NonNull String adUnitId,
                @NonNull Set<String> availableAdapters,
                @NonNull AdType adType,
                @NonNull String mediationToken,
                @NonNull String adNetworkId) {

            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
        }

    }

    /**
     * Rebuilds requests through the private Parcel constructor, which reads the fields in base
     * class order.
     */
    static class Creator implements Parcelable.Creator<ClickApiRequest> {

        @Override
        public ClickApiRequest createFromParcel(@NonNull Parcel source) {
            return new ClickApiRequest(source);
        }

        @Override
        public ClickApiRequest[] newArray(int size) {
            return new ClickApiRequest[size];
        }
    }

}

/*
 * Holds the fields that ad API requests share: ad unit id, adapter names, ad type, network id and
 * mediation token. Fluent setters fill these fields and return the concrete subclass through
 * self(). A Parcel constructor and writeToParcel move them across a Parcel in one fixed order.
 * Before a request is sent, buildPayload checks the required fields and asks the subclass to wrap
 * them in a Payload whose fields are final and non-null.
 */
package com.belbelix.sdk.network;

import android.os.Parcel;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.utils.ParcelUtils;

import java.util.Collections;
import java.util.Set;

/**
 * The recursive TRequest parameter lets the with* setters return the concrete subtype, so a chain
 * such as new ClickApiRequest().withAdUnitId(id).withAdType(...) keeps the subclass type.
 */
public abstract class BaseApiRequest<TRequest extends BaseApiRequest<TRequest, TPayload>, TPayload extends BaseApiRequest.Payload> extends Request {

    @Nullable
    public String adUnitId;
    @Nullable
    public Set<String> availableAdapters;
    @Nullable
    public AdType adType;
    @Nullable
    public String adNetworkId;
    @Nullable
    public String mediationToken;

    BaseApiRequest() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later value. AdType.parse receives the enum name written by
     * writeToParcel, or null when adType was null.
     */
    BaseApiRequest(@NonNull Parcel source) {
        this.adUnitId = ParcelUtils.readString(source);
        this.availableAdapters = ParcelUtils.readStringSet(source);
        this.adType = AdType.parse(ParcelUtils.readString(source));
        this.adNetworkId = ParcelUtils.readString(source);
        this.mediationToken = ParcelUtils.readString(source);
    }

    /**
     * Subclasses return this, typed as TRequest, so the setters below can be chained.
     */
    @NonNull
    abstract TRequest self();

    @NonNull
    public TRequest withAdUnitId(@Nullable String adUnitId) {
        this.adUnitId = adUnitId;
        return self();
    }

    @NonNull
    public TRequest withAvailableAdapters(@NonNull Set<String> availableAdapters) {
        this.availableAdapters = availableAdapters;
        return self();
    }

    @NonNull
    public TRequest withBannerType(@Nullable AdType adType) {
        this.adType = adType;
        return self();
    }

    @NonNull
    public TRequest withAdNetworkId(@Nullable String adNetworkId) {
        this.adNetworkId = adNetworkId;
        return self();
    }

    @NonNull
    public TRequest withMediationToken(@Nullable String mediationToken) {
        this.mediationToken = mediationToken;
        return self();
    }

    @Override
    @CallSuper
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelUtils.writeString(dest, adUnitId);
        ParcelUtils.writeStringSet(dest, availableAdapters);
        // The enum is written by name so the reading side can parse it back, and a null type
        // becomes a null string.
        ParcelUtils.writeString(dest, adType == null ? null : adType.name());
        ParcelUtils.writeString(dest, adNetworkId);
        ParcelUtils.writeString(dest, mediationToken);
    }

    /**
     * Called only from buildPayload, after every argument has been checked; if this returns null,
     * buildPayload returns null too.
     */
    @Nullable
    protected abstract TPayload createPayload(
            @NonNull String adUnitId,
            @NonNull Set<String> availableAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId);

    /**
     * Stops at the first missing field, in the order adUnitId, adType, mediationToken,
     * adNetworkId, logs a warning and returns null. For example, with an ad unit id set but adType
     * null, only the adType warning is logged.
     */
    @Nullable
    TPayload buildPayload() {
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.warn("BaseApiRequest | [adUnitId] is empty");
            return null;
        }

        if (adType == null) {
            Logger.warn("BaseApiRequest | [adType] is empty");
            return null;
        }

        if (TextUtils.isEmpty(mediationToken)) {
            Logger.warn("BaseApiRequest | [mediationToken] is empty");
            return null;
        }

        if (TextUtils.isEmpty(adNetworkId)) {
            Logger.warn("BaseApiRequest | [adNetworkId] is empty");
            return null;
        }

        // A missing adapter set is not an error: the field itself is replaced with an empty set,
        // so later calls see it as well.
        if (availableAdapters == null) {
            availableAdapters = Collections.emptySet();
        }

        return createPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
    }

    /**
     * Snapshot of the checked request values, read by the subclasses' execute methods to build the
     * network request.
     */
    abstract static class Payload {

        @NonNull
        final String adUnitId;
        @NonNull
        final Set<String> availableAdapters;
        @NonNull
        final AdType adType;
        @NonNull
        final String mediationToken;
        @NonNull
        final String adNetworkId;

        Payload(
                @NonNull String adUnitId,
                @NonNull Set<String> availableAdapters,
                @NonNull AdType adType,
                @NonNull String mediationToken,
                @NonNull String adNetworkId) {
            this.adUnitId = adUnitId;
            this.availableAdapters = availableAdapters;
            this.adType = adType;
            this.mediationToken = mediationToken;
            this.adNetworkId = adNetworkId;
        }
    }

}

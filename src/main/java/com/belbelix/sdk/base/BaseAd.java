/*
 * Asks a mediation server which ad networks to try for one ad unit, then loads them one at a time
 * through adapters that subclasses build. On the main thread, loadAd checks the ad state and the
 * request throttle in AdUnitStorage. It then calls loadMediation, which runs a MediationLoader on
 * a Loader with this object as the callback. An OK response opens a MediationCommandCursor at
 * index 0, and the first adapter is built and loaded into newAdapter. From there
 * BaseMediationAdapterListener moves the cursor on, promotes newAdapter to adapter and arms the
 * shared TimeoutController, whose expiry interrupts newAdapter.
 */
package com.belbelix.sdk.base;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.DeviceInfoCollector;
import com.belbelix.sdk.SdkConfig;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.MediationCall;
import com.belbelix.sdk.network.MediationLoader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class BaseAd<Adapter extends MediationAdapter> implements
        TimeoutController.Listener, Loader.Callback {

    /**
     * Shared by every ad and bound to the main looper; it drives the TimeoutController and is
     * where the listener posts all notify callbacks.
     */
    @NonNull
    protected static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * A fresh random UUID per instance, so two ads on the same ad unit still get different ids;
     * here it only appears in the creation log.
     */
    @NonNull
    public final String id;
    @NonNull
    protected final Context context;
    @NonNull
    protected final String adUnitId;
    @NonNull
    protected final AdType adType;
    @NonNull
    protected final BannerSize bannerSize;
    /**
     * Stays null if SdkConfig throws in the constructor, and then loadAd does nothing after its
     * thread check and isReady returns false.
     */
    @Nullable
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public AdState adState;
    @NonNull
    protected final Set<String> availableAdapters;
    @NonNull
    protected final AdUnitStorage adUnitStorage;

    @NonNull
    final TimeoutController timeoutController;
    /**
     * The adapter whose load is in progress; the listener moves it into adapter once its banner
     * loads.
     */
    @Nullable
    @VisibleForTesting
    protected Adapter newAdapter;
    /**
     * The adapter of the last successful load; the listener invalidates it when a newer one takes
     * its place.
     */
    @Nullable
    public Adapter adapter;
    /**
     * Elapsed-realtime stamp set by the listener on a successful load and cleared when each new
     * load starts; loadAd compares it against the ad unit's TTL.
     */
    @Nullable
    @VisibleForTesting
    Long timeOfLoadMillis;
    /**
     * Position in the current response's command list; listener callbacks whose command differs
     * from the one at this cursor are dropped.
     */
    @Nullable
    MediationCommandCursor mediationCommandCursor;

    @NonNull
    private final Loader.Loadable loadable;
    /**
     * Created lazily by getLoader and set back to null by destroy and clear, so the next load gets
     * a new one.
     */
    @Nullable
    private Loader loader;

    protected BaseAd(@NonNull Context context, @NonNull String adUnitId,
                     @NonNull AdType adType, @NonNull BannerSize bannerSize,
                     @NonNull Set<String> availableAdapters,
                     @NonNull AdUnitStorage adUnitStorage) {
        this.id = UUID.randomUUID().toString();
        this.context = context;
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.bannerSize = bannerSize;
        this.availableAdapters = Collections.unmodifiableSet(availableAdapters);
        this.adUnitStorage = adUnitStorage;

        final MediationCall mediationCall = new MediationCall(
                adUnitId, availableAdapters, adType, bannerSize, adUnitStorage, new HttpClient());
        this.loadable = new MediationLoader(context, mediationCall);
        // Passes this ad as the listener so that onTimeout runs on the main handler when an
        // adapter takes too long.
        this.timeoutController = new TimeoutController(UI_HANDLER, this);

        DeviceInfoCollector.getInstance(context);
        // adState is set only after SdkConfig initialises; an InvalidConfigurationException is
        // logged and leaves the ad unloadable.
        try {
            SdkConfig.getInstance(context);
            this.adState = AdState.INITIAL;
            Logger.info("Created " + this.adType + " banner: " +
                    "\nwith id: " + this.id +
                    "\nwith adUnit id: " + this.adUnitId +
                    "\nwith size: " + this.bannerSize);
        } catch (InvalidConfigurationException e) {
            Logger.error(e.getMessage());
        }
    }

    @CallSuper
    @UiThread
    public void onActivityResumed() {
        // Both adapters get lifecycle events because a replacement can be loading while the
        // previous ad is still shown.
        if (this.adapter != null) {
            this.adapter.onActivityResumed();
        }
        if (this.newAdapter != null) {
            this.newAdapter.onActivityResumed();
        }
    }

    @CallSuper
    @UiThread
    public void onActivityPaused() {
        if (this.adapter != null) {
            this.adapter.onActivityPaused();
        }
        if (this.newAdapter != null) {
            this.newAdapter.onActivityPaused();
        }
    }

    @CallSuper
    @UiThread
    public void onActivityDestroyed() {
        destroy();
    }

    @CallSuper
    @UiThread
    protected void destroy() {
        if (this.adapter != null) {
            this.adapter.onActivityDestroyed();
        }
        if (this.newAdapter != null) {
            this.newAdapter.onActivityDestroyed();
        }
        // Releasing the loader and nulling it here means a later loadMediation starts from a fresh
        // Loader.
        if (this.loader != null) {
            this.loader.release();
            this.loader = null;
        }
        // Stops a pending adapter timeout so that onTimeout cannot reach the adapters after
        // destruction.
        this.timeoutController.cancel();
        Logger.info("Destroy ad ID: " + this.adUnitId);
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public boolean isReady() {
        return this.adState != null && this.adState.isLoaded();
    }

    @UiThread
    @RequiresPermission(Manifest.permission.INTERNET)
    public void loadAd() {
        // The thread is checked at run time, because the annotation alone does not stop a
        // background call.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("This method must be called from the UI thread");
        }

        if (this.adState != null) {
            Logger.info("Loading ad ID: " + this.adUnitId);
            Logger.info(String.format("Ad state is [%s]", this.adState));
            // INITIAL, IMPRESSION and CLICK start a new request if the throttle allows one. LOADED
            // reuses the ad until its TTL expires, and any other state, such as LOADING, is only
            // logged.
            switch (this.adState) {
                case INITIAL:
                case IMPRESSION:
                case CLICK:
                    // The throttle is started by impressions and clicks in the listener. With 30
                    // seconds still remaining, the log says "Next loading after 30 seconds" and
                    // the caller gets notifyOnAdFailed(ERROR) without any network call.
                    if (this.adUnitStorage.isRequestTimeoutElapsed()) {
                        loadMediation();
                    } else {
                        final long seconds = this.adUnitStorage.getRequestTimeoutRemainingSeconds();
                        final String errorMessage = String.format("Too many requests. " +
                                "Next loading after %s seconds", seconds);
                        Logger.info(errorMessage);
                        loadMediationFailure(ResponseStatus.ERROR);
                    }
                    break;
                case LOADED:
                    // A LOADED ad with no timestamp is treated as expired and is fetched again.
                    if (this.timeOfLoadMillis == null
                            || this.adUnitStorage.isTtlExpired(this.timeOfLoadMillis)) {
                        loadMediation();
                    } else {
                        Logger.info("Ad has been loaded already");
                        // On the reuse path the subclass is notified synchronously, while the
                        // listener posts its own notifications.
                        notifyOnAdLoaded();
                    }
                    break;
                default:
                    Logger.info(String.format("Ad state is in [%s] state, can't load", this.adState));
                    break;
            }
        }
    }

    @CallSuper
    @UiThread
    protected void clear() {
        if (this.loader != null) {
            this.loader.release();
            this.loader = null;
        }
    }

    protected void setAdState(@NonNull AdState state) {
        this.adState = state;
        Logger.debug("Banner in " + state.name() + " state");
    }

    @UiThread
    public void loadMediation() {
        // Clearing the stamp keeps a previous load's time from being taken as the age of the ad
        // that is about to load.
        this.timeOfLoadMillis = null;
        setAdState(AdState.LOADING);
        final Loader loader = getLoader();
        // The outcome comes back through onLoadCompleted, onLoadCanceled or onLoadError on this
        // object.
        loader.startLoading(this.loadable, this);
    }

    @UiThread
    protected void onLoadMediationSuccess(@NonNull MediationResponse mediationResponse) {
        // Hook for subclasses; by default it goes straight to loadMediationSuccess.
        loadMediationSuccess(mediationResponse);
    }

    @CallSuper
    @UiThread
    protected void loadMediationSuccess(@NonNull MediationResponse mediationResponse) {
        try {
            // The cursor constructor throws when the list is empty or its first entry is null, and
            // that ends in an ERROR failure below.
            this.mediationCommandCursor = new MediationCommandCursor(
                    mediationResponse.getMediationCommands(), 0);
            this.newAdapter = buildMediationAdapter(this.mediationCommandCursor.getMediationCommand());
            // From here on the adapter's listener takes over: it advances the cursor on failure
            // and promotes the adapter on success.
            this.newAdapter.loadAd();
        } catch (InvalidConfigurationException e) {
            Logger.error("Exception in mediation response", e);
            loadMediationFailure(ResponseStatus.ERROR);
        }
    }

    @CallSuper
    @UiThread
    protected void loadMediationFailure(@NonNull ResponseStatus responseStatus) {
        // Only LOADING is rolled back. A throttled call made in IMPRESSION or CLICK keeps that
        // state and only reports the failure.
        if (this.adState == AdState.LOADING) {
            setAdState(AdState.INITIAL);
        }
        notifyOnAdFailed(responseStatus);
    }

    @UiThread
    @NonNull
    protected abstract Adapter buildMediationAdapter(@NonNull MediationCommand mediationCommand)
            throws InvalidConfigurationException;

    // ------------------------------------------------------------------------
    // Loader.Callback methods
    // ------------------------------------------------------------------------
    @UiThread
    @Override
    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
        // The cast holds because the only Loadable this class starts is its own MediationLoader.
        final MediationResponse mediationResponse = ((MediationLoader) loadable).getMediationResponse();
        // A null response or any status other than OK is reported as EMPTY, even when the server
        // status was ERROR.
        if (mediationResponse != null && mediationResponse.getStatus() == ResponseStatus.OK) {
            onLoadMediationSuccess(mediationResponse);
        } else {
            loadMediationFailure(ResponseStatus.EMPTY);
        }
    }

    @UiThread
    @Override
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
        // A cancelled load is reported the same way as an empty response.
        loadMediationFailure(ResponseStatus.EMPTY);
    }

    @UiThread
    @Override
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
        // A ServerException is logged without a stack trace, other I/O errors with one, and both
        // end as ERROR.
        if (error instanceof ServerException) {
            Logger.error(error.getMessage());
        } else {
            Logger.error(error.getMessage(), error);
        }
        loadMediationFailure(ResponseStatus.ERROR);
    }

    /**
     * Only the loading adapter is interrupted. The cursor does not advance here; that happens in
     * the listener's onFailedToLoad.
     */
    @Override
    public void onTimeout() {
        if (this.newAdapter != null) {
            this.newAdapter.interruptLoadAd();
        }
    }

    @NonNull
    protected Loader getLoader() {
        // Created on first use, so an ad that never loads holds no Loader.
        if (this.loader == null) {
            this.loader = new Loader("AdSdk_Loader_Ad");
        }
        return this.loader;
    }

    @UiThread
    protected abstract void notifyOnAdLoaded();

    @UiThread
    protected abstract void notifyOnAdFailed(@NonNull ResponseStatus responseStatus);

    @UiThread
    protected abstract void notifyOnAdOpened();

    @UiThread
    protected abstract void notifyOnAdClicked();

    @UiThread
    protected abstract void notifyOnAdClosed();

    /**
     * An immutable cursor: next returns a new cursor, and each constructor checks its entry, so a
     * cursor always holds a non-null command.
     */
    static final class MediationCommandCursor {

        @NonNull
        private final List<MediationCommand> mediationCommands;
        @NonNull
        private final MediationCommand mediationCommand;
        private final int index;

        private MediationCommandCursor(@NonNull List<MediationCommand> mediationCommands,
                                       int index) throws InvalidConfigurationException {
            // Indexes come only from 0 and from index + 1, so only the upper bound is checked.
            if (index >= mediationCommands.size()) {
                final String message = "Command index [" + index + "] out of bounds, total ["
                        + mediationCommands.size() + "]";
                throw new InvalidConfigurationException(message);
            }
            final MediationCommand command = mediationCommands.get(index);
            if (command == null) {
                final String message = "Empty command at [" + index + "], total ["
                        + mediationCommands.size() + "]";
                throw new InvalidConfigurationException(message);
            }
            this.mediationCommands = mediationCommands;
            this.mediationCommand = command;
            this.index = index;
        }

        @NonNull
        MediationCommand getMediationCommand() {
            return mediationCommand;
        }

        @NonNull
        MediationCommandCursor next() throws InvalidConfigurationException {
            return new MediationCommandCursor(mediationCommands, index + 1);
        }

        /**
         * Checks bounds only; a null entry at the next index still makes next throw. With 3
         * commands at index 2, 3 < 3 is false.
         */
        boolean hasNext() {
            return index + 1 < mediationCommands.size();
        }
    }
}

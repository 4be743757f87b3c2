/*
 * Turns one adapter's callbacks for one MediationCommand into state changes, timer control, server
 * reports and posted notify calls on its BaseAd. Each public callback drops the event unless its
 * command equals the command at the ad's current cursor, so a superseded adapter cannot touch the
 * ad. A load failure moves the cursor on and loads the next command's adapter, or fails the ad
 * once the list is exhausted. A successful load promotes newAdapter to adapter, and impression and
 * click are each reported at most once until the next successful load.
 */
package com.belbelix.sdk.base;

import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.mediation.Latent;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.network.CallbackReportRequest;
import com.belbelix.sdk.network.ClickApiRequest;
import com.belbelix.sdk.network.ExternalReportApiRequest;
import com.belbelix.sdk.network.ImpressionApiRequest;

import java.util.Collections;
import java.util.List;

public class BaseMediationAdapterListener<
        Adapter extends MediationAdapter, T extends BaseAd<Adapter>> implements MediationListener {

    @NonNull
    public final MediationCommand mediationCommand;
    /**
     * Measures client time from the start of loading to the load or the failure, and feeds the
     * external report.
     */
    @NonNull
    private final Latency.Builder latency;
    @NonNull
    private final T ad;
    /**
     * Guards against duplicate impression and click reports; both are reset in onBannerLoaded.
     */
    private boolean impressionRecorded;
    private boolean clickRecorded;

    protected BaseMediationAdapterListener(@NonNull T ad, @NonNull MediationCommand mediationCommand) {
        this.latency = new Latency.Builder();
        this.ad = ad;
        this.mediationCommand = mediationCommand;
    }

    /**
     * The final entry points do the current-command check, and subclasses override the protected
     * overloads that follow.
     */
    @Override
    public final void onStartLoad() {
        if (!isUnknownMediationCommand(this.mediationCommand)) {
            onStartLoad(this.mediationCommand);
        }
    }

    @CallSuper
    public void onStartLoad(@NonNull MediationCommand mediationCommand) {
        Logger.info(String.format("Ad from [%s] network is start load", mediationCommand.getAdNetworkId()));
        Logger.debug("With token: " + mediationCommand.getMediationToken());
        this.latency.startClientMeasure();
        // Arms the ad's shared timer with this command's timeout; when it expires,
        // BaseAd.onTimeout interrupts newAdapter.
        this.ad.timeoutController.start(mediationCommand.getAdapterTimeoutMillis());
    }

    @Override
    public final void onFailedToLoad(@NonNull AdapterStatus adapterStatus) {
        if (!isUnknownMediationCommand(this.mediationCommand)) {
            onFailedToLoad(this.mediationCommand, adapterStatus);
        }
    }

    @CallSuper
    protected void onFailedToLoad(@NonNull MediationCommand mediationCommand,
                                  @NonNull AdapterStatus adapterStatus) {
        Logger.info(String.format("Ad from [%s] network is failed to load", mediationCommand.getAdNetworkId()));
        Logger.debug("With status: " + adapterStatus + ", with token: " + mediationCommand.getMediationToken());
        this.latency.stopClientMeasure();
        this.ad.timeoutController.cancel();
        // Only GET_CLIENT_AD commands produce an external report; other command types skip it.
        if (mediationCommand.getType() == CommandType.GET_CLIENT_AD) {
            new ExternalReportApiRequest()
                    .withAdUnitId(this.ad.adUnitId)
                    .withAvailableAdapters(this.ad.availableAdapters)
                    .withBannerType(this.ad.adType)
                    .withAdNetworkId(mediationCommand.getAdNetworkId())
                    .withMediationToken(mediationCommand.getMediationToken())
                    .withLatency(this.latency.build())
                    .setStatus(adapterStatus)
                    .post(this.ad.context.getApplicationContext());
        }
        if (this.ad.newAdapter != null) {
            this.ad.newAdapter.invalidateAd();
        }
        // The next step is posted, so the next adapter starts after this callback returns. With
        // commands [A, B, C], A failing at index 0 loads B at index 1, while C failing at index 2
        // finds hasNext false and fails the ad.
        if (this.ad.mediationCommandCursor != null && this.ad.mediationCommandCursor.hasNext()) {
            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // next checks the new entry again; a null command there throws and becomes
                        // an ERROR failure.
                        ad.mediationCommandCursor = ad.mediationCommandCursor.next();
                        ad.newAdapter = ad.buildMediationAdapter(ad.mediationCommandCursor.getMediationCommand());
                        ad.newAdapter.loadAd();
                    } catch (InvalidConfigurationException e) {
                        Logger.error("Exception in mediation response", e);
                        ad.loadMediationFailure(ResponseStatus.ERROR);
                    }
                }
            });
        } else {
            ResponseStatus status = null;
            // A one-to-one mapping; any other AdapterStatus leaves status null, and that null is
            // what notifyOnAdFailed receives.
            switch (adapterStatus) {
                case OK:
                    status = ResponseStatus.OK;
                    break;
                case EMPTY:
                    status = ResponseStatus.EMPTY;
                    break;
                case ERROR:
                    status = ResponseStatus.ERROR;
                    break;
            }

            // The state is reset at once, while the failure notification runs later on the main
            // handler.
            if (this.ad.adState == AdState.LOADING) {
                this.ad.setAdState(AdState.INITIAL);
            }
            final ResponseStatus finalStatus = status;
            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    ad.notifyOnAdFailed(finalStatus);
                }
            });
        }
    }

    @Override
    public final void onBannerLoaded() {
        if (!isUnknownMediationCommand(this.mediationCommand)) {
            onBannerLoaded(this.mediationCommand);
        }
    }

    @CallSuper
    protected void onBannerLoaded(@NonNull MediationCommand mediationCommand) {
        Logger.info(String.format("Ad from [%s] network is loaded", mediationCommand.getAdNetworkId()));
        Logger.debug("With token: " + mediationCommand.getMediationToken());
        this.latency.stopClientMeasure();
        // The previously shown adapter is invalidated before the promotion, so adapter never holds
        // two loaded ads over time.
        if (this.ad.adapter != null) {
            this.ad.adapter.invalidateAd();
            this.ad.adapter = null;
        }
        this.ad.adapter = this.ad.newAdapter;
        this.ad.newAdapter = null;
        // Stops the timer; newAdapter is already null, so a late onTimeout would find nothing to
        // interrupt.
        this.ad.timeoutController.cancel();
        // Resetting the flags lets the newly loaded ad report its own impression and click.
        this.impressionRecorded = false;
        this.clickRecorded = false;
        this.ad.setAdState(AdState.LOADED);
        // The stamp that BaseAd.loadAd checks against the TTL before reusing this ad.
        this.ad.timeOfLoadMillis = SystemClock.elapsedRealtime();
        BaseAd.UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                ad.notifyOnAdLoaded();
            }
        });
        if (mediationCommand.getType() == CommandType.GET_CLIENT_AD) {
            new ExternalReportApiRequest()
                    .withAdUnitId(this.ad.adUnitId)
                    .withAvailableAdapters(this.ad.availableAdapters)
                    .withBannerType(this.ad.adType)
                    .withAdNetworkId(mediationCommand.getAdNetworkId())
                    .withMediationToken(mediationCommand.getMediationToken())
                    .withLatency(this.latency.build())
                    .setStatus(AdapterStatus.OK)
                    .post(this.ad.context.getApplicationContext());
        }
    }

    @Override
    public final void onBannerShow() {
        // The no-argument form forwards an empty list of delayed-report URLs.
        onBannerShow(Collections.<String>emptyList());
    }

    @Override
    public final void onBannerShow(@NonNull List<String> reportWithDelayUrls) {
        if (!isUnknownMediationCommand(this.mediationCommand)) {
            onBannerShow(this.mediationCommand, reportWithDelayUrls);
        }
    }

    @CallSuper
    protected void onBannerShow(@NonNull MediationCommand mediationCommand,
                                @NonNull List<String> reportWithDelayUrls) {
        // Only the first show after a load counts; repeated show callbacks are ignored.
        if (!this.impressionRecorded) {
            this.impressionRecorded = true;
            Logger.info(String.format("Ad from [%s] network is shown", mediationCommand.getAdNetworkId()));
            Logger.debug("With token: " + mediationCommand.getMediationToken());
            // Starts the throttle that BaseAd.loadAd checks through isRequestTimeoutElapsed.
            this.ad.adUnitStorage.startRequestTimeoutByImpression();
            this.ad.setAdState(AdState.IMPRESSION);
            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    ad.notifyOnAdOpened();
                }
            });
            // The impression report's latency comes from the shown adapter when it implements
            // Latent and is null otherwise, unlike the load report, which uses this listener's own
            // builder.
            new ImpressionApiRequest()
                    .withAdUnitId(this.ad.adUnitId)
                    .withAvailableAdapters(this.ad.availableAdapters)
                    .withBannerType(this.ad.adType)
                    .withAdNetworkId(mediationCommand.getAdNetworkId())
                    .withMediationToken(mediationCommand.getMediationToken())
                    .withLatency(getLatency())
                    .post(this.ad.context.getApplicationContext());

            // Each delayed-report URL is posted as its own request, once per impression.
            for (String url : reportWithDelayUrls) {
                new CallbackReportRequest()
                        .setUrl(url)
                        .post(this.ad.context.getApplicationContext());
            }
        }
    }

    @Override
    public final void onBannerClicked() {
        if (!isUnknownMediationCommand(this.mediationCommand)) {
            onBannerClicked(this.mediationCommand,
                    Collections.<String>emptyList(), Collections.<String>emptyList());
        }
    }

    @Override
    public final void onBannerClicked(@NonNull List<String> callbackUrls,
                                      @NonNull List<String> reportWithDelayUrls) {
        if (!isUnknownMediationCommand(this.mediationCommand)) {
            onBannerClicked(this.mediationCommand, callbackUrls, reportWithDelayUrls);
        }
    }

    @CallSuper
    void onBannerClicked(@NonNull MediationCommand mediationCommand,
                         @NonNull List<String> callbackUrls,
                         @NonNull List<String> reportWithDelayUrls) {
        if (!this.clickRecorded) {
            this.clickRecorded = true;
            // A click that arrives before any show records the impression first, with this click's
            // delayed URLs, so the state passes through IMPRESSION to CLICK and both notifications
            // are posted in that order.
            if (!this.impressionRecorded) {
                onBannerShow(mediationCommand, reportWithDelayUrls);
            }
            Logger.info(String.format("Ad from [%s] network is clicked", mediationCommand.getAdNetworkId()));
            Logger.debug("With token: " + mediationCommand.getMediationToken());
            // A click restarts the throttle through its own click-specific timing.
            this.ad.adUnitStorage.startRequestTimeoutByClick();
            this.ad.setAdState(AdState.CLICK);
            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    ad.notifyOnAdClicked();
                }
            });
            new ClickApiRequest()
                    .withAdUnitId(this.ad.adUnitId)
                    .withAvailableAdapters(this.ad.availableAdapters)
                    .withBannerType(this.ad.adType)
                    .withAdNetworkId(mediationCommand.getAdNetworkId())
                    .withMediationToken(mediationCommand.getMediationToken())
                    .post(this.ad.context.getApplicationContext());

            // Callback URLs are sent only on a click; delayed-report URLs go out with the
            // impression.
            for (String url : callbackUrls) {
                new CallbackReportRequest()
                        .setUrl(url)
                        .post(this.ad.context.getApplicationContext());
            }
        }
    }

    @Override
    public final void onBannerClose() {
        if (!isUnknownMediationCommand(this.mediationCommand)) {
            onBannerClose(this.mediationCommand);
        }
    }

    @CallSuper
    private void onBannerClose(@NonNull MediationCommand mediationCommand) {
        Logger.info(String.format("Ad from [%s] network is closed", mediationCommand.getAdNetworkId()));
        Logger.debug("With token: " + mediationCommand.getMediationToken());
        // Returning to INITIAL lets the next loadAd request a new ad, subject to the throttle.
        this.ad.setAdState(AdState.INITIAL);
        BaseAd.UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                ad.notifyOnAdClosed();
            }
        });
    }

    public boolean isUnknownMediationCommand(@NonNull MediationCommand mediationCommand) {
        // True before any response has opened a cursor, or when this command is no longer the
        // cursor's current one, for example after the cursor moved on.
        return this.ad.mediationCommandCursor == null
                || !mediationCommand.equals(this.ad.mediationCommandCursor.getMediationCommand());
    }

    @Nullable
    private Latency getLatency() {
        Latency result = null;
        // Reads the shown adapter, not this listener's own builder; the result is null when that
        // adapter does not implement Latent.
        if (this.ad.adapter instanceof Latent) {
            result = ((Latent) this.ad.adapter).getLatency();
        }
        return result;
    }
}

package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.internal.listeners.OpenUrlClickListener;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.mediation.Latent;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.mediation.ViewImpressionTracker;
import com.belbelix.sdk.mediation.ViewImpressionTrackerManager;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoaderOptions;
import com.belbelix.sdk.nativeassets.model.AdChoice;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.belbelix.sdk.network.parsers.Callbacks;

import java.io.IOException;
import java.util.Collection;

/**
 * A presenter layer of {@link MediationListener}
 *
 */
class NativeAdPresenter implements View.OnClickListener, Latent, ViewImpressionTracker.Listener,
    NativeAssetsPresenter, NativeAdResourceLoader.Listener {

  /**
   * Reference to the current visibility checker
   */
  @NonNull private final VisibilityChecker visibilityChecker;

  /**
   * A reference to the client
   */
  @NonNull private final MediationListener mediationListener;

  /**
   * Item model that is validated to be presented
   */
  @NonNull private NativeAdData nativeAdData;

  /**
   * The latency observer
   */
  @NonNull private final Latency.Builder latency;

  /**
   * Context instance
   */
  @NonNull private final Context context;

  /**
   * A reference of already loaded callbacks from backend
   */
  @NonNull private final Callbacks callbacks;

  /**
   * A object for interacting to storage
   */
  @NonNull private final AdUnitStorage adUnitStorage;

  /**
   * Flag to check if the ad is invalidated or not
   */
  private boolean invalidated;

  /**
   * A resource loader that will load each resource to be prefetched
   * for {@link #nativeAdData}
   */
  private final @NonNull NativeAdResourceLoader resourceLoader;

  /**
   * The options on how to prefetch the resources
   */
  @NonNull private final NativeAdResourceLoaderOptions options;

  /**
   * A tracker for in-line impressions
   */
  @NonNull private final ViewImpressionTrackerManager impressionTrackerManager;

  /**
   * Only available constructor
   * @param context  The current context to initialize this adapter
   * @param item  Current asset that is ready
   * @param callbacks The callbacks that were returned by the ad response
   * @param adUnitStorage The storage for metadata
   * @param options The resource loading options
   * @param mediationListener The client to report events
   * @param impressionTrackerManager The in-line impression tracker
   */
  NativeAdPresenter(@NonNull Context context, @NonNull NativeAdData item, @NonNull Callbacks callbacks,
                    @NonNull AdUnitStorage adUnitStorage, @NonNull NativeAdResourceLoaderOptions options,
                    @NonNull final MediationListener mediationListener,
                    @NonNull ViewImpressionTrackerManager impressionTrackerManager) {
    // Convenience constructor that creates the default loader, latency builder and visibility
    // checker.
    this(context, item, callbacks, options, new NativeAdResourceLoader(context), new Latency.Builder(), new StandaloneVisibilityChecker(), adUnitStorage, mediationListener, impressionTrackerManager);
  }

  /**
   * Only available constructor
   * @param context  The current context to initialize this adapter
   * @param item  Current asset that is ready to be injected inside {@link NativeAssets}
   * @param callbacks The callbacks that were returned by the ad response
   * @param options Represent the resource loading options
   * @param resourceLoader The loader of all resources
   * @param latencyBuilder A builder for creating new latency info, during events
   * @param visibilityChecker The visibility checker for current view
   * @param adUnitStorage The ad unit storage holder
   * @param mediationListener The mediation listener to notify the client
   * @param impressionTrackerManager The impression tracker manager observer
   */
  @VisibleForTesting
  NativeAdPresenter(@NonNull Context context, @NonNull NativeAdData item, @NonNull Callbacks callbacks,
                    @NonNull NativeAdResourceLoaderOptions options, @NonNull NativeAdResourceLoader resourceLoader,
                    @NonNull Latency.Builder latencyBuilder, @NonNull VisibilityChecker visibilityChecker,
                    @NonNull AdUnitStorage adUnitStorage, @NonNull MediationListener mediationListener,
                    @NonNull ViewImpressionTrackerManager impressionTrackerManager) {
    this.context = context;
    this.nativeAdData = item;
    this.options = options;
    this.resourceLoader = resourceLoader;
    this.latency = latencyBuilder;
    this.visibilityChecker = visibilityChecker;
    this.adUnitStorage = adUnitStorage;
    this.callbacks = callbacks;
    this.mediationListener = mediationListener;
    this.impressionTrackerManager = impressionTrackerManager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityResumed() { /* no-op */ }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityPaused() { /* no-op */ }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityDestroyed() {
    // Invalidation is permanent. No shown path clears the flag, so this presenter never loads or
    // reports again.
    invalidateAd();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadAd() {
    // Ignored once invalidated. Each call starts a new CDN latency measurement and a resource
    // load.
    if (!invalidated) {
      mediationListener.onStartLoad();
      latency.startCdnMeasure();

      // Only the ad data part goes to the loader. The result arrives in onAllResourceLoaded or
      // onFailedToLoad.
      resourceLoader.load(new NativeAdData.AdData.Builder(nativeAdData.adData).build(), options, this);
    }
  }

  @Override
  public void interruptLoadAd() {
    // The failure is reported only on the first interruption. Later calls, or calls after
    // invalidateAd, are silent.
    if (!invalidated) {
      invalidateAd();
      mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void invalidateAd() {
    // The flag is set first so loader callbacks arriving after this point are dropped. Tracking is
    // then stopped and the loader released.
    invalidated = true;
    stopTracking();
    resourceLoader.release();
  }

  /**
   * Method that calls every time a resource is downloaded
   * successfully and converts computed resources to {@link #nativeAdData} a single object.
   *
   * The latter will call the callback to notify the callee that is ready to lazy rendering
   *
   * @param adData The model holding ad data
   */
  @Override
  public void onAllResourceLoaded(@NonNull final NativeAdData.AdData adData) {
    if (!invalidated) {
      // Stops the measurement started in loadAd. onFailedToLoad does the same, so both outcomes
      // close it.
      latency.stopCdnMeasure();

      final NativeAdData adModel = nativeAdData.newBuilder()
          .setAdData(adData)
          .build();

      // A null from the builder means the merged data is not usable, and it is reported as a load
      // failure. The previous nativeAdData is kept.
      if (adModel == null) {
        Logger.error("[Belbelix] fail to load resources");
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
      } else {
        nativeAdData = adModel;
        mediationListener.onBannerLoaded();
      }
    }
  }

  /**
   * This method protect the failure of resource downloader from whatever resource
   * was broken.
   *
   * The passed exception contains information that may be helpful for debugging
   *
   * @param e The exception thrown from any of the downloader methods
   */
  @Override
  public void onFailedToLoad(@NonNull IOException e) {
    if (!invalidated) {
      latency.stopCdnMeasure();

      Logger.error("[Belbelix] fail to load resources");
      mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }
  }

  @Override
  public void registerImpression(@NonNull View mainView) {
    // Visibility thresholds come from the stored impression options for this ad unit. The tracker
    // later calls recordImpression.
    impressionTrackerManager.add(mainView, this, adUnitStorage.getImpressionOptions(), visibilityChecker);
  }

  @Override
  public void registerClickViews(@NonNull Collection<View> clickables) {
    for (View view : clickables) {
      // Replaces any click listener already set on each view with this presenter.
      view.setOnClickListener(this);
    }
  }

  @Override
  public void setAdChoiceClick(@NonNull View view) {
    // Without ad choice data the view is left unchanged.
    final AdChoice adChoice = nativeAdData.getAdChoice();
    if (adChoice != null) {
      view.setOnClickListener(new OpenUrlClickListener(adChoice.getClickUrl()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopTracking() {
    // Clears the whole manager, not only views added by this presenter.
    impressionTrackerManager.clear();
  }

  /**
   * Reports the impression of the banner, unless the ad is invalidated
   */
  public void notifyShown() {
    if (!invalidated) {
      // An impression reported after invalidation is dropped.
      mediationListener.onBannerShow(callbacks.impressionUrls);
    }
  }

  /**
   * Handles the click event for banner display
   */
  public void handleClick() {
    if (!invalidated) {
      // Click and impression URLs are reported before the destination opens. A click after
      // invalidation does nothing.
      mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
      nativeAdData.openDestinationUrl(context);
    }
  }

  /**
   * This method can be used before {@code #loadAd()} was called
   * so to be able to know upfront the info to be used
   *
   * @return The model containing information for ad creatives
   */
  @Nullable
  @Override
  public NativeAssets getAssets() {
    // Before onAllResourceLoaded succeeds, this is the constructor item. Afterwards it is the
    // model merged with the loaded resources.
    return nativeAdData;
  }

  @Override
  public void recordImpression(@NonNull View mainView) {
    // Called by the impression tracker once the registered view meets the visibility rules.
    notifyShown();
  }

  @Override
  public void onClick(@NonNull View view) {
    handleClick();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public Latency getLatency() {
    // Builds a new Latency from the current measurements on every call.
    return latency.build();
  }
}

package com.belbelix.sdk.nativeassets;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.view.View;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.belbelix.sdk.utils.ApplicationUtils;

import java.util.Collection;

/**
 * Use this class as a wrapper for {@link NativeAssetsAdImpl} to be used by our API
 * for NativeAssets Ads, to manage the event lifecycle
 *
 */
class NativeAssetsAdWrapper implements NativeAssetsAd, LifecycleListener, NativeAssetsAdCallback {

  /** The internal ad implementation to be hidden by the event delegate */
  @NonNull private final NativeAssetsAdImpl adImpl;

  /** The reference of the handler that caches the ad implementation */
  @NonNull private final NativeAssetsAdCache adCache;

  /** Callback to notify about ad events */
  @Nullable private NativeAssetsAdCallback callback;

  /** Callbacks observing the activity lifecycle */
  @Nullable private LifecycleCallbacks lifecycleCallbacks;

  /** The activity that last loaded this ad, whose lifecycle is observed */
  @Nullable private Context lifecycleContext;

  /** Current on-going assets of this wrapper */
  @Nullable private NativeAssets assets;

  /** Confirmation that we recorded an impression to the ad */
  private boolean impressionRecorded;

  /**
   * Only available constructor
   * @param ad The internal implementation of native assets ad
   * @param adSource The internal cache holding this ad
   */
  NativeAssetsAdWrapper(@NonNull NativeAssetsAdImpl ad,
                        @NonNull NativeAssetsAdCache adSource) {
    this.adImpl = ad;
    this.adCache = adSource;
    // Takes over the implementation's callback so every ad event passes through this wrapper. The
    // wrapper tracks impressions before forwarding to the client callback.
    this.adImpl.setCallback(this);
  }

  void registerActivityLifecycle(@NonNull Context context) {
    final Application instance = ApplicationUtils.obtainFrom(context);

    if (instance != null) {
      // First unregister pending callbacks
      if (lifecycleCallbacks != null) {
        // Unbinds the old callbacks from this wrapper before unregistering, so at most one
        // registration ever points at it.
        instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks.bind(null));
      }

      // Setup new instance of callbacks
      lifecycleCallbacks = new LifecycleCallbacks().bind(this);
      instance.registerActivityLifecycleCallbacks(lifecycleCallbacks);
      lifecycleContext = context;

    } else {
      Logger.debug("Not possible to obtain Application instance from current Context. " +
          "Please don't forget to unregister");
    }
  }

  void unregisterActivityLifecycle(@NonNull Context context) {
    final Application instance = ApplicationUtils.obtainFrom(context);

    if (instance != null && lifecycleCallbacks != null) {
      // Cleared after unregistering, so a second unregister or a later destroy does nothing here.
      instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks.bind(null));
      lifecycleCallbacks = null;
      lifecycleContext = null;
    }
  }

  @Override
  @NonNull
  public String getAdUnitId() {
    return adImpl.getAdUnitId();
  }

  @Override
  @NonNull
  public Context getContext() {
    return adImpl.getContext();
  }

  @Override
  public boolean isReady() {
    return adImpl.isReady();
  }

  @RequiresPermission("android.permission.INTERNET")
  @UiThread
  public void loadAd() {
    adImpl.loadAd();
  }

  @Override
  @Nullable
  public NativeAssetsAdCallback getCallback() {
    return this.callback;
  }

  @Override
  public void setCallback(@Nullable NativeAssetsAdCallback callback) {
    this.callback = callback;
  }

  @Override
  @NonNull
  public NativeAssetsConfig getConfig() {
    return adImpl.getConfig();
  }

  @Override
  @Deprecated
  @UiThread
  public void reloadAd() {
    adImpl.reloadAd();
  }

  @Override
  public void registerViewForImpression(@NonNull View view) {
    adImpl.registerViewForImpression(view);
  }

  @Override
  public void registerViewsForClick(@NonNull Collection<View> views) {
    adImpl.registerViewsForClick(views);
  }

  @Override
  public void registerAdChoiceViewForClick(@NonNull View view) {
    adImpl.registerAdChoiceViewForClick(view);
  }

  @Override
  public void unregisterViews() {
    adImpl.unregisterViews();
  }

  @Override
  public void destroy() {
    // Only logs. Destruction proceeds whether or not an impression was recorded.
    if (adImpl.isReady() && !impressionRecorded) {
      Logger.warn("[NativeAssetsAd] Destroyed Ad has no recorded impression. " +
          "This behaviour may affect fillrate.");
    }

    // Removing from the cache after destroying keeps the pool from handing out a destroyed
    // instance. Detaching the callback stops further events from reaching this wrapper.
    adImpl.destroy();
    adCache.remove(adImpl.getAdUnitId());
    adImpl.setCallback(null);

    // The context still comes from the implementation after destroy.
    final Context context = getContext();
    unregisterActivityLifecycle(context);
  }

  @Override
  public void onAdLoaded(@NonNull NativeAssetsAd nativeAssetsAd,
                         @NonNull NativeAssets nativeAssets) {
    // Reset flags in case the adapter changes the ad instance on the fly
    if (assets != nativeAssets) {
      assets = nativeAssets;
      impressionRecorded = false;
    }

    // publish event finally
    if (callback != null) {
      callback.onAdLoaded(nativeAssetsAd, nativeAssets);
    }
  }

  @Override
  public void onAdFailed(@NonNull NativeAssetsAd nativeAssetsAd,
                         @NonNull ResponseStatus responseStatus) {
    // publish event finally
    if (callback != null) {
      callback.onAdFailed(nativeAssetsAd, responseStatus);
    }
  }

  @Override
  public void onAdOpened(@NonNull NativeAssetsAd nativeAssetsAd) {
    // Set flags
    impressionRecorded = true;

    // publish event finally
    if (callback != null) {
      callback.onAdOpened(nativeAssetsAd);
    }
  }

  @Override
  public void onAdClicked(@NonNull NativeAssetsAd nativeAssetsAd) {
    // Set flags
    impressionRecorded = true;

    // publish event finally
    if (callback != null) {
      callback.onAdClicked(nativeAssetsAd);
    }
  }

  public boolean hasImpression() {
    return impressionRecorded;
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    final Context context = lifecycleContext;

    // Only the destruction of the activity that last loaded this ad matters. Other activities are
    // ignored.
    if (activity.equals(context)) {
      // Views are always released so the destroyed activity is not held.
      adImpl.unregisterViews();

      // Ads without an impression stay cached for reuse. Ads that were shown are destroyed and
      // evicted.
      if (impressionRecorded) {
        adImpl.destroy();
        adCache.remove(adImpl.getAdUnitId());
        adImpl.setCallback(null);
      }

      unregisterActivityLifecycle(activity);
    }
  }
}

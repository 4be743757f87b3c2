package com.belbelix.sdk.nativeassets;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;

/**
 * A pool mechanism for native assets ads. Use {@link NativeAssetsAdPool#load(Context, String)}
 * to get a {@link NativeAssetsAd} instance.
 *
 * The returned {@link NativeAssetsAd} may be already loaded and ready to
 * be used immediately or required more time to be prepared for presenting.
 *
 * TIP. Use {@link NativeAssetsAd#setCallback(NativeAssetsAdCallback)} to
 * validate whether the returned ad is ready or require some time to get loaded.
 *
 * Use {@link NativeAssetsAd#isReady()} to check if {@link NativeAssetsAd} is ready to be presented.
 *
 * After usage, {@link NativeAssetsAd#destroy()} should always be called.
 *
 * Note: Internal cache will always return ad instances that are not destroyed.
 */
public class NativeAssetsAdPool {

  /**
   * One cache shared by every load call in the process. Wrappers are stored here and removed again
   * on destroy.
   */
  @NonNull private static final NativeAssetsAdCache cache = new NativeAssetsAdCache();

  private NativeAssetsAdPool() {
    // to disable instantiation
  }

  @NonNull
  @RequiresPermission("android.permission.INTERNET")
  @UiThread
  public static NativeAssetsAd load(@NonNull Context context,
                                    @NonNull String adUnitId) {

    return load(context, adUnitId, null, null);
  }

  @NonNull
  @RequiresPermission("android.permission.INTERNET")
  @UiThread
  public static NativeAssetsAd load(@NonNull Context context,
                                    @NonNull String adUnitId,
                                    @Nullable NativeAssetsAdCallback callback) {

    return load(context, adUnitId, null, callback);
  }

  @NonNull
  @RequiresPermission("android.permission.INTERNET")
  @UiThread
  public static NativeAssetsAd load(@NonNull Context context,
                                    @NonNull String adUnitId,
                                    @Nullable NativeAssetsConfig.Builder configBuilder) {

    return load(context, adUnitId, configBuilder, null);
  }

  @NonNull
  @RequiresPermission("android.permission.INTERNET")
  @UiThread
  public static NativeAssetsAd load(@NonNull Context context,
                                    @NonNull String adUnitId,
                                    @Nullable NativeAssetsConfig.Builder configBuilder,
                                    @Nullable NativeAssetsAdCallback callback) {

    // A null builder uses the shared DEFAULT config, with all prefetching off and no mediation
    // info.
    NativeAssetsConfig config = configBuilder == null
        ? NativeAssetsConfig.DEFAULT
        : configBuilder.build();

    // The cast holds because only NativeAssetsAdWrapper instances are put into the cache here. On
    // a hit, the earlier instance and its context are reused.
    NativeAssetsAdWrapper nativeAd = (NativeAssetsAdWrapper)cache.get(adUnitId, new NativeAssetsAdFactory(config));

    // Cache miss: create the implementation and wrapper, then store the wrapper so later loads for
    // this ad unit id find it.
    if (nativeAd == null) {
      AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);

      NativeAssetsAdImpl nativeAdImpl = new NativeAssetsAdImpl(context, adUnitId, config, adUnitStorage);
      nativeAd = new NativeAssetsAdWrapper(nativeAdImpl, cache);

      cache.put(nativeAd);
    }

    // Register the activity lifecycle of the context passed down to the pool, so that
    // the lifecycle can be unregistered and memory leaks avoided
    if (context instanceof Activity) {
      // Only Activity contexts get lifecycle callbacks. On a cache hit this replaces the
      // registration with one for the new activity.
      nativeAd.registerActivityLifecycle(context);
    }

    // Replaces any earlier callback, even with null. Only the latest caller is notified.
    nativeAd.setCallback(callback);
    // Called on cache hits too, so an already loaded instance is still asked to load.
    nativeAd.loadAd();

    return nativeAd;
  }
}

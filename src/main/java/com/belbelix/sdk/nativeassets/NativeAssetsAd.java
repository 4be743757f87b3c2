package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;

import java.util.Collection;

/**
 * A Native Assets custom ad representation, returned by an
 * {@link com.belbelix.sdk.nativeassets.NativeAssetsAdPool} for a given ad unit id.
 */
public interface NativeAssetsAd extends Ad {

  /**
   * Destroys current instance and any resources owned.
   * Destroyed instances cannot be reused.
   *
   * Warning: Do not reuse destroyed instances or call this method on instance you received
   * from {@link NativeAssetsAdPool}, cause this will lead to unexpected behaviour.
   */
  void destroy();

  /**
   * @return the current {@link NativeAssetsAdCallback} associated with this ad.
   * May return {@code null} if no callback was set.
   */
  @Nullable
  NativeAssetsAdCallback getCallback();

  /**
   * Sets a callback, to be notified when an ad is loaded or fails. There must be only one
   * callback/listener at a time.
   * @param callback a callback object.
   */
  void setCallback(@Nullable NativeAssetsAdCallback callback);

  /**
   * @return the {@link NativeAssetsConfig} associated with this ad.
   */
  @NonNull
  NativeAssetsConfig getConfig();

  /**
   * Manually reloads the ad content
   */
  @Override
  @Deprecated
  @UiThread
  void reloadAd();

  /**
   * Register the main view for impression recording.
   *
   * @param view Main view for impression tracking.
   */
  void registerViewForImpression(@NonNull View view);

  /**
   * @param views List of views to be clickable.
   */
  void registerViewsForClick(@NonNull Collection<View> views);

  /**
   * @param view AdChoice icon view to track clicks.
   */
  void registerAdChoiceViewForClick(@NonNull View view);

  /**
   * Disable listener for impressions and click events
   */
  void unregisterViews();
}

package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoaderOptions;

/**
 * A config holding the prefetch options and mediation info for native assets.
 *
 * For integration without custom options use the static {@link NativeAssetsConfig#DEFAULT} config.
 *
 */
public class NativeAssetsConfig {

  /**
   * Default resource configuration for the requirements of pooled ads
   */
  @NonNull private static final NativeAdResourceLoaderOptions DEFAULT_OPTIONS =
      new NativeAdResourceLoaderOptions(false, false, false);

  /**
   * Reference of DEFAULT implementation of this class cause it will be
   * very common to be used
   */
  @NonNull static final NativeAssetsConfig DEFAULT =
      new NativeAssetsConfig(DEFAULT_OPTIONS, null);

  /**
   * The prefetch option handler
   */
  @NonNull final NativeAdResourceLoaderOptions options;

  /**
   * Takes part only in equals and hashCode. This lets two configs that differ only in mediation
   * info map to different cache entries.
   */
  @Nullable private final MediationInfo mediationInfo;

  /**
   * This is only a private constructor, thus NativeAssetsConfig can only be instantiated
   * using Builder
   * @param options The prefetching options
   */
  private NativeAssetsConfig(@NonNull NativeAdResourceLoaderOptions options,
                             @Nullable MediationInfo mediationInfo) {
    // Fields are final and set once. Instances come only from Builder or DEFAULT.
    this.options = options;
    this.mediationInfo = mediationInfo;
  }

  /**
   * @return {@code true} ICON is set to be pre-fetched, otherwise returns false
   */
  public boolean prefetchIcon() {
    return options.prefetchIcon;
  }

  /**
   * @return {@code true} if IMAGE is set to be pre-fetched, otherwise returns false
   */
  public boolean prefetchImage() {
    return options.prefetchImage;
  }

  /**
   * @return {@code true} if ADCHOICE_ICON is set to be pre-fetched, otherwise returns false
   */
  public boolean prefetchAdChoiceIcon() {
    return options.prefetchAdChoiceIcon;
  }

  /**
   * Computes the hashCode from the options and the mediation info.
   * @return The calculated hashCode
   */
  @Override
  public int hashCode() {
    // Must agree with equals. Configs are handed to the pool cache factory alongside the ad unit
    // id, so unequal hashes for equal configs would break lookups.
    int result = options.hashCode();
    result = 31 * result + (mediationInfo != null ? mediationInfo.hashCode() : 0);
    return result;
  }

  /**
   * Use the same impl as {@link NativeAdResourceLoaderOptions}, so we can use it
   * as a key for caching
   * @param o The object to compare with
   * @return {@code true} if the object to compare is the same with current,
   *     otherwise returns false
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NativeAssetsConfig that = (NativeAssetsConfig)o;

    if (!options.equals(that.options)) return false;
    // Null-safe comparison. Two configs with null mediation info are equal when their options are
    // equal.
    return !(mediationInfo != null ? !mediationInfo.equals(that.mediationInfo) : that.mediationInfo != null);

  }

  /**
   * A builder for NativeAssetsConfig
   * - Use the provided fluid interface to set different configuration to {@link NativeAssetsConfig}
   * - Set {@link #prefetchIcon(boolean)}    ::= if the according resource must be pre-fetched. Default {@code false}
   * - Set {@link #prefetchImage(boolean)}   ::= if the according resource must be pre-fetched. Default {@code false}
   * - Set {@link #prefetchAdChoiceIcon(boolean)} ::= if the according resource must be pre-fetched. Default {@code false}
   * - Set {@link #setMediationInfo(MediationInfo)} ::= mediation info of the third parties that mediate Belbelix
   *
   */
  public static class Builder {

    /**
     * The prefetch option for {@link NativeAssetsConfig}, if set to true the information
     * will be pre-fetched, otherwise it will not
     */
    @Nullable private Boolean icon;

    /**
     * The prefetch option for {@link NativeAssetsConfig}, if set to true the information
     * will be pre-fetched, otherwise it will not
     */
    @Nullable private Boolean image;

    /**
     * The prefetch option for adchoice image, if set to true the information
     * will be pre-fetched, otherwise it will not
     */
    @Nullable private Boolean adChoiceIcon;

    /**
     * The {@link MediationInfo} of the mediating third party
     */
    @Nullable private MediationInfo mediationInfo;

    /**
     * Only available constructor
     * Default arguments are set to all false
     */
    public Builder() {
      // public empty constructor
    }

    /**
     * Sets new configuration to set if the icon must be pre-fetched. Default is {@code false}.
     * @param prefetchIcon True if the icon must be pre-fetched, otherwise false
     * @return The current config instance of builder
     */
    @NonNull
    public Builder prefetchIcon(boolean prefetchIcon) {
      // Stored as a Boolean so build can tell an unset option, null, from an explicit false.
      this.icon = prefetchIcon;
      return this;
    }

    /**
     * Sets new configuration to set if the image must be pre-fetched. Default is {@code false}.
     * @param prefetchImage True if the image must be pre-fetched, otherwise false
     * @return The current config instance of builder
     */
    @NonNull
    public Builder prefetchImage(boolean prefetchImage) {
      this.image = prefetchImage;
      return this;
    }

    /**
     * Sets new configuration to set if the Ad Choice image must be pre-fetched. Default is {@code false}.
     * @param prefetchAdChoiceIcon True if the Ad Choice image must be pre-fetched, otherwise false
     * @return The current config instance of builder
     */
    @NonNull
    public Builder prefetchAdChoiceIcon(boolean prefetchAdChoiceIcon) {
      this.adChoiceIcon = prefetchAdChoiceIcon;
      return this;
    }

    /**
     * Sets the mediation info of the mediating third party. Default is {@code null}.
     * @param mediationInfo {@link MediationInfo}
     * @return The current config instance of builder
     */
    @NonNull
    public Builder setMediationInfo(@Nullable MediationInfo mediationInfo) {
      this.mediationInfo = mediationInfo;
      return this;
    }

    /**
     * Builds the current state of configuration into new config instance
     * @return A new {@link NativeAssetsConfig}
     */
    @NonNull
    public NativeAssetsConfig build() {
      // Unset options become false. The builder's own fields are overwritten, so later builds also
      // see false rather than null.
      if (icon == null) {
        icon = false;
      }
      if (image == null) {
        image = false;
      }
      if (adChoiceIcon == null) {
        adChoiceIcon = false;
      }

      // Each build creates new options and a new config. Later builder changes never affect
      // configs already built.
      NativeAdResourceLoaderOptions prefetchOptions =
          new NativeAdResourceLoaderOptions(icon, image, adChoiceIcon);

      // The builder keeps its reference to the MediationInfo given to setMediationInfo. Every
      // config built from it shares that object.
      return new NativeAssetsConfig(prefetchOptions, mediationInfo);
    }
  }
}

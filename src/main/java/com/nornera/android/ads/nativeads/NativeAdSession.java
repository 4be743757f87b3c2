/*
 * Pairs a NativeAd with its NativeListAdConfig in an AdMappingResult. The generic getConfig and
 * getAdRequest overrides delegate to typed getters that cast what the superclass holds.
 */
package com.nornera.android.ads.nativeads;

import com.nornera.android.ads.core.AdConfigModel;
import com.nornera.android.ads.core.AdMappingResult;
import com.nornera.android.ads.private_.AdContent;
import com.nornera.android.ads.private_.NativeAd;

public class NativeAdSession
    extends AdMappingResult
{

  @Override
  public AdConfigModel getConfig()
  {
    return getNativeConfig();
  }

  @Override
  public AdContent getAdRequest()
  {
    return getAd();
  }

  public NativeAdSession(NativeAd nativeAd, NativeListAdConfig adConfig)
  {
    super(nativeAd, adConfig);
  }

  public NativeAd getAd()
  {
    // This must call super, since getAdRequest here would loop back through getAd.
    return (NativeAd) super.getAdRequest();
  }

  public NativeListAdConfig getNativeConfig()
  {
    return (NativeListAdConfig) config;
  }
}

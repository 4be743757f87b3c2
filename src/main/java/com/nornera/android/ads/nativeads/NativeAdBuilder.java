/*
 * Turns a NativeViewBinder into a NativeAdRenderer. setBinder must come before build, because
 * build hands the binder held at that moment to a new renderer, and each build call returns a
 * fresh renderer.
 */
package com.nornera.android.ads.nativeads;

import com.nornera.android.ads.AdBuilder;
import com.nornera.android.ads.core.AbstractAdView;
import com.nornera.android.ads.private_.AdContent;

public class NativeAdBuilder
    implements AdBuilder
{

  private NativeViewBinder binder;

  @Override
  public AdBuilder configure(AdContent adContent)
  {
    return withConfig(adContent);
  }

  public NativeAdBuilder setBinder(NativeViewBinder binder)
  {
    this.binder = binder;
    return this;
  }

  public NativeAdBuilder withConfig(AdContent adContent)
  {
    return this;
  }

  @Override
  public AbstractAdView build()
  {
    return new NativeAdRenderer(binder);
  }

}

/*
 * Renders a NativeAd into the views a NativeViewBinder supplies and reports clicks on them. bindAd
 * makes a new TouchTracker for the container. It then fetches a NativeViewCache stored on the
 * container's tag, which fills texts and images, sets the enabled state and attaches the shared
 * click listener. The listener turns the clicked view into an element tag and reports it through
 * onAdClicked only after a recent touch. unbindAd re-enables the call-to-action and container so
 * the views can be reused for the next ad.
 */
package com.nornera.android.ads.nativeads;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornera.android.ads.R;
import com.nornera.android.ads.core.AbstractAdView;
import com.nornera.android.ads.core.AdTracker;
import com.nornera.android.ads.private_.NativeAd;
import com.nornera.android.ads.private_.TouchTracker;
import com.nornera.android.ads.util.ImageViewDownloadManager;
import com.nornera.android.core.log.DevLogger;

public class NativeAdRenderer
    extends  AbstractAdView<NativeAd>
{

  /**
   * The constructor sets this to true, so bind attaches the listener and touch tracking to every
   * child view, not only the container.
   */
  private boolean clickRequiresTouch;
  private NativeViewBinder binder;
  /**
   * One listener instance serves every bound view and reads the touchTracker field when a click
   * happens, not when it is attached.
   */
  private View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // A click counts only when the current tracker reports a recent touch; otherwise it is just
      // logged.
      if (touchTracker.wasRecentlyTouched())
      {
        final String clickedElementTag;

        // Views are compared by identity in this fixed order, so a view the binder returns for two
        // roles gets the first matching tag. For example, a call-to-action that is also the
        // container reports call_to_action.
        if (v.equals(binder.getCallToAction()))
        {
          clickedElementTag = "call_to_action";
        }
        else if (v.equals(binder.getTitle()))
        {
          clickedElementTag = "title";
        }
        else if (v.equals(binder.getDescription()))
        {
          clickedElementTag = "description";
        }
        else if (v.equals(binder.getHighlightText()))
        {
          clickedElementTag = "highlight_text";
        }
        else if (v.equals(binder.getExpirationText()))
        {
          clickedElementTag = "expiration_text";
        }
        else if (v.equals(binder.getImage()))
        {
          clickedElementTag = "image_url";
        }
        else if (v.equals(binder.getIcon()))
        {
          clickedElementTag = "icon_url";
        }
        else if (v.equals(binder.getContainer()))
        {
          clickedElementTag = "container";
        }
        else
        {
          // A view the binder does not hold gets no tag, and the click is dropped without an
          // event.
          clickedElementTag = null;
        }

        if (clickedElementTag != null)
        {
          NativeAd ad = getAd();
          onAdClicked(ad, AdTracker.buildClickEvent(ad, clickedElementTag));
        }
      }
      else
      {
        DevLogger.i("Click dismissed because the AdView was not recently touched.");
      }
    }
  };
  /**
   * Replaced on each bindAd and null before the first one.
   */
  private TouchTracker touchTracker;

  public NativeAdRenderer(NativeViewBinder binder)
  {
    this.binder = binder;
    setClickRequiresTouch(true);
  }

  @Override
  protected View getAdView()
  {
    return binder.getContainer();
  }

  @Override
  protected void bindAd(@NonNull NativeAd ad)
  {
    // A new tracker on each bind means that, after a rebind, only touches seen by this tracker let
    // clicks through.
    touchTracker = new TouchTracker(binder.getContainer());

    // Repeated binds to the same container reuse the views looked up on the first bind.
    // isAdViewEnabled(ad) decides whether the container and call-to-action accept clicks.
    NativeViewCache.getOrCreate(binder)
        .bind(ad, clickRequiresTouch, clickListener, touchTracker, isAdViewEnabled(ad));

    onAdBound(ad);
  }

  @Override
  public boolean supportsType(String type)
  {
    // Only the exact string native matches, and a null type throws NullPointerException.
    return type.equals("native");
  }

  @Override
  public void unbindAd()
  {
    // getOrCreate builds a cache here if the container was never bound.
    NativeViewCache.getOrCreate(binder).enableCallToAction();
    getAdView().setEnabled(true); // Enable the ad view for the next time
  }

  /**
   * Defines if the child views of the native ad get the click listener and the touch tracking.
   *
   * @param clickRequiresTouch whether the child views register clicks and touches.
   */
  private void setClickRequiresTouch(boolean clickRequiresTouch)
  {
    this.clickRequiresTouch = clickRequiresTouch;
  }

  /**
   * Holds the binder's views, looked up once and then kept on the container's tag.
   */
  @VisibleForTesting
  private static class NativeViewCache
  {
    private TextView ctaView;
    @VisibleForTesting
    TextView titleView;
    private TextView descriptionView;
    private TextView highlightView;
    private TextView expirationView;
    private ImageView imageView;
    private ImageView iconView;
    private View container;

    public static NativeViewCache getOrCreate(NativeViewBinder nativeViewBinder)
    {
      View view = nativeViewBinder.getContainer();
      // The key is a resource id, so a plain setTag on the container does not overwrite the cache.
      // The first binder seen for a container fixes which views are cached.
      if (view.getTag(R.id.ilm_native_ad) == null)
      {
        view.setTag(R.id.ilm_native_ad, new NativeViewCache(nativeViewBinder));
      }
      return (NativeViewCache) view.getTag(R.id.ilm_native_ad);
    }

    private NativeViewCache(NativeViewBinder nativeViewBinder)
    {
      container = nativeViewBinder.getContainer();
      titleView = nativeViewBinder.getTitle();
      descriptionView = nativeViewBinder.getDescription();
      highlightView = nativeViewBinder.getHighlightText();
      expirationView = nativeViewBinder.getExpirationText();
      imageView = nativeViewBinder.getImage();
      iconView = nativeViewBinder.getIcon();
      ctaView = nativeViewBinder.getCallToAction();
    }

    /**
     * Null views are skipped, and touch tracking is added only when a tracker is given.
     */
    private static void bindClick(View view, View.OnClickListener listener, TouchTracker touchTracker)
    {
      if (view != null)
      {
        view.setClickable(true);
        view.setOnClickListener(listener);

        if (touchTracker != null)
        {
          touchTracker.track(view);
        }
      }
    }

    /**
     * A null or empty text hides the view with GONE; other text is parsed as HTML, so "<b>50%</b>"
     * shows bold and makes the view visible.
     */
    private static void setHtmlText(TextView view, String text)
    {
      if (view != null)
      {
        if (TextUtils.isEmpty(text))
        {
          view.setVisibility(View.GONE);
        }
        else
        {
          view.setText(Html.fromHtml(text));
          view.setVisibility(View.VISIBLE);
        }
      }
    }

    /**
     * Follows the same rule as setHtmlText: a null or empty URL hides the view, and any other URL
     * is loaded and the view is shown.
     */
    private static void loadImage(ImageView view, String url)
    {
      if (view != null)
      {
        if (TextUtils.isEmpty(url))
        {
          view.setVisibility(View.GONE);
        }
        else
        {
          ImageViewDownloadManager.with(view.getContext())
              .load(url)
              .into(view);
          view.setVisibility(View.VISIBLE);
        }
      }
    }

    public void bind(NativeAd nativeAd, boolean clickRequiresTouch, View.OnClickListener listener,
        TouchTracker touchTracker, boolean enableCallToAction)
    {
      // Child views get listeners only under this flag, while the container always gets one below.
      if (clickRequiresTouch)
      {
        bindClick(titleView, listener, touchTracker);
        bindClick(descriptionView, listener, touchTracker);
        bindClick(highlightView, listener, touchTracker);
        bindClick(ctaView, listener, touchTracker);
        bindClick(expirationView, listener, touchTracker);
        bindClick(imageView, listener, touchTracker);
        bindClick(iconView, listener, touchTracker);
      }

      // The container and the call-to-action share one enabled state for this ad.
      container.setEnabled(enableCallToAction);
      if (ctaView != null)
      {
        ctaView.setEnabled(enableCallToAction);
      }
      container.setOnClickListener(listener);

      // A null title stays null so the view hides, because String.valueOf on null would show the
      // text "null".
      setHtmlText(titleView, nativeAd.getTitle() == null ? null : String.valueOf(nativeAd.getTitle()));
      setHtmlText(descriptionView, nativeAd.getDescription());
      setHtmlText(highlightView, nativeAd.getHighlightText());
      setHtmlText(expirationView, nativeAd.getExpirationText());
      setHtmlText(ctaView, nativeAd.getCallToAction());

      // The icon falls back to the image only when its URL is null; an empty icon URL is kept and
      // hides the icon view.
      loadImage(imageView, nativeAd.getImageUrl());
      // Falls back to the image when the ad has no icon
      loadImage(iconView, nativeAd.getIconUrl() != null ? nativeAd.getIconUrl() : nativeAd.getImageUrl());
    }

    /**
     * Resets only the call-to-action; unbindAd enables the container itself.
     */
    void enableCallToAction()
    {
      if (ctaView != null)
      {
        ctaView.setEnabled(true);
      }
    }
  }
}

/*
 * Renders a native ad's assets into a view tree inflated from the binder's layout. bindView caches
 * one NativeAdViewHolder per root view, removes old click listeners, fills text, rating and image
 * views, then shows the holder's main view. An image comes from the ad's bitmap, drawable or URL.
 * URLs are fetched through Volley's ImageLoader, and pendingImageUrls records the latest URL per
 * ImageView so that a late download for a recycled view is dropped. Lookups by asset key and the
 * clickable-view list go through the cached holder, so they return null until bindView has run for
 * that root.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.volley.VolleyError;
import com.nordenor.android.sdk.volley.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Allows you to specify how an {@link AdClientNativeAd} is rendered on a
 * given view hierarchy.
 */
public class AdClientNativeAdRenderer {

    /**
     * Views are held weakly, and each holder as long as its view is in the map.
     */
    private final WeakHashMap<View, NativeAdViewHolder> viewHolders;
    /**
     * The image URL each view waits for. A download that finishes for any other URL is dropped.
     */
    private final WeakHashMap<ImageView, String> pendingImageUrls = new WeakHashMap<>();
    /**
     * Supplies the layout id, the asset-key-to-view-id mapping and the clickable views; it is
     * fixed at construction.
     */
    private final AdClientNativeAdBinder binder;
    /**
     * Optional; every use is null-checked, so leaving it unset only drops the image success,
     * failure and need-to-show reports.
     */
    private ClientNativeAdImageListener imageListener;

    /**
     * Read on each bind, so a change affects only ads bound afterwards; when false, URL images are
     * not downloaded and the listener gets onNeedToShowImage instead.
     */
    private boolean showImagesAutomatically = true;

    /**
     * Creates a ad renderer using the given binding parameters.
     *
     * @param binder  Binder to use.
     */
    public AdClientNativeAdRenderer(final AdClientNativeAdBinder binder) {
        this.binder = binder;
        this.viewHolders = new WeakHashMap<View, NativeAdViewHolder>();
    }

    /**
     * Sets showing images automatically
     *
     * @param showImages show images on set state
     */
    public void setShowImagesAutomatically(boolean showImages) {
        this.showImagesAutomatically = showImages;
    }

    /**
     * Sets listener for managing images
     *
     * @param clientNativeAdImageListener the listener
     */
    public void setClientNativeAdImageListener(ClientNativeAdImageListener clientNativeAdImageListener) {
        this.imageListener = clientNativeAdImageListener;
    }

    /**
     * @return The binder that this ad renderer is using.
     */
    public AdClientNativeAdBinder getBinder() {
        return this.binder;
    }

    /**
     * Inflates the given layout and creates the ad view.
     *
     * @param context current context
     * @param parent  will be used to inflate the layout with
     */
    public AdClientNativeAdView createAdView(final Context context, final ViewGroup parent) {
        // attachToRoot is false, so parent only supplies layout params and the caller adds the
        // view to the hierarchy.
        View inflatedView = LayoutInflater.from(context).inflate(binder.getLayoutId(), parent, false);
        // No holder is built here; the first bindView on this view creates and caches it.
        return new AdClientNativeAdView(context, inflatedView);
    }

    /**
     * Returns true if the binder maps the given asset key to a view id.
     */
    boolean hasAsset(final String assetID) {
        // Only a positive view id counts as mapped; a zero or negative id from the binder means
        // the layout has no view for that asset.
        return this.binder.getViewId(assetID) > 0;
    }

    /**
     * Renders an ad onto the given {@link AdClientNativeAdView}.
     */
    void bindView(final AdClientNativeAdView nativeAdView,
                  final AdClientNativeAd nativeAd) {
        // Keyed by root view, so a recycled view reuses the child views resolved on its first bind
        // instead of searching the tree again.
        NativeAdViewHolder viewHolder = viewHolders.get(nativeAdView);

        if (viewHolder == null) {
            // Built once per root view; later binds on the same view skip this.
            viewHolder = NativeAdViewHolder.fromViewBinder(nativeAdView, binder);
            viewHolders.put(nativeAdView, viewHolder);
        }

        // Runs before assets are bound, so the listeners a recycled view held for its previous ad
        // are gone and only listeners set later stay active.
        clearClickListeners(nativeAdView);

        // Assets are filled first and the main view is made visible afterwards, so it is never
        // shown with half-bound content.
        bindAssets(viewHolder, nativeAd);
        // The visibility is applied only to the holder's main view; individual asset views keep
        // what bindAssets gave them.
        setViewVisibility(viewHolder, View.VISIBLE);
    }

    private void bindAssets(NativeAdViewHolder nativeAdViewHolder,
                            AdClientNativeAd nativeAd) {

        // A missing or empty text asset leaves its view INVISIBLE, which keeps its space in the
        // layout, rather than GONE.
        setTextOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.TITLE_TEXT_ASSET),
                nativeAd.getTextAsset(AdClientNativeAd.TITLE_TEXT_ASSET));

        setTextOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.SUBTITLE_TEXT_ASSET),
                nativeAd.getTextAsset(AdClientNativeAd.SUBTITLE_TEXT_ASSET));

        setTextOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.DESCRIPTION_TEXT_ASSET),
                nativeAd.getTextAsset(AdClientNativeAd.DESCRIPTION_TEXT_ASSET));

        setTextOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.CALL_TO_ACTION_TEXT_ASSET),
                nativeAd.getTextAsset(AdClientNativeAd.CALL_TO_ACTION_TEXT_ASSET));

        // When the ad has no sponsored text, the holder's own sponsoredText is shown in its place,
        // so that view is hidden only if both are empty.
        setTextOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.SPONSORED_ASSET),
                !TextUtils.isEmpty(nativeAd.getTextAsset(AdClientNativeAd.SPONSORED_ASSET)) ?
                        nativeAd.getTextAsset(AdClientNativeAd.SPONSORED_ASSET) : nativeAdViewHolder.sponsoredText);
        setTextOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.AGE_TEXT_ASSET),
                nativeAd.getTextAsset(AdClientNativeAd.AGE_TEXT_ASSET));

        setTextOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.WARNING_TEXT_ASSET),
                nativeAd.getTextAsset(AdClientNativeAd.WARNING_TEXT_ASSET));

        // The rating arrives as a text asset and is parsed by setRatingOrHide.
        setRatingOrHide(nativeAdViewHolder.getViewByKey(AdClientNativeAd.RATING_ASSET),
                nativeAd.getTextAsset(AdClientNativeAd.RATING_ASSET));

        // The branch runs only when the layout maps the icon to an ImageView; a missing or
        // differently typed view is left untouched.
        if (nativeAdViewHolder.getViewByKey(AdClientNativeAd.ICON_IMAGE_ASSET) != null &&
                nativeAdViewHolder.getViewByKey(AdClientNativeAd.ICON_IMAGE_ASSET) instanceof ImageView) {
            final ImageView iconImageView = (ImageView)
                    nativeAdViewHolder.getViewByKey(AdClientNativeAd.ICON_IMAGE_ASSET);
            // Clearing to transparent first stops a recycled view from showing the previous ad's
            // icon while the new one loads.
            iconImageView.setImageResource(android.R.color.transparent);
            // Dropping the pending URL makes any download still running for the previous ad
            // ignored when it returns.
            pendingImageUrls.remove(iconImageView);

            if (nativeAd.getImageAsset(AdClientNativeAd.ICON_IMAGE_ASSET) != null) {
                // Sources are tried in order bitmap, drawable, URL. For example, an asset with
                // both a drawable and a URL shows the drawable at once and starts no download.
                if (nativeAd.getImageAsset(AdClientNativeAd.ICON_IMAGE_ASSET).getBitmap() != null)
                    iconImageView.setImageBitmap(nativeAd.getImageAsset(AdClientNativeAd.ICON_IMAGE_ASSET).getBitmap());
                else if (nativeAd.getImageAsset(AdClientNativeAd.ICON_IMAGE_ASSET).getDrawable() != null)
                    iconImageView.setImageDrawable(nativeAd.getImageAsset(AdClientNativeAd.ICON_IMAGE_ASSET).getDrawable());
                else if (!TextUtils.isEmpty(nativeAd.getImageAsset(AdClientNativeAd.ICON_IMAGE_ASSET).getUrl()))
                    loadImage(iconImageView, nativeAd.getImageAsset(AdClientNativeAd.ICON_IMAGE_ASSET).getUrl(), showImagesAutomatically);

                // The view is made visible whenever the asset exists, even if it has no bitmap,
                // drawable or URL and so stays transparent.
                iconImageView.setVisibility(View.VISIBLE);
            }
        }

        // Same flow as the icon, applied to the privacy icon view.
        if (nativeAdViewHolder.getViewByKey(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET) != null &&
                nativeAdViewHolder.getViewByKey(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET) instanceof ImageView) {
            final ImageView privIconImageView = (ImageView)
                    nativeAdViewHolder.getViewByKey(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET);
            privIconImageView.setImageResource(android.R.color.transparent);
            // As for the icon, this cancels interest in any download started for the previous ad.
            pendingImageUrls.remove(privIconImageView);

            if (nativeAd.getImageAsset(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET) != null) {
                // Unlike the other images, when no bitmap, drawable or URL is present the click
                // listener on this view is removed.
                if (nativeAd.getImageAsset(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET).getBitmap() != null)
                    privIconImageView.setImageBitmap(nativeAd.getImageAsset(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET).getBitmap());
                else if (nativeAd.getImageAsset(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET).getDrawable() != null)
                    privIconImageView.setImageDrawable(nativeAd.getImageAsset(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET).getDrawable());
                else if (!TextUtils.isEmpty(nativeAd.getImageAsset(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET).getUrl()))
                    loadImage(privIconImageView, nativeAd.getImageAsset(AdClientNativeAd.PRIVACY_ICON_IMAGE_ASSET).getUrl(), showImagesAutomatically);
                else privIconImageView.setOnClickListener(null);

                // Shown whenever the privacy asset exists, whichever branch above ran.
                privIconImageView.setVisibility(View.VISIBLE);
            }
        }

        // The main image follows the same order as the icon: bitmap, drawable, then URL.
        if (nativeAdViewHolder.getViewByKey(AdClientNativeAd.MAIN_IMAGE_ASSET) != null &&
                nativeAdViewHolder.getViewByKey(AdClientNativeAd.MAIN_IMAGE_ASSET) instanceof ImageView) {
            final ImageView mainImageView = (ImageView)
                    nativeAdViewHolder.getViewByKey(AdClientNativeAd.MAIN_IMAGE_ASSET);
            mainImageView.setImageResource(android.R.color.transparent);
            // Removed before any new request, so only a download started by this bind can set the
            // image.
            pendingImageUrls.remove(mainImageView);

            if (nativeAd.getImageAsset(AdClientNativeAd.MAIN_IMAGE_ASSET) != null) {
                if (nativeAd.getImageAsset(AdClientNativeAd.MAIN_IMAGE_ASSET).getBitmap() != null)
                    mainImageView.setImageBitmap(nativeAd.getImageAsset(AdClientNativeAd.MAIN_IMAGE_ASSET).getBitmap());
                else if (nativeAd.getImageAsset(AdClientNativeAd.MAIN_IMAGE_ASSET).getDrawable() != null)
                    mainImageView.setImageDrawable(nativeAd.getImageAsset(AdClientNativeAd.MAIN_IMAGE_ASSET).getDrawable());
                else if (!TextUtils.isEmpty(nativeAd.getImageAsset(AdClientNativeAd.MAIN_IMAGE_ASSET).getUrl()))
                    loadImage(mainImageView, nativeAd.getImageAsset(AdClientNativeAd.MAIN_IMAGE_ASSET).getUrl(), showImagesAutomatically);
                // Visible once the asset exists, even if the image is still downloading or never
                // arrives.
                mainImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Missing views and views that are not TextViews are skipped silently, so a layout may leave
     * out any text asset.
     */
    private void setTextOrHide(final View view, final String text) {
        if (view == null) return;
        if (!(view instanceof TextView)) return;

        final TextView textView = (TextView) view;
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setText(null);
            textView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Example traces: "4.5" shows 4.5 of 5 stars as a read-only indicator; "0" or "-2" hides the
     * bar; "abc" is logged, resets the rating to 0 and hides the bar.
     */
    private void setRatingOrHide(final View view, final String text) {
        if (view == null) return;
        if (!(view instanceof RatingBar)) return;

        final RatingBar ratingBar = (RatingBar) view;

        if (!TextUtils.isEmpty(text)) {
            try {
                float rating = Float.parseFloat(text);
                if (rating > 0) {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setIsIndicator(true);
                    ratingBar.setNumStars(5);
                    ratingBar.setRating(rating);
                } else {
                    ratingBar.setVisibility(View.INVISIBLE);
                }
            } catch (final NumberFormatException e) {
                AdClientLog.d("AdClientSDK", "Cannot parse rating value: " + text, e);
                ratingBar.setRating(0);
                ratingBar.setVisibility(View.INVISIBLE);
            }
        } else {
            ratingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Synchronized on the renderer. Failures are reported rather than thrown: a missing or
     * non-ImageView view gives VIEW_IS_NULL with a null view, and an empty URL gives
     * INCORRECT_IMAGE_PATH.
     */
    synchronized void loadImage(View view, final String url, boolean isShowImage) {
        if (view == null || !(view instanceof ImageView)) {
            if (imageListener != null)
                imageListener.onShowImageFailed(null, url,
						new ImageDisplayError(ImageDisplayError.ErrorType.VIEW_IS_NULL));
            return;
        }

        final ImageView imageView = (ImageView) view;

        // A null or empty URL clears the current bitmap before reporting, so no stale image stays
        // behind.
        if (url == null || url.length() <= 0) {
            imageView.setImageBitmap(null);
            if (imageListener != null)
                imageListener.onShowImageFailed(imageView, url,
						new ImageDisplayError(ImageDisplayError.ErrorType.INCORRECT_IMAGE_PATH));
            return;
        }

        if (isShowImage) {
            // One loader is obtained per call from the view's context through VolleyNetworkUtils.
            ImageLoader imageLoader = VolleyNetworkUtils.getImageLoader(imageView.getContext());
            // Recorded before get, because Volley's ImageLoader may call onResponse before get
            // returns when the bitmap is already cached, and that response must pass the URL
            // check.
            pendingImageUrls.put(imageView, url);
            // The view's current width and height are passed as the size limits; before layout
            // both are 0.
            imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    // Only a non-null bitmap for the URL the view still waits for is shown and
                    // reported as a success.
                    if (imageContainer.getBitmap() != null && url.equals(pendingImageUrls.get(imageView))) {
                        imageView.setImageBitmap(imageContainer.getBitmap());
                        if (imageListener != null)
                            imageListener.onShowImageSuccess(imageView, url);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failed download clears the image and reports a NETWORK error, unless the
                    // view has moved on to another image.
                    if (!url.equals(pendingImageUrls.get(imageView)))
                        return;
                    imageView.setImageDrawable(null);
                    if (imageListener != null)
                        imageListener.onShowImageFailed(imageView, url, new ImageDisplayError(ImageDisplayError.ErrorType.NETWORK));
                }
            }, imageView.getWidth(), imageView.getHeight());
        } else if (imageListener != null) {
            // With automatic display off the view keeps its transparent placeholder and the
            // listener decides when to load; with no listener nothing further happens.
            imageListener.onNeedToShowImage(imageView, url);
        }
    }

    private void setViewVisibility(@NonNull final NativeAdViewHolder viewHolder,
                                   final int visibility) {
        // A holder without a main view makes this a no-op.
        if (viewHolder.mainView != null) {
            viewHolder.mainView.setVisibility(visibility);
        }
    }

    /**
     * Returns a view from the view hierarchy that was inflated by this renderer
     *
     * @param rootView the base view inflated by this renderer
     * @param assetKey the key of the view to retrieve from the renderer's binding
     */
    public View getViewByKey(final View rootView, final String assetKey) {
        // Returns null for a view not bound by bindView.
        NativeAdViewHolder viewHolder = viewHolders.get(rootView);
        // Null means this root was never bound through bindView on this renderer.
        if (viewHolder != null)
            return viewHolder.getViewByKey(assetKey);
        else
            return null;
    }

    /**
     * Covers the root and every descendant, so any click listener set anywhere in the tree is
     * removed.
     */
    private void clearClickListeners(View rootView) {
        // The list is built in full before any listener is cleared.
        final List<View> children = collectSubviews(rootView);
        for (View v : children) {
            // Views with id 1001 keep their click listener.
            if (v.getId() == 1001) continue;
            v.setOnClickListener(null);
        }
    }

    /**
     * Depth-first, parents before children: a root with children A (containing A1) and B yields
     * [root, A, A1, B]. A null root gives an empty list.
     */
    private List<View> collectSubviews(final View root) {
        List<View> result = new ArrayList<>();

        if (root != null) {
            result.add(root);
            if (root instanceof ViewGroup) {
                int childCount = ((ViewGroup) root).getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                        result.addAll(collectSubviews(((ViewGroup) root).getChildAt(i)));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Set the onClick listener
     *
     * @param rootView        the base view inflated by this renderer
     * @param onClickListener listener
     */
    public void setOnClickListener(final View rootView,
                                   final View.OnClickListener onClickListener) {
        // Returns quietly when the root was never bound, since getClickableViews then yields null.
        if (getClickableViews(rootView) != null) {
            // The same listener object is set on every clickable view, so a click on any of them
            // reaches one handler.
            for (View v : getClickableViews(rootView)) {
                v.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Returns a list of views from the view hierarchy that can be used for click handling
     *
     * @param rootView the base view inflated by this renderer
     */
    public List<View> getClickableViews(final View rootView) {
        // The binder is passed on so the holder can pick which of its views are clickable.
        NativeAdViewHolder viewHolder = viewHolders.get(rootView);
        if (viewHolder != null)
            return viewHolder.getClickableViews(binder);
        else
            return null;
    }
}

package com.nordenor.android.sdk.nativeads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.nordenor.android.sdk.type.ParamsType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Places native ads among content items and maps positions with and without ads. Ads are filled
 * lazily around the visible range once both the positioning and the ad source have loaded. The
 * Handler is bound to the creating thread's Looper, so construct and call this on the UI thread.
 */
public class AdClientNativeAdPlacerHelper {

    public static final int CONTENT_VIEW_TYPE = 0;
    /**
     * Returned by getAdViewType for every placed ad. It differs from CONTENT_VIEW_TYPE so an
     * adapter keeps ad and content views apart when recycling.
     */
    public static final int DEFAULT_AD_VIEW_TYPE = -666;

    private final Runnable placeAdsRunnable;

    /**
     * True from the post in scheduleAdPlacement until placeAdsRunnable finishes. This folds
     * repeated placement requests into one posted run.
     */
    private boolean placementScheduled;
    private final PositioningSource positioningSource;

    /**
     * Current placement of ads among the content positions.
     */
    private PlacementData placementData;

    /**
     * Activity used to create ad views.
     */
    private final Activity activity;

    /**
     * A handler used for scheduling and de-scheduling runnables on the UI
     * thread.
     */
    private final Handler handler;

    /**
     * Keeps track of which views are currently visible to the user.
     */
    private final VisibilityTracker visibilityTracker;

    /**
     * Maps content and ad view objects to their associated ad data, as well
     * as the reverse.
     */
    private final WeakHashMap<View, WeakReference<AdClientNativeAd>> viewToAd;
    /**
     * Maps content views to their current positions.
     */
    private final WeakHashMap<View, Integer> viewPositions;

    /**
     * Keys and views are held weakly, so an ad that is no longer placed can be collected.
     */
    private final WeakHashMap<AdClientNativeAd, WeakReference<View>> adToView;

    private final NativeAdSource adSource;

    /**
     * The minimum index, inclusive, where we will try to place ads when
     * updating ad placements.
     */
    private int rangeStart;

    /**
     * The maximum index, exclusive, where we will try to place ads when
     * updating ad placements.
     */
    private int rangeEnd;

    /**
     * The current item count, including placed ads.
     */
    private int itemCount;

    /**
     * Whether the positioning has loaded. Its placement data is kept until
     * the ad source is ready.
     */
    private boolean pendingPlacement;
    /**
     * Positioning that arrived before the ad source was ready. onAdSourceReady applies it.
     */
    private PlacementData pendingPlacementData;

    /**
     * Keeps track of whether placement data has been applied.
     */
    private boolean placementApplied;

    /**
     * Keeps track of whether a source has loaded and is ready to provide ads
     * immediately.
     */
    private boolean sourceReady;

    /**
     * Stands in for a missing listener so callbacks can be invoked without null checks.
     */
    private static final AdClientNativeAdLoadedListener NO_OP_LISTENER =
            new AdClientNativeAdLoadedListener() {
                @Override
                public void onAdLoaded(final int position) {
                }

                @Override
                public void onAdRemoved(final int position) {
                }
            };

    /**
     * Ad-loaded listener used to notify users of loaded and removed ads.
     */
    private AdClientNativeAdLoadedListener adLoadedListener = NO_OP_LISTENER;

    /**
     * All three collaborators are checked here, so the rest of the class never null-checks them.
     */
    private AdClientNativeAdPlacerHelper(@NonNull final Activity activity,
            @NonNull final NativeAdSource adSource,
            @NonNull final PositioningSource positioningSource) {
        if (activity == null) {
            throw new NullPointerException("activity is not allowed to be null");
        }

        if (adSource == null) {
            throw new NullPointerException("adSource is not allowed to be null");
        }

        if (positioningSource == null) {
            throw new NullPointerException("positioningSource is not allowed to " +
                    "be null");
        }

        this.activity = activity;
        this.positioningSource = positioningSource;
        this.adSource = adSource;

        this.placementData = PlacementData.empty();

        this.viewToAd = new WeakHashMap<View, WeakReference<AdClientNativeAd>>();
        this.viewPositions = new WeakHashMap<View, Integer>();
        this.adToView = new WeakHashMap<AdClientNativeAd, WeakReference<View>>();
        this.visibilityTracker = new VisibilityTracker(activity);
        // Only the visible views matter; the invisible list is ignored.
        this.visibilityTracker.setVisibilityTrackerListener(new VisibilityTracker.VisibilityTrackerListener() {
            @Override
            public void onVisibilityChanged(@NonNull final List<View> visibleViews,
                    final List<View> invisibleViews) {
                handleVisibleViews(visibleViews);
            }
        });

        this.handler = new Handler();
        // The flag is cleared only after placing. A scheduleAdPlacement call made from a listener
        // callback during placement therefore does not post a second run.
        this.placeAdsRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        if (AdClientNativeAdPlacerHelper.this.placementScheduled) {
                            placeAdsInCurrentRange();
                            AdClientNativeAdPlacerHelper.this.placementScheduled = false;
                        }
                    }
                };

        this.rangeStart = 0;
        this.rangeEnd = 0;
    }

    /**
     * A {@link AdClientNativeAdPlacerHelper} that is the consumer of the {@link
     * AdClientNativeAdPositioning.ClientPositioning} object.
     *
     * @param activity  An Activity context.
     * @throws NullPointerException If {@code activity} is null.
     */
    public AdClientNativeAdPlacerHelper(@NonNull final Activity activity,
            @NonNull final AdClientNativeAdPositioning.ClientPositioning adPositioning) {
        this(activity,
                new NativeAdSource(),
                new ClientPositioningSource(adPositioning));
    }

    public void setAdLoadedListener(@Nullable AdClientNativeAdLoadedListener adLoadedListener) {
        this.adLoadedListener = adLoadedListener == null ?
                NO_OP_LISTENER : adLoadedListener;
    }

    /**
     * Load ads
     *
     * @param adLoaderConfig Additional configuration for ads to load
     * @param renderer       {@link AdClientNativeAdRenderer} to render ads
     */
    public void loadAds(HashMap<ParamsType, Object> adLoaderConfig,
            AdClientNativeAdRenderer renderer) {
        // Resetting these flags makes a reload wait for both positioning and ads again. Ads
        // already placed stay until applyPlacement removes them.
        placementApplied = false;
        pendingPlacement = false;
        sourceReady = false;

        this.adSource.setRenderer(renderer);

        // Positioning and ads load independently. Whichever finishes second triggers
        // applyPlacement, through applyPositioning or onAdSourceReady.
        this.positioningSource.loadPositions(adLoaderConfig, new PositioningSource.PositioningListener() {
            @Override
            public void onLoad(@NonNull AdClientNativeAdPositioning.ClientPositioning positioning) {
                AdClientNativeAdPlacerHelper.this.applyPositioning(positioning);
            }
        });

        // The listener is set before adSource.loadAds below, so availability reported by that call
        // has a receiver.
        this.adSource.setAdSourceListener(new NativeAdSource.AdSourceListener() {
            @Override
            public void onAdsAvailable() {
                AdClientNativeAdPlacerHelper.this.onAdSourceReady();
            }
        });

        this.adSource.loadAds(activity, adLoaderConfig);
    }

    /**
     * Called when views are found to be visible on-screen.
     */
    private void handleVisibleViews(@NonNull final List<View> visibleViews) {
        /**
         * Only the range of visible positions is used to determine how far to
         * place ads.
         */
        int minPosition = Integer.MAX_VALUE;
        // Positions are collected from viewPositions. For example, tracked views at 3, 7 and 5
        // give placeAdsInRange(3, 8).
        int maxPosition = 0;

        for (final View visibleView : visibleViews) {
            final Integer position = this.viewPositions.get(visibleView);

            if (position != null) {
                minPosition = Math.min(position, minPosition);
                maxPosition = Math.max(position, maxPosition);
            }
        }

        placeAdsInRange(minPosition, maxPosition + 1);
    }

    /**
     * Called when an {@link AdClientNativeAdPositioning.ClientPositioning} has loaded.
     */
    private void applyPositioning(@NonNull final AdClientNativeAdPositioning.ClientPositioning positioning) {
        final PlacementData newPlacementData =
                PlacementData.fromAdPositioning(positioning);

        // pendingPlacement is set in both branches. onAdSourceReady then knows positioning
        // arrived, whether it was applied or stored.
        if (this.sourceReady) {
            applyPlacement(newPlacementData);
        } else {
            pendingPlacementData = newPlacementData;
        }

        pendingPlacement = true;
    }

    /**
     * Called when an {@link NativeAdSource} has loaded.
     */
    private void onAdSourceReady() {
        // Once placement is applied, newly available ads only need a fill of the current range.
        // Before that, any stored positioning is applied, and sourceReady lets a later positioning
        // apply at once.
        if (placementApplied) {
            scheduleAdPlacement();
        } else {
            if (pendingPlacement) {
                applyPlacement(pendingPlacementData);
            }

            sourceReady = true;
        }
    }

    /**
     * Applies ad placement data to the current mapping for content and ad view
     * positions.
     */
    private void applyPlacement(final PlacementData newPlacementData) {
        // Ads of the old placement are removed first, so the listener gets onAdRemoved for each
        // and itemCount drops before new ads are placed.
        removeAdsInRange(0, this.itemCount);
        this.placementData = newPlacementData;
        placeAdsInCurrentRange();

        placementApplied = true;
    }

    /**
     * Place ads in the range of two positions. The range is limited to 100
     * positions.
     *
     * @param startPosition Starting position, inclusive.
     * @param endPosition   Ending position, exclusive.
     */
    public void placeAdsInRange(final int startPosition, final int endPosition) {
        this.rangeStart = startPosition;
        // For example, placeAdsInRange(10, 500) gives rangeEnd 110.
        this.rangeEnd = Math.min(endPosition, startPosition + 100);
        scheduleAdPlacement();
    }

    /**
     * Returns whether an item at the position is an ad.
     *
     * @param position The position of the item.
     * @return Whether the item is an ad.
     */
    public boolean isAd(final int position) {
        return this.placementData.isPlacedAd(position);
    }

    /**
     * Returns whether the position is an ad position.
     */
    public boolean isAdPosition(int position) {
        return this.placementData.shouldPlaceAd(position);
    }

    /**
     * Returns the renderer that this ad placer is using, useful for checking
     * assets of the ads.
     */
    public AdClientNativeAdRenderer getRenderer() {
        return this.adSource.getRenderer();
    }

    /**
     * Clears all ads that have loaded.
     */
    public void clearAds() {
        this.adSource.clear();
        removeAdsInRange(0, this.itemCount);
    }

    /**
     * Notifies the placer helper that your application's activity has resumed.
     */
    public void resume(Context context) {
        this.placementData.resume(context);
    }

    /**
     * Notifies the placer helper that your application's activity has paused.
     */
    public void pause() {
        this.placementData.pause();
    }

    /**
     * Notifies the placer helper that your application's activity has been
     * destroyed. This clears the loaded ads.
     */
    public void destroy() {
        this.handler.removeMessages(0);
        clearAds();
        this.placementData.destroy();
        this.visibilityTracker.destroy();
    }

    /**
     * Returns the ad data for the ad at the given position.
     *
     * @param position The position to get the ad data.
     * @return The ad data for the ad at the given position, or {@code null} if
     * the position does not have an ad or no ad has loaded.
     */
    @Nullable
    public Object getAdData(final int position) {
        return this.placementData.getPlacedAd(position);
    }

    /**
     * Returns the ad view for the ad at the given position.
     *
     * @param position    The position where the ad should be placed.
     * @param convertView The current view at the position.
     * @param parent      Parent ViewGroup that is used for inflation.
     * @return The ad view for the ad at the given position, or {@code null} if
     * the position does not have an ad or no ad has loaded.
     */
    @Nullable
    public View getAdView(final int position,
            @Nullable final View convertView,
            @Nullable final ViewGroup parent) {
        final AdClientNativeAd adData = this.placementData.getPlacedAd(position);
        if (adData != null) {
            // A supplied convertView is reused rather than inflating a new one. A view that is not
            // an AdClientNativeAdView gives null without binding.
            View adView = convertView != null ? convertView : adData.getOrCreateAdView(this.activity, parent);
            if (adView instanceof AdClientNativeAdView) {
                bindAdView(adData, adView);
                return adView;
            }
        }
        return null;
    }

    /**
     * Associates an ad view with the ad data.
     *
     * @param adData  Data of the ad.
     * @param adView View of the ad.
     */
    public void bindAdView(@NonNull final AdClientNativeAd adData,
            @NonNull final View adView) {
        // Keeps a one-to-one link between ad and view. Binding an ad to the view it already holds
        // is a no-op, so repeated getView calls do not re-render. adView must be an
        // AdClientNativeAdView; the cast below throws ClassCastException otherwise.
        WeakReference<View> adViewWeakReference = this.adToView.get(adData);
        View previousView = null;

        if (adViewWeakReference != null) {
            previousView = adViewWeakReference.get();
        }

        if (!adView.equals(previousView)) {
            // Both the ad's old view and whatever ad the new view held are unlinked, so neither
            // map keeps a stale pairing.
            unbindView(previousView);
            unbindView(adView);

            linkAdToView(adData, adView);

            adData.renderAd((AdClientNativeAdView) adView);
        }
    }

    /**
     * Associates a view with its position and starts tracking its visibility.
     *
     * @param view     The view of the item.
     * @param position The position of the item.
     */
    public void addView(final View view, final int position) {
        // handleVisibleViews later maps tracked views back to this position.
        this.viewPositions.put(view, position);
        this.visibilityTracker.addView(view, 0);
    }

    /**
     * Clears ads within the applicable range and notifies the ad-loaded
     * listener.
     *
     * @param originalStartPosition The first ad-less position to consider clearing ads
     *                              from, inclusive.
     * @param originalEndPosition   The last ad-less position to consider clearing ads
     *                              from, non-inclusive.
     * @return The number of ads that were removed.
     */
    public int removeAdsInRange(final int originalStartPosition,
            final int originalEndPosition) {
        // Arguments are positions without ads and are converted to positions with ads. Positions
        // are walked from last to first, so removals are reported in descending order. Each
        // reported position is then still valid after the removals reported before it.
        final int[] positions = this.placementData.getPlacedAdPositions();
        final int startPosition = this.placementData.getAdjustedPosition
                (originalStartPosition);
        final int endPosition =
                this.placementData.getAdjustedPosition(originalEndPosition);

        final ArrayList<Integer> removedPositions = new ArrayList<>();

        for (int i = positions.length - 1; i >= 0; --i) {
            final int position = positions[i];
            if (position >= startPosition && position < endPosition) {
                removedPositions.add(position);

                // Each ad removed before rangeStart shifts it down by one. For example, removing
                // ads at 2 and 5 with rangeStart 8 leaves rangeStart 6. rangeEnd is not adjusted.
                if (position < rangeStart) {
                    --this.rangeStart;
                }
                --this.itemCount;
            }
        }

        // Positions were read before this call because clearing changes what getPlacedAdPositions
        // returns.
        int count = this.placementData.clearAdsInRange(startPosition, endPosition);

        for (final int removedPosition : removedPositions) {
            this.adLoadedListener.onAdRemoved(removedPosition);
        }

        return count;
    }

    /**
     * Returns the number of ad view types provided by the ad source.
     *
     * @return The number of ad view types.
     */
    public int getAdViewTypeCount() {
        return this.adSource.getAdViewTypeCount();
    }

    /**
     * Returns the view type for the given position. Use this method to prevent
     * recycling issues.
     * <pre>
     * {@code
     * public int getItemViewType(final int position) {
     *   if (clientAdPlacer.isAd(position)) {
     *     return clientAdPlacer.getAdViewType(position);
     *   }
     *
     *   return ... // real view type implementation here
     * }
     * }
     * </pre>
     *
     * @param position The position of the item.
     * @return The view type for the item.
     */
    public int getAdViewType(final int position) {
        final AdClientNativeAd adData = this.placementData.getPlacedAd(position);
        // Every placed ad shares one view type, whatever getAdViewTypeCount reports.
        return adData == null ? CONTENT_VIEW_TYPE : DEFAULT_AD_VIEW_TYPE;
    }

    /**
     * Returns the original position, without considering ads, for the item at
     * an existing position.
     *
     * @param position The position of an item.
     * @return The original position, without considering ads, for the item at
     * an existing position.
     */
    public int getOriginalPosition(final int position) {
        return this.placementData.getOriginalPosition(position);
    }

    /**
     * Returns the existing position for the item at an original position,
     * without considering ads.
     *
     * @param originalPosition An original position.
     * @return The existing position for the item at an original position,
     * without considering ads.
     */
    public int getAdjustedPosition(final int originalPosition) {
        return this.placementData.getAdjustedPosition(originalPosition);
    }

    /**
     * Gets the total count, without considering ads, for the given total
     * including ads.
     *
     * @param totalItemsWithAds The total number of items, including ads.
     * @return The total count, without considering ads, for the given total
     * including ads.
     */
    public int getOriginalCount(final int totalItemsWithAds) {
        return this.placementData.getOriginalCount(totalItemsWithAds);
    }

    /**
     * Gets the total count, including ads, for the given total count without
     * ads.
     *
     * @param totalItemsWithoutAds The total number of items, excluding ads.
     * @return The total count, including ads, for the given total count without
     * ads.
     */
    public int getAdjustedCount(final int totalItemsWithoutAds) {
        return this.placementData.getAdjustedCount(totalItemsWithoutAds);
    }

    /**
     * Notifies the helper that the number of items in the underlying adapter
     * has changed. This will also refresh the range in which ads are placed.
     *
     * @param originalCount The current item count in the underlying adapter,
     *                      without ads.
     */
    public void setItemCount(final int originalCount) {
        // itemCount counts ads as well. Placement is scheduled only after a placement is applied;
        // before that, applyPlacement does the first fill.
        this.itemCount = this.placementData.getAdjustedCount(originalCount);
        if (this.placementApplied) {
            scheduleAdPlacement();
        }
    }

    /**
     * Notifies the helper that an item has been inserted into the underlying
     * adapter.
     *
     * @see #setItemCount(int)
     */
    public void insertItem(final int originalPosition) {
        // insertItem, removeItem and moveItem do not update itemCount or schedule placement.
        // setItemCount does both.
        this.placementData.insertItem(originalPosition);
    }

    /**
     * Notifies the helper that an item has been removed from the underlying
     * adapter.
     *
     * @see #setItemCount(int)
     */
    public void removeItem(final int originalPosition) {
        this.placementData.removeItem(originalPosition);
    }

    /**
     * Notifies the helper that an item has been moved within the underlying
     * adapter.
     *
     * @see #setItemCount(int)
     */
    public void moveItem(final int originalFromPosition, final int
            originalToPosition) {
        this.placementData.moveItem(originalFromPosition, originalToPosition);
    }

    /**
     * At most one placement run is posted at a time.
     */
    private void scheduleAdPlacement() {
        if (!this.placementScheduled) {
            this.placementScheduled = true;
            this.handler.post(this.placeAdsRunnable);
        }
    }

    /**
     * Places ads in the position placement range for the placer.
     */
    private void placeAdsInCurrentRange() {
        // Place ads within the actual range first, then, if ads are still
        // available, in a few positions following the range.
        if (this.fillAdsInRange(this.rangeStart, this.rangeEnd)) {
            // Up to 6 positions past rangeEnd are filled, and only if the range itself did not run
            // out of ads.
            this.fillAdsInRange(this.rangeEnd, this.rangeEnd + 6);
        }
    }

    /**
     * Places as many ads as are available within the given range.
     *
     * @return false if an ad was needed but none was available.
     */
    private boolean fillAdsInRange(final int startPosition,
            final int endPosition) {
        // Walks insertion points from startPosition. Each placed ad extends lastPosition by one.
        // For example, in range [0, 5) an ad placed at 2 moves lastPosition from 4 to 5.
        int position = startPosition;
        int lastPosition = endPosition - 1;
        while (position <= lastPosition) {
            // A position of -1 ends the walk.
            if (position == -1) {
                break;
            }

            // itemCount includes placed ads, so a position at or beyond it lies past the end of the
            // list.
            if (position >= this.itemCount) {
                break;
            }

            if (this.placementData.shouldPlaceAd(position)) {
                final boolean shouldKeepFilling = placeAdAt(position);
                if (!shouldKeepFilling) {
                    return false;
                }
                // A placed ad shifts the content, so the range grows by one.
                ++lastPosition;
            }

            position = this.placementData.nextInsertionPosition(position);
        }

        return true;
    }

    /**
     * Attempts to place an ad at the position.
     *
     * @return Whether an ad was placed at the position.
     */
    private boolean placeAdAt(final int position) {
        // A null ad means the source has none queued, which stops the fill.
        final AdClientNativeAd adData = this.adSource.dequeueAd();
        if (adData == null) {
            return false;
        }

        this.placementData.placeAd(position, adData);
        // Raising itemCount lets fillAdsInRange reach one more position.
        ++this.itemCount;
        this.adLoadedListener.onAdLoaded(position);

        return true;
    }

    /**
     * Clears the view-to-ad and ad-to-view associations for a given view.
     *
     * @see #bindAdView
     */
    private void unbindView(@Nullable final View view) {
        // A view with no linked ad, or whose ad has been collected, is left unchanged.
        if (view == null) {
            return;
        }

        AdClientNativeAd nativeAd = null;
        if (this.viewToAd.get(view) != null) {
            nativeAd = this.viewToAd.get(view).get();
        }

        if (nativeAd == null) {
            return;
        }

        nativeAd.clearClickListener(view);
        this.viewToAd.remove(view);
        this.adToView.remove(nativeAd);
    }

    /**
     * Views are held weakly in both maps, so a discarded view does not stay reachable from here.
     */
    private void linkAdToView(@NonNull final AdClientNativeAd adData,
            @NonNull final View view) {
        if (view instanceof AdClientNativeAdView) {
            ((AdClientNativeAdView) view).setNativeAd(adData);
        }

        this.adToView.put(adData, new WeakReference<>(view));
        this.viewToAd.put(view, new WeakReference<>(adData));
    }
}

/*
 * Splices native ads into a list backed by an AdapterDataSource, converting between adapter
 * positions and content positions around the slots that hold ads. loadAds stores the request and
 * starts loads through the locator's request executor. Each AdLoadCallback applies the first list
 * config it receives, which fixes the first slot, the spacing, the count limit and the exhibition
 * type, and queues any ad in readyAds. onVisibleRangeChanged and arriving ads move queued ads into
 * adsByPosition at a slot chosen from the visible range, notify the AdInsertListener and ask for a
 * replacement. Binding lazily creates one AdManager per placed ad, and destroy releases them and
 * makes requestAd a no-op.
 */
package com.nornera.android.ads.nativeads.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdManager;
import com.nornera.android.ads.AdManagerFactory;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.R;
import com.nornera.android.ads.exception.AdvertisementException;
import com.nornera.android.ads.nativeads.AdAdapterItemView;
import com.nornera.android.ads.nativeads.NativeAdViewMapper;
import com.nornera.android.ads.nativeads.NativeListAdConfig;
import com.nornera.android.ads.nativeads.NativeAdSession;
import com.nornera.android.ads.nativeads.NativeViewBinder;
import com.nornera.android.ads.private_.AdContentLoader;
import com.nornera.android.ads.private_.AdTracker;
import com.nornera.android.ads.private_.AdapterDataSource;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.ads.private_.NativeAd;
import com.nornera.android.ads.private_.NativeAdRequest;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Positions given to the public methods are adapter positions, which count content items and
 * placed ads together; toContentPosition turns them back into data source positions.
 */
public class NativeAdAdapter {

    private final AdapterDataSource dataSource;

    @LayoutRes
    private final int layoutResId;

    @IdRes
    private final int adItemResId;

    @Nullable
    @VisibleForTesting
    AdInsertListener listener;

    /**
     * View type for ad rows, read once from the data source; getItemViewType and isAdViewType
     * compare against it.
     */
    @VisibleForTesting
    final int adItemViewType;

    /**
     * Handed to every AdManager created in bindAd and cleared in destroy.
     */
    @VisibleForTesting
    final AdTracker tracker;

    /**
     * Loads started by requestAd and not yet answered. Every success, empty response or error
     * decrements it unless the adapter is destroyed, and it counts toward canRequestMoreAds and
     * gates the load started in onVisibleRangeChanged.
     */
    @VisibleForTesting
    int pendingRequests;

    /**
     * Set from the applied config. "immediately" lets slots inside the visible range be chosen,
     * "after_scrolling" picks the search direction from scrollDelta, and any other value uses the
     * free slot nearest the middle of the visible range.
     */
    private String exhibitionType;
    /**
     * First ad slot as an adapter position; later slots follow every itemsInterval + 1 positions,
     * so itemsInterval content rows sit between two ads.
     */
    private int initialPosition;
    private int itemsInterval;
    /**
     * Zero means no cap on the number of slots.
     */
    private int adsCountLimit;

    /**
     * Stays -1 until the first visible range is reported, which is what hasVisibleRange tests.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Zero or positive when the last visible row moved down or stayed, negative when it moved up.
     */
    private int scrollDelta;

    // Timeouts so far, handed from a retrying callback to the one its retry creates.
    private int nextRetryCount;

    /**
     * Placed ads keyed by adapter position. SparseArray keeps its keys sorted, and countAdsBefore
     * relies on that when it turns a key index into a count.
     */
    @VisibleForTesting
    final SparseArray<NativeAd> adsByPosition;

    /**
     * Loaded ads waiting for a slot, placed oldest first.
     */
    @VisibleForTesting
    final LinkedList<NativeAd> readyAds;

    /**
     * One manager per placed ad, created on its first bind and reused on later binds.
     */
    private final HashMap<NativeAd, AdManager> adManagers;

    private Context context;
    private AdRequest adRequest;
    private NativeAdViewMapper adViewMapper;
    /**
     * Null until the first config arrives, then whether it was valid. An invalid first config
     * stays recorded, so no later config is applied and requestAd starts no more loads.
     */
    private Boolean configReceived;
    private boolean destroyed;

    private com.nornera.android.ads.core.RequestExecutor adLoader;

    private com.nornera.android.ads.util.AdRequestTracker impressionTracker;

    /**
     * Throws IllegalArgumentException when the layout fails the mapper's view checks or does not
     * contain adFeedItemResId. Passing -1 as adFeedItemResId uses the id of the layout's root view
     * instead.
     */
    NativeAdAdapter(Context context,
                    AdapterDataSource dataSource,
                    @LayoutRes int layoutResId,
                    @IdRes int adFeedItemResId,
                    @Nullable AdInsertListener listener,
                    NativeAdViewMapper adViewMapper) {

        // Without a mapper the library's default ilm_ view ids are used.
        if (adViewMapper == null) {
            this.adViewMapper = createDefaultViewMapper();
        } else {
            this.adViewMapper = adViewMapper;
        }

        // Runs before any field is set, so a bad layout fails construction outright.
        validateLayout(context, layoutResId, adFeedItemResId, this.adViewMapper);

        this.context = context;
        this.dataSource = dataSource;
        this.layoutResId = layoutResId;
        // When the root has no id, -1 is kept and createView later gives each root
        // R.id.ilm_native_ad.
        this.adItemResId = adFeedItemResId == -1 ? resolveAdItemResId(context, layoutResId) : adFeedItemResId;
        this.listener = listener;
        this.adItemViewType = this.dataSource.getAdViewType();

        tracker = new AdTracker();

        pendingRequests = 0;
        firstVisible = -1;
        lastVisible = -1;

        adsByPosition = new SparseArray<>();
        readyAds = new LinkedList<>();
        adManagers = new HashMap<>();

        destroyed = false;

        adLoader = AdsServiceLocator.getRequestExecutor();
        impressionTracker = new com.nornera.android.ads.util.AdRequestTracker();
    }

    /**
     * On unsupported SDK versions the request is never stored, so every later requestAd returns at
     * once.
     */
    void loadAds(AdRequest adRequest) {
        if (!Validator.isValidSDKVersion()) {
            DevLogger.w("Request ads failed. Unsupported Android SDK version.");
            return;
        }

        this.adRequest = adRequest;

        // Before a config arrives requestAd applies no count limit, so all six loads start; the
        // config in the first response then caps later ones.
        for (int i = 0; i < 6; i++) {
            requestAd();
        }
    }

    private static void validateLayout(Context context,
                                       @LayoutRes int layoutResId,
                                       @IdRes int adFeedItemResId,
                                       NativeAdViewMapper mapper) {

        try {
            // Inflated without a parent only to inspect its views.
            View layout = LayoutInflater.from(context).inflate(layoutResId, null);
            AdContentLoader.validateViews(layout, mapper);

            if (adFeedItemResId != -1) {
                View adFeedItem = layout.findViewById(adFeedItemResId);
                if (adFeedItem == null) {
                    throw new IllegalArgumentException("The adFeedItemResId does not reference a valid " + AdAdapterItemView.class.getCanonicalName());
                }
            }

        } catch (AdvertisementException ex) {
            // Layout errors are rethrown as IllegalArgumentException with the formatted message.
            throw new IllegalArgumentException("Invalid Native Ad resource layout: " + ex.getFormattedMessage());
        }
    }


    private NativeAdViewMapper createDefaultViewMapper() {
        return new NativeAdViewMapper.Builder()
                .setCallToActionId(R.id.ilm_call_to_action)
                .setTitleId(R.id.ilm_title)
                .setDescriptionId(R.id.ilm_description)
                .setHighlightId(R.id.ilm_highlight)
                .setExpirationTextId(R.id.ilm_expiration)
                .setImageId(R.id.ilm_image)
                .setIconId(R.id.ilm_icon)
                .build();
    }

    @IdRes
    private static int resolveAdItemResId(Context context, @LayoutRes int layoutResId) {
        View layout = LayoutInflater.from(context).inflate(layoutResId, null);
        return layout.getId();
    }

    /**
     * Returns the view type of the item at the given position.
     *
     * @return The ad view type in case position it's an ad slot, otherwise the content item view type.
     */
    public int getItemViewType(int position) {

        if (hasAdAt(position)) {
            return adItemViewType;
        } else {
            // The data source is asked with the content position, not the adapter position.
            return dataSource.getItemViewType(toContentPosition(position));
        }
    }

    /**
     * Returns <code>true</code> if the view type given corresponds to the ad item view type.
     *
     * @param viewType The view type to check.
     * @return true if the view type corresponds to the ad view type, false otherwise.
     */
    boolean isAdViewType(int viewType) {
        return viewType == adItemViewType;
    }

    /**
     * Returns null if the position it's an ad slot, otherwise the content item from the adapter
     * underlying data.
     *
     * @return The null object in case position it's an ad slot, otherwise the content item.
     */

    public Object getItem(int position) {

        if (hasAdAt(position)) {
            return null;
        } else {
            return dataSource.getItem(toContentPosition(position));
        }
    }

    /**
     * Returns the negative identity hash code of the NativeAd loaded into <code>position</code> slot
     * in case it is an ad slot, otherwise the content item id for the position.
     *
     * @param position The ad or content item position.
     * @return The content item id in case the <code>position</code> corresponds to an content item
     * or the negative identity hash code of the NativeAd loaded in <code>position</code> slot.
     */

    public long getItemId(int position) {
        if (hasAdAt(position)) {
            return -System.identityHashCode(adsByPosition.get(position));
        } else {
            return dataSource.getItemId(toContentPosition(position));
        }
    }

    /**
     * Adapter count.
     *
     * @return The data source count plus one.
     */

    public int getCount() {
        return dataSource.getCount() + 1;
    }

    /**
     * With initialPosition 3 and itemsInterval 5 the slots are 3, 9, 15, 21 and so on. Neither the
     * count limit nor an existing ad is checked here.
     */
    private boolean isAdSlot(int position) {
        return (position >= initialPosition) && (position - initialPosition) % (itemsInterval + 1) == 0;
    }

    boolean hasAdAt(int position) {
        return adsByPosition.get(position) != null;
    }

    /**
     * Subtracts the ads placed before position. Example: ads at 3 and 7 and position 8 give
     * countAdsBefore(7) = 2, so content position 6.
     */
    int toContentPosition(int position) {
        return position - countAdsBefore(position - 1);
    }

    /**
     * Upper bound for the forward slot search: placed ads plus content items.
     */
    int getTotalItemCount() {
        return adsByPosition.size() + dataSource.getContentItemCount();
    }

    /**
     * Starts from the number of ads at or before position and walks forward that many steps,
     * adding a step for each ad met. Example: ads at 3 and 5 and position 4 give one ad, the walk
     * reaches 5, finds an ad and goes on to 6, which is returned.
     */
    int getNextContentPosition(int position) {

        int addsIn = countAdsBefore(position);

        int it = position;
        while (it < position + addsIn) {
            it++;
            if (hasAdAt(it)) {
                addsIn++;
            }
        }
        return it;
    }

    /**
     * Walks down to the nearest placed ad and returns its key index plus one, which is the number
     * of ads at or before position. Returns 0 when no ad lies between initialPosition and
     * position.
     */
    private int countAdsBefore(int position) {
        for (int it = position; it >= initialPosition; it--) {

            if (adsByPosition.get(it) != null) {
                return adsByPosition.indexOfKey(it) + 1;
            }
        }
        return 0;
    }


    /**
     * Slots the content could hold, computed for the last content index and capped by
     * adsCountLimit.
     */
    private int getMaxAdCount() {
        return adsForPosition(dataSource.getContentItemCount() - 1);
    }

    /**
     * Example: initialPosition 3, itemsInterval 5 and position 14 give 11 / 5 + 1 = 3; with
     * adsCountLimit 2 the result is 2.
     */
    private int adsForPosition(int position) {
        if (position < initialPosition) {
            return 0;
        }

        int adsCount = ((position - initialPosition) / itemsInterval) + 1;

        if (adsCountLimit > 0 && adsCountLimit < adsCount) {
            return adsCountLimit;
        } else {
            return adsCount;
        }
    }

    /**
     * Example: 20 content items, initialPosition 3 and itemsInterval 5 give four ads, so the last
     * slot is 3 + 3 * 6 = 21.
     */
    private int lastAdPosition() {
        return initialPosition + ((getMaxAdCount() - 1) * (itemsInterval + 1));
    }

    /*
     * Ad Insertion request processing
     */

    void onVisibleRangeChanged(int firstVisible, int lastVisible) {

        // A report of the same range starts no work.
        if (firstVisible == this.firstVisible && lastVisible == this.lastVisible) {
            return;
        }

        // Taken before the stored value is replaced. On the first report the stored value is -1,
        // so the delta is lastVisible + 1 and counts as downward.
        scrollDelta = lastVisible - this.lastVisible;

        this.firstVisible = firstVisible;
        this.lastVisible = lastVisible;

        // With nothing queued a load starts only if none is in flight; otherwise the queued ads
        // are placed.
        if (readyAds.isEmpty()) {
            if (pendingRequests == 0) {
                requestAd();
            }
        } else {
            insertPendingAds();
        }
    }

    /**
     * The check before posting uses the current range. The posted loop finds a new slot for each
     * ad and stops at the first ad without one, which stays queued.
     */
    private void insertPendingAds() {

        // Nothing is placed before a valid config sets the interval. A result of 0 is treated as no
        // slot. Once a config is applied, slot 0 cannot occur, because an initial position of 0
        // becomes itemsInterval, which is at least 1.
        if (!isConfigValid() || findInsertPosition() <= 0 || readyAds.size() <= 0) {
            return;
        }

        // Placement and listener calls are posted through ThreadPool.postOnMain, not run inline.
        ThreadPool.postOnMain(new Runnable() {

            @Override
            public void run() {

                while (readyAds.size() > 0) {

                    int insertPosition = findInsertPosition();
                    if (insertPosition <= 0) {
                        break;
                    }

                    adsByPosition.put(insertPosition, readyAds.remove());

                    notifyAdInserted(insertPosition);
                    // Each placement asks for a replacement, which requestAd may refuse under
                    // canRequestMoreAds.
                    requestAd();
                }
            }
        });
    }

    private void notifyAdInserted(int adPosition) {
        if (listener != null) {
            listener.onAdInserted(adPosition);
        }
    }

    private int findInsertPosition() {

        // "after_scrolling" searches ahead of the last visible row when scrolling down and behind
        // the first visible row when scrolling up.
        if ("after_scrolling".equals(exhibitionType)) {

            if (scrollDelta >= 0) {
                return findNextAdPosition(lastVisible, 0);
            } else {
                return findPreviousAdPosition(firstVisible, 0);
            }
        } else {
            return nearestAdPosition((firstVisible + lastVisible) / 2);
        }
    }

    /**
     * A free slot exactly at position is returned even when visible. Otherwise the nearer of the
     * previous and next candidates wins. Example: position 10, previous 9, next 15: 10 - 9 = 1 is
     * less than 15 - 10 = 5, so 9.
     */
    private int nearestAdPosition(int position) {

        int nearestPos;

        if (isAdSlot(position) && adsByPosition.get(position) == null) {
            return position;
        } else {

            nearestPos = findPreviousAdPosition(position, 0);
            int previousPos = nearestPos;
            int nextPos = findNextAdPosition(position, 0);

            if (nearestPos == -1) {
                nearestPos = nextPos;
            } else if (nextPos != -1) {
                // On equal distance the later slot is chosen.
                if (position - previousPos >= nextPos - position) {
                    return nextPos;
                }
            }
        }
        return nearestPos;
    }

    /**
     * Skips a slot that already holds an ad or, unless the type is "immediately", that is visible,
     * and moves on from it.
     */
    private int findNextAdPosition(int position, int iteration) {

        // Three candidate slots are tried at most; a third skip yields -1.
        if (iteration == 3) {
            return -1;
        }

        int nextAdPos = nextAdSlotAfter(position);

        if (nextAdPos != -1 && (adsByPosition.get(nextAdPos) != null
                || !"immediately".equals(exhibitionType) && isInVisibleRange(nextAdPos))) {

            return findNextAdPosition(nextAdPos, ++iteration);
        } else {
            return nextAdPos;
        }
    }

    /**
     * Example: initialPosition 3, itemsInterval 5 and position 10 give (10 - 3) % 6 = 1, so 6 + 10
     * - 1 = 15; position 9 also gives 15.
     */
    private int nextAdSlotAfter(int position) {

        int nextAdPos;

        if (position < initialPosition) {
            nextAdPos = initialPosition;
        } else {
            nextAdPos = (1 + itemsInterval) + position - ((position - initialPosition) % (itemsInterval + 1));
        }

        // -1 when the slot is past the last slot the content allows or past the current total item
        // count.
        return nextAdPos > lastAdPosition() ? -1 :
                nextAdPos < getTotalItemCount() ? nextAdPos
                        : -1;
    }

    /**
     * Mirror of findNextAdPosition, searching backward with the same skip rules and the same limit
     * of three candidates.
     */
    private int findPreviousAdPosition(int position, int iteration) {

        if (iteration == 3) {
            return -1;
        }

        int previousAdPos = previousAdSlotBefore(position);

        if (previousAdPos != -1 && (adsByPosition.get(previousAdPos) != null
                || !"immediately".equals(exhibitionType) && isInVisibleRange(previousAdPos))) {

            return findPreviousAdPosition(previousAdPos, ++iteration);
        } else {
            return previousAdPos;
        }
    }

    /**
     * Example with initialPosition 3 and itemsInterval 5: position 10 gives 10 - 1 = 9, and slot 9
     * itself gives 3.
     */
    private int previousAdSlotBefore(int position) {

        int previousAdPos;

        if (position <= initialPosition) {
            return -1;
        } else if (isAdSlot(position)) {
            previousAdPos = position - (itemsInterval + 1);
        } else {
            previousAdPos = position - ((position - initialPosition) % (itemsInterval + 1));
        }

        return previousAdPos > lastAdPosition() ? -1 : previousAdPos;
    }

    @VisibleForTesting
    void applyConfig(@NonNull NativeListAdConfig config) {

        // Only the first config is ever applied, valid or not.
        if (isConfigReceived()) {
            return;
        } else {
            configReceived = validateConfig(config);
        }

        if (configReceived) {
            // An initial position of 0 is replaced by the interval, so with interval 4 the first
            // slot is 4.
            initialPosition = config.getInitialPosition() == 0 ? config.getItemsInterval() : config.getInitialPosition();
            itemsInterval = config.getItemsInterval();
            adsCountLimit = config.getAdsCountLimit();
            exhibitionType = config.getExhibitionType();
        }
    }

    /*
     * Config validation
     */

    private boolean validateConfig(NativeListAdConfig config) {

        // Appended to each log line when the request has an ad unit id; otherwise nothing is
        // appended.
        String adUnitSuffix = " Ad unit: ";

        if (adRequest != null && adRequest.getAdUnitId() != null) {
            adUnitSuffix += adRequest.getAdUnitId();
        } else {
            adUnitSuffix = "";
        }

        if (config.getExhibitionType() == null) {
            DevLogger.e("Invalid 'exhibition type' received." + adUnitSuffix);
            return false;
        } else if (config.getInitialPosition() < 0) {
            DevLogger.e("Invalid 'initial position' received <" + config.getInitialPosition() + ">." + adUnitSuffix);
            return false;
        } else if (config.getItemsInterval() <= 0) {
            DevLogger.e("Invalid 'items interval' received <" + config.getItemsInterval() + ">." + adUnitSuffix);
            return false;
        } else if (config.getAdsCountLimit() < 0) {
            DevLogger.e("Invalid 'ads count limit' received <" + config.getAdsCountLimit() + ">." + adUnitSuffix);
            return false;
        } else {
            return true;
        }
    }

    /*
     * Ad load flow
     */

    @VisibleForTesting
    protected void requestAd() {

        // Returns when no request is stored (before loadAds or after destroy), when the received
        // config was invalid, or when enough ads are placed, queued or in flight. Before any
        // config there is no limit.
        if (adRequest == null ||
                (isConfigReceived() && (!isConfigValid() || !canRequestMoreAds()))) {
            return;
        }

        impressionTracker.onRequestStarted();
        pendingRequests += 1;

        adRequest.setNativeListConfigEnabled(true);

        NativeAdRequest request =
                new NativeAdRequest(AdType.NATIVE_LARGE,
                        adRequest,
                        7);

        adLoader.execute(new AdLoadCallback(context, request));
    }

    /**
     * True while placed, queued and in-flight ads together are fewer than the slots the content
     * allows and fewer than six ads are queued.
     */
    private boolean canRequestMoreAds() {

        return adsByPosition.size()
                + readyAds.size()
                + pendingRequests

                < getMaxAdCount()
                && readyAds.size() < 6;
    }

    /**
     * Handles the result of one load. Its retry count carries across timeout retries through
     * nextRetryCount.
     */
    @VisibleForTesting
    class AdLoadCallback extends com.nornera.android.ads.core.AdRequestTask<NativeAdSession> {

        @VisibleForTesting
        Handler retryHandler;

        @VisibleForTesting
        int retryCount;

        AdLoadCallback(Context context, NativeAdRequest request) {
            super(context, request, new com.nornera.android.ads.nativeads.NativeAdResponseParser());
            retryHandler = new Handler(Looper.getMainLooper());
            // Picks up the count a retry runnable set just before calling requestAd; every other
            // new request finds 0 here.
            retryCount = nextRetryCount;
        }

        @Override
        public void onSuccess(NativeAdSession session) {
            NativeAd ad = session.getAd();
            NativeListAdConfig config = session.getNativeConfig();

            // The config is applied before the ad is handled, so on the first response handleAd
            // already sees the new exhibition type.
            if (config != null) {
                handleConfig(config);
            }

            if (ad != null) {
                handleAd(ad);
            } else {
                // A response without an ad, such as a no-fill, finishes the request like an error.
                impressionTracker.onRequestFinished(null, false);
                if (!isDestroyed()) {
                    pendingRequests--;
                }
            }
        }

        @Override
        public void onError(AdError adError) {
            impressionTracker.onRequestFinished(null, false);
            // After destroy nothing is counted down or retried.
            if (isDestroyed()) {
                return;
            }
            pendingRequests--;

            // Only timeouts are retried, up to six times in a row.
            if (adError == AdError.TIMEOUT && retryCount < 6) {
                retryCount++;

                // Runs on the main looper after the squared delay.
                retryHandler.postDelayed(new Runnable() {

                    @Override

                    public void run() {
                        // requestAd builds the next callback synchronously, so it inherits this
                        // count, and the reset keeps other requests at zero. If requestAd returns
                        // early, no callback is made and the retries end.
                        nextRetryCount = retryCount;
                        NativeAdAdapter.this.requestAd();
                        nextRetryCount = 0;
                    }
                }, getRetryDelay());
            }
        }

        private void handleConfig(NativeListAdConfig config) {
            applyConfig(config);
        }

        private void handleAd(NativeAd ad) {

            // An ad arriving after destroy is dropped.
            if (isDestroyed()) {
                return;
            }

            pendingRequests--;
            readyAds.add(ad);
            retryCount = 0;
            impressionTracker.onRequestFinished(ad, true);

            // Ads are placed at once for "immediately" or once a visible range is known; otherwise
            // they wait for onVisibleRangeChanged.
            if ("immediately".equals(exhibitionType) || hasVisibleRange()) {
                insertPendingAds();
            }
        }

        /**
         * Called after the increment, so retries wait 1 s, 4 s, 9 s and so on up to 36 s for the
         * sixth.
         */
        private long getRetryDelay() {
            return (1000 * (retryCount * retryCount));
        }
    }

    private boolean isConfigReceived() {
        return configReceived != null;
    }

    private boolean isConfigValid() {
        return configReceived != null && configReceived;
    }

    private boolean hasVisibleRange() {
        return firstVisible > -1;
    }

    private boolean isInVisibleRange(int position) {
        return position >= firstVisible && position <= lastVisible;
    }

    private boolean isDestroyed() {
        return destroyed;
    }

    /*
     * Adapter methods
     */

    public void destroy() {

        // Managers are destroyed; the map keeps its entries.
        for (NativeAd nativeAd : adManagers.keySet()) {
            AdManager manager = adManagers.get(nativeAd);
            if (manager != null) {
                manager.destroy();
            }
        }

        tracker.clear();
        listener = null;
        // With no stored request, later requestAd calls return at once.
        adRequest = null;
        context = null;

        // Callbacks still in flight check this flag before touching the counters or queue.
        destroyed = true;
    }

    /**
     * Inflates without attaching to parent. When no ad item id was resolved, the root gets
     * R.id.ilm_native_ad, so the same lookup as in bindAd and createViewHolder finds the root
     * itself.
     */
    View createView(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        if (adItemResId == -1) {
            view.setId(R.id.ilm_native_ad);
        }
        return view;
    }

    /**
     * A null ad binds nothing. The view binder is handed over only when the ad's manager is first
     * created; later binds reuse that manager and only call loadFrom again.
     */
    private void bindAd(NativeAd ad, View adViewRoot) {

        if (ad != null) {
            AdManager manager = adManagers.get(ad);

            int adViewId = adItemResId == -1 ? R.id.ilm_native_ad : adItemResId;

            NativeViewBinder viewBinder = new NativeViewBinder.Builder()
                    .setContainer(adViewRoot.findViewById(adViewId))
                    .setMapper(adViewMapper).build();

            if (manager == null) {
                manager = AdManagerFactory.createNativeAdManager(viewBinder, AdType.NATIVE_LARGE, tracker);
                // Refresh is turned off for list ads.
                manager.setRefreshEnabled(false);
                adManagers.put(ad, manager);
            }
            manager.loadFrom(ad);
        }
    }

    ItemViewHolder createViewHolder(View view) {

        int adItemResId = this.adItemResId == -1 ? R.id.ilm_native_ad : this.adItemResId;
        return new ItemViewHolder(view, adItemResId);
    }

    /**
     * Content rows get a null ad, which hides the ad container and skips bindAd's work.
     */
    void onBindViewHolder(ItemViewHolder holder, int position) {

        NativeAd ad = adsByPosition.get(position);
        holder.bind(ad);
        bindAd(ad, holder.getView());
    }

    /**
     * Holds a row's root view and its ad container, found by the ad item id.
     */
    static class ItemViewHolder {

        private final View root;
        private final View adView;

        ItemViewHolder(View itemView, @IdRes int adItemResId) {
            this.root = itemView;
            this.adView = itemView.findViewById(adItemResId);
        }

        /**
         * The ad container is hidden for content rows and shown for ad rows.
         */
        public void bind(@Nullable NativeAd ad) {
            if (ad == null) {
                adView.setVisibility(View.GONE);
            } else {
                adView.setVisibility(View.VISIBLE);
            }
        }

        View getView() {
            return root;
        }
    }

    interface AdInsertListener {
        void onAdInserted(int position);
    }
}

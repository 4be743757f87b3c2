/*
 * Manages the lifecycle of a single native ad. load() builds a request URL and hands it to a
 * NativeAdLoader on a new thread. The package-level setters (setPendingResponse, setTextAsset,
 * attachWrapper and the like) fill a pending response, and handleAdLoaded or handleLoadError
 * settles it. On success the pending response becomes the current one, which the asset getters,
 * renderAd and the click and impression tracking read; an optional support-network wrapper takes
 * over rendering and impressions where present. The bound view is held weakly and drives
 * impressions and refresh timing, and refreshes reuse load(). Listener callbacks are posted to the
 * UI thread for Activity contexts and clear the log queue after running.
 */
package com.nordenor.android.sdk.nativeads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordenor.android.sdk.managers.ParamParser;
import com.nordenor.android.sdk.managers.RequestHistory;
import com.nordenor.android.sdk.session.SessionManager;
import com.nordenor.android.sdk.statistics.StatisticsEvent;
import com.nordenor.android.sdk.statistics.StatisticsReporter;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.type.SupportAdNetwork;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.view.UserAgent;
import com.nordenor.android.sdk.volley.VolleyError;
import com.nordenor.android.sdk.volley.image.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AdClientNativeAd {

    /**
     * Keys shared by setTextAsset and setImageAsset, the public getters and the renderer's
     * hasAsset checks. RATING_ASSET and SPONSORED_ASSET text is stored verbatim; all other text is
     * normalised.
     */
    public static final String SPONSORED_ASSET = "sponsored_asset";
    public static final String ICON_IMAGE_ASSET = "icon_img";
    public static final String RATING_ASSET = "rating_asset";
    public static final String TITLE_TEXT_ASSET = "title_asset";
    public static final String SUBTITLE_TEXT_ASSET = "subtitle_asset";
    public static final String DESCRIPTION_TEXT_ASSET = "description_asset";
    public static final String CALL_TO_ACTION_TEXT_ASSET = "cta_asset";
    public static final String MAIN_IMAGE_ASSET = "main_img";
    public static final String PRIVACY_ICON_IMAGE_ASSET = "privacy_icon_img_asset";
    public static final String WARNING_TEXT_ASSET = "warning_asset";
    public static final String AGE_TEXT_ASSET = "age_asset";

    /**
     * adLoaded stays true through a failed refresh, so the ad already on screen still counts as
     * loaded. refreshing marks a load started by refresh(), which changes how both success and
     * failure are reported.
     */
    private boolean adLoaded;
    private boolean refreshing;
    private boolean loadingInProgress;
    private boolean destroyed;
    private boolean paused;

    /**
     * Milliseconds accumulated by addElapsedTime since the last successful load. It is compared
     * against the refresh interval in seconds times 1000.
     */
    private long elapsedTime;

    /**
     * Banner ids recorded per request key and appended to each request URL. The history is cleared
     * when a refresh starts or a load chain ends.
     */
    private RequestHistory requestTracker = new RequestHistory();
    /**
     * pendingResponse is filled while a load runs and becomes currentResponse only in
     * handleAdLoaded. Everything the app reads (assets, placement id, tracking data) comes from
     * currentResponse.
     */
    private NativeAdResponse pendingResponse;
    private NativeAdResponse currentResponse;
    /**
     * showedMinimalTime gates sendImpressions. impressionsSent makes impressions fire once per
     * current response and is reset on each successful load.
     */
    private boolean showedMinimalTime;
    private boolean impressionsSent;
    private boolean clickSent;
    /**
     * Identity of this ad. It is used by equals and hashCode, as the SessionManager registration
     * key, and in impression log lines.
     */
    private long creationTime;
    private HashMap<ParamsType, Object> configuration;
    private UserAgent userAgent;

    /**
     * Re-entry guards, checked under impressionLock and renderLock respectively.
     */
    private boolean impressionInProgress;
    private boolean renderingInProgress;

    /**
     * Capped at 100 entries by addErrorLog and addEventLog. A concurrent queue lets entries be
     * added and cleared from different threads without an extra lock.
     */
    private final Queue<String> logMessages = new ConcurrentLinkedQueue<>();

    private final Object impressionLock = new Object();
    private final Object renderLock = new Object();
    private final Object stateLock = new Object();
    private StatisticsReporter statistics = new StatisticsReporter();

    private ParamParser paramParser;
    private AdClientNativeAdRenderer renderer;
    private WeakReference<AdClientNativeAdView> adViewRef;
    private RefreshTimer refreshTimer;
    private StringBuilder baseUrlBuilder;

    private ClientNativeAdListener listener;

    /**
     * A renderer must expose these assets before load() proceeds. hasMandatoryAssets also requires
     * either the icon or the main image.
     */
    private static final String[] MANDATORY_ASSETS = {PRIVACY_ICON_IMAGE_ASSET, TITLE_TEXT_ASSET, CALL_TO_ACTION_TEXT_ASSET};

    @Override
    public boolean equals(Object o) {
        // Ads are equal exactly when their creation timestamps match, and hashCode uses the same
        // value, so the two stay consistent.
        return o instanceof AdClientNativeAd && creationTime == ((AdClientNativeAd) o).creationTime;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(creationTime).hashCode();
    }


    public AdClientNativeAd(final Context context) {
        this.userAgent = new UserAgent(context);
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Stores the raw params and builds a parser from them when ParamParser allows it. Otherwise it
     * only logs and leaves paramParser as it was, so load() builds a default parser if none exists
     * yet.
     */
    public void setConfiguration(Context context, HashMap<ParamsType, Object> params) {
        this.configuration = params;
        if (ParamParser.canInitialize(context)) {
            this.paramParser = new ParamParser(context, Util.ADS_API_NATIVE).withParams(params);
            applyViewBackground();
        } else {
            AdClientLog.e("AdClientSDK", "Error in configuration.", null);
        }
    }

    String getAdServerUrl() {

        return (String) getParamParser().getParams().get(ParamsType.AD_SERVER_URL);
    }

    /**
     * Reads VIEW_BACKGROUND and substitutes 0 when it is missing or not an Integer; the value is
     * only logged. Returns true whenever a params map exists, which is the condition load() checks
     * before continuing.
     */
    private boolean applyViewBackground() {
        boolean viewBackgroundNeedsToBeSet = false;
        Object valBg = null;
        final Map<ParamsType, Object> params = this.paramParser.getParams();

        if (params == null) {

            AdClientLog.e("AdClientSDK", "No configuration found", null);
        } else {
            valBg = params.get(ParamsType.VIEW_BACKGROUND);
            valBg = (valBg instanceof Integer) ? valBg : 0;
            AdClientLog.d("AdClientSDK", "Setting view background to " + valBg);
            viewBackgroundNeedsToBeSet = true;
        }
        return viewBackgroundNeedsToBeSet;
    }

    public int getRefreshInterval() {
        int refreshInterval = 0;
        try {
            // A missing value unboxes null and throws; a non-Integer value throws
            // ClassCastException. Both land in the catch and yield 0, which sendImpressions and
            // handleLoadError treat as refresh disabled.
            refreshInterval = (Integer) paramParser.getParams().get(ParamsType.REFRESH_INTERVAL);

        } catch (final Exception e) {

            //bad configuration or no configuration at all, use default
            AdClientLog.e("AdClientSDK", "Error while obtaining refresh interval,switching to default.", e);
        }
        return refreshInterval;
    }

    StatisticsReporter getStatistics() {

        return statistics;
    }

    public ParamParser getParamParser() {
        return this.paramParser;
    }

    void sendClickUrl(String url) {
        // Only stores the click URL on the pending response; nothing is sent here. The click
        // listener set in renderAd opens this URL once the response has become current.
        if (pendingResponse != null) {
            pendingResponse.setClickUrl(url);
        }
    }

    void setTextAsset(String type, String text) {
        if (pendingResponse != null && type != null && text != null) {
            // Example: "_Install_now_" becomes " Install now " after the replacement and "Install
            // now" after trim. Rating and sponsored text keep their underscores and spacing as
            // given.
            text = type.equals(AdClientNativeAd.RATING_ASSET) || type.equals(AdClientNativeAd.SPONSORED_ASSET) ? text : text.replaceAll("_", " ").trim();
            pendingResponse.getTextAssets().put(type, text);
        }
    }

    void setImageAsset(String type, ImageAsset image) {
        if (pendingResponse != null && type != null && image != null) {
            pendingResponse.getImageAssets().put(type, image);
        }
    }

    /**
     * Reads currentResponse only, so assets from a load still in flight stay invisible until
     * handleAdLoaded swaps that response in. Returns null for an unknown key or before the first
     * success.
     */
    public String getTextAsset(final String type) {
        return currentResponse != null && type != null && currentResponse.getTextAssets() != null ? currentResponse.getTextAssets().get(type) : null;
    }

    public ImageAsset getImageAsset(final String type) {
        return currentResponse != null && type != null && currentResponse.getImageAssets() != null ? currentResponse.getImageAssets().get(type) : null;
    }

    public void setClientNativeAdListener(ClientNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * destroy() nulls currentResponse, so this returns false afterwards whatever adLoaded holds.
     */
    public boolean isAdLoaded() {
        return currentResponse != null && adLoaded && !destroyed;
    }

    /**
     * Entry point for first loads, retries and refreshes. A pending response left from an earlier
     * attempt is destroyed first, so each retry from handleLoadError starts with a fresh one.
     */
    public void load(final Context context) {
        if (pendingResponse != null) {
            if (pendingResponse.getWrapper() != null) {
                pendingResponse.getWrapper().destroy();
            }
            pendingResponse = null;
        }
        if (this.destroyed) {
            this.loadingInProgress = false;
            handleLoadError(context, 6,
                    "Native Ad object already destroyed", null, true);

        } else if (renderer != null && !hasMandatoryAssets()) {
            this.loadingInProgress = false;
            handleLoadError(context, 6, "Please check your native ad layout. Native ad format must contain at least: title, icon, CTA (call to action button) and privacy information icon", null, true);
        } else {
            this.loadingInProgress = true;

            // No usable configuration was applied through setConfiguration, so a parser is built
            // without explicit params.
            if (this.paramParser == null) {
                AdClientLog.d("AdClientSDK", "Initializing parameters");
                this.paramParser = new ParamParser(null, context, Util.ADS_API_NATIVE);
                // applyViewBackground returns false only when the parser has no params map.
                // Loading then stops here without calling the listener.
                if (!applyViewBackground()) {
                    return;
                }
            }

            statistics.setPlacementKey((String) this.getParamParser().getParams().get(ParamsType.AD_PLACEMENT_KEY));
            statistics.setForceBannerId((String) this.getParamParser().getParams().get(ParamsType.ADSERVING_FORCE_BANNER_ID));

            // Registers this ad with the session under creationTime. pause(), destroy() and a
            // final load error unregister it.
            SessionManager.getInstance().register(context, creationTime);

            // The base URL plus the parser's query string is built once per load. buildRequestUrl
            // reuses it and appends session and history parameters on each call.
            this.baseUrlBuilder = new StringBuilder(Util.getBaseUrl(this.paramParser.getParams().get(ParamsType.AD_SERVER_URL), Util.ADS_API_NATIVE, true));
            this.baseUrlBuilder.append(this.paramParser.buildQueryString(null, null));

            // The request is handed to a NativeAdLoader on a new thread, so load() returns
            // immediately.
            new Thread(new NativeAdLoader(context, this)).start();
        }
    }

    private boolean hasMandatoryAssets() {
        for (String asset : MANDATORY_ASSETS) {
            if (!renderer.hasAsset(asset)) {
                return false;
            }
        }
        // Example: a layout with privacy icon, title, CTA and only a main image passes. A layout
        // missing the CTA fails in the loop, whatever images it has.
        return renderer.hasAsset(ICON_IMAGE_ASSET) || renderer.hasAsset(MAIN_IMAGE_ASSET);
    }

    public boolean isViewBound(String asset) {
        return renderer != null && renderer.hasAsset(asset);
    }

    void refresh(Context context) {

        // Ignored while a load or another refresh is running. Clearing the request history first
        // means the refresh request carries no earlier banner ids.
        if (!loadingInProgress && !refreshing) {

            AdClientLog.d("AdClientSDK", "Start refresh native ad");
            requestTracker.clear();
            refreshing = true;

            load(context);
        }
    }

    boolean isRefreshing() {

        return refreshing;
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    /**
     * The wrapper belongs to the pending response. It is destroyed with that response if the load
     * fails or is superseded, or moved to current on success.
     */
    void attachWrapper(NativeAdWrapper wrapper) {
        if (pendingResponse != null) {
            pendingResponse.setWrapper(wrapper);
        }
    }

    void clearClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    /**
     * Session registration happens on every call. Wrappers and the view are resumed only after a
     * pause(), so repeated resumes do not resume them twice.
     */
    public void resume(Context context) {
        SessionManager.getInstance().register(context, creationTime);
        if (paused) {
            paused = false;
            if (pendingResponse != null && pendingResponse.getWrapper() != null) {
                pendingResponse.getWrapper().resume();
            }
            if (currentResponse != null && currentResponse.getWrapper() != null) {
                currentResponse.getWrapper().resume();
            }
            if (adViewRef != null && adViewRef.get() != null) {
                adViewRef.get().resumeView();
            }
        }
    }

    /**
     * Pauses both the pending and the current wrapper, since a load may be in flight while an ad
     * is shown.
     */
    public void pause() {
        SessionManager.getInstance().unregister(creationTime);
        paused = true;
        if (pendingResponse != null && pendingResponse.getWrapper() != null) {
            pendingResponse.getWrapper().pause();
        }
        if (currentResponse != null && currentResponse.getWrapper() != null) {
            currentResponse.getWrapper().pause();
        }
        if (adViewRef != null && adViewRef.get() != null) {
            adViewRef.get().pauseView();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * destroyed is set first so that callbacks already posted see it and skip the listener.
     * Afterwards load() only records an error, and isAdLoaded() returns false.
     */
    public void destroy() {
        destroyed = true;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        SessionManager.getInstance().unregister(creationTime);
        if (pendingResponse != null) {
            if (pendingResponse.getWrapper() != null) {
                pendingResponse.getWrapper().destroy();
            }
            pendingResponse = null;
        }
        if (currentResponse != null) {
            if (currentResponse.getWrapper() != null) {
                currentResponse.getWrapper().destroy();
            }
            currentResponse = null;
        }
        if (adViewRef != null && adViewRef.get() != null) {
            adViewRef.get().releaseView();
            adViewRef = null;
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }


    public AdClientNativeAdRenderer getRenderer() {

        return renderer;
    }

    public void setRenderer(AdClientNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public View getView(Activity context) {

        return getView(context, null);
    }

    /**
     * Returns null when no view is bound and no renderer is set. The root's click listener is
     * removed; renderAd sets up click handling through the renderer.
     */
    public View getView(Activity context, ViewGroup parent) {
        AdClientNativeAdView adView = getOrCreateAdView(context, parent);
        clearClickListener(adView);
        return adView;
    }

    /**
     * An already bound view is reused and re-pointed at this ad; otherwise the renderer creates a
     * new one. A new view is remembered only once renderAd calls setAdView.
     */
    AdClientNativeAdView getOrCreateAdView(Activity context, ViewGroup parent) {
        AdClientNativeAdView adView = null;
        if (adViewRef != null && adViewRef.get() != null) {
            adViewRef.get().setNativeAd(this);
            adView = adViewRef.get();
        } else if (renderer == null) {
            AdClientLog.e("AdClientSDK", "No renderer available. Please set up renderer to native ad object", null);
        } else {
            adView = renderer.createAdView(context, parent);
            adView.setNativeAd(this);
        }
        return adView;
    }

    boolean shouldWaitMinimalTime() {
        // Without a support-network wrapper there is no minimal display time to wait for.
        return currentResponse != null && currentResponse.getWrapper() != null ?
                currentResponse.getWrapper().waitForShowedMinimalTimeFromSupportNetwork() : false;
    }

    boolean canSendImpressions() {
        // True once both the support network (or no wrapper at all) and this SDK have sent
        // impressions.
        return isSupportNetworkImpressionsSent() && isImpressionsSent();
    }

    private boolean isSupportNetworkImpressionsSent() {

        return currentResponse != null && currentResponse.getWrapper() != null ?
                currentResponse.getWrapper().isImpressionsSentBySupportNetwork() : true;
    }

    boolean isShowedMinimalTime() {
        return this.showedMinimalTime;
    }

    void setShowedMinimalTime(boolean showedMinimalTime) {
        this.showedMinimalTime = showedMinimalTime;
    }

    private boolean isImpressionsSent() {
        return impressionsSent;
    }

    boolean isImpressionInProgress() {
        return this.impressionInProgress;
    }

    void setClickSent(boolean clickSent) {
        this.clickSent = clickSent;
    }

    boolean isClickSent() {
        return clickSent;
    }

    /**
     * Holding the view weakly lets it be collected with its activity. Binding a different view
     * releases the old one first; rebinding the same view keeps the existing reference.
     */
    private void setAdView(AdClientNativeAdView adView) {
        if (adViewRef != null && adViewRef.get() != null) {
            if (!adViewRef.get().equals(adView)) {
                adViewRef.get().releaseView();
                adViewRef = new WeakReference<>(adView);
            }
        } else {
            adViewRef = new WeakReference<>(adView);
        }
    }

    void renderAd(@NonNull final AdClientNativeAdView view) {

        // Runs under renderLock. Java monitors are reentrant, so renderingInProgress is what stops
        // a nested renderAd on the same thread, for example one triggered from inside bindView.
        synchronized (renderLock) {
            if (renderer != null) {
                setAdView(view);
                if (!renderingInProgress) {
                    renderingInProgress = true;
                    renderer.bindView(view, this);
                    if (currentResponse != null) {
                        // With a support network, that network renders the view. The SDK's own
                        // privacy icon is added only when the network supplies none.
                        if (currentResponse.getSupportNetwork() != null && currentResponse.getWrapper() != null) {
                            currentResponse.getWrapper().renderViewBySupportNetwork(view);
                            if (!currentResponse.getWrapper().isHasSupportNetworkPrivacyIcon()) {
                                attachPrivacyIcon(view);
                            }
                        } else {
                            view.setCurrentSupportView(null);
                            // For direct ads, a click is counted only if the click URL actually
                            // opened something. currentResponse is read at click time, so a
                            // refreshed ad's URL is the one used.
                            renderer.setOnClickListener(view, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (currentResponse == null) {
                                        AdClientLog.d("AdClientSDK", "currentResponse = null");
                                    } else {
                                        if (openAdUrl(v.getContext(), currentResponse.getClickUrl())) {
                                            sendClick(v.getContext());
                                        } else {
                                            AdClientLog.d("AdClientSDK", "Cannot open resource: " + currentResponse.getClickUrl());
                                        }
                                    }
                                }
                            });
                            attachPrivacyIcon(view);
                        }
                    }
                    renderingInProgress = false;
                }
            } else {
                AdClientLog.e("AdClientSDK", "AdClientNativeAd renderer not provided or already destroyed. Please check your implementation", null);
            }
        }
    }

    void trackImpression(@NonNull final AdClientNativeAdView view) {
        // Under impressionLock, impressionInProgress turns overlapping calls into no-ops until the
        // current one finishes.
        synchronized (impressionLock) {
            if (!impressionInProgress) {
                impressionInProgress = true;
                if ((currentResponse != null
                        && currentResponse.getSupportNetwork() != null
                        && currentResponse.getWrapper() != null)) {
                    // If the network has already recorded its impression, only this SDK's
                    // impressions remain to send. Otherwise the network call is posted and clears
                    // the flag itself, so repeat calls are ignored until it has run.
                    if (currentResponse.getWrapper().isImpressionsSentBySupportNetwork()) {
                        sendImpressions(view.getContext());
                        impressionInProgress = false;
                    } else {
                        postRunnable(view.getContext(), new Runnable() {
                            @Override
                            public void run() {
                                if (currentResponse != null && currentResponse.getWrapper() != null) {
                                    currentResponse.getWrapper().sendImpressionsFromSupportNetwork(view);
                                }
                                impressionInProgress = false;
                            }
                        });
                    }
                } else {
                    sendImpressions(view.getContext());
                    impressionInProgress = false;
                }
            }
        }
    }

    /**
     * Loads a fixed icon into the renderer's privacy view and makes it open a fixed policy page.
     * Does nothing if the layout has no such view.
     */
    private void attachPrivacyIcon(@NonNull final AdClientNativeAdView view) {
        final String URL = "https://policy.adnetwork.example/user-policy";
        if (this.renderer != null) {
            final ImageView privacyInformationIcon = (ImageView) renderer.getViewByKey(view, PRIVACY_ICON_IMAGE_ASSET);
            if (privacyInformationIcon != null) {
                renderer.loadImage(privacyInformationIcon, "http://cdn.adnetwork.example/imgs/privacy_information_icon.png", true);
                privacyInformationIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!openAdUrl(v.getContext(), URL)) {
                            AdClientLog.d("AdClientSDK", "Cannot open resource: " + URL);
                        }
                    }
                });
            }
        }
    }

    // Store links go to the market app first; otherwise http(s) links open in a browser.
    private boolean openAdUrl(Context context, String link) {
        final String PLAY_STORE = "https://play.google.com/store/apps/";
        final String PLAY_STORE_MARKET = "market://";
        boolean opened = false;
        // A null or empty link opens nothing.
        if (Util.emptyToNull(link) == null) {
            opened = false;
        } else {
            String decoded;
            try {
                // Decoding handles links that arrive percent-encoded. A malformed escape raises
                // IllegalArgumentException, and the raw link is used instead.
                decoded = URLDecoder.decode(link, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                decoded = link;
                AdClientLog.d("AdClientSDK", e.getMessage(), e);
            }
            // The prefix test uses the decoded text, but the rewrite uses the raw link. The
            // store's web prefix is swapped for the market scheme so the store app can handle it.
            if (decoded.startsWith(PLAY_STORE) || decoded.startsWith(PLAY_STORE_MARKET)) {
                opened = openPlayStore(context, link.replaceFirst(PLAY_STORE, PLAY_STORE_MARKET));
            }
            // Also reached when no store app opened the link, so store links fall back to a
            // browser.
            if (!opened && isHttpUrl(decoded)) {
                if (Util.openBrowsableIfPossible(context, decoded)) {
                    opened = true;
                }
            }
        }
        return opened;
    }

    /**
     * Opens only when some activity can handle the intent. Any exception is logged and reported as
     * not opened.
     */
    private boolean openPlayStore(Context context, String link) {

        boolean opened = false;
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setData(Uri.parse(link));
            if (Util.isActivityAvailableForIntent(context, it)) {
                context.startActivity(it);
                opened = true;
            }
        } catch (Exception e) {
            AdClientLog.e("AdClientSDK", e.getMessage(), e);
        }
        return opened;
    }

    private static boolean isHttpUrl(String url) {
        // A case-insensitive scheme check, so an upper-case HTTPS scheme also passes.
        return startsWithIgnoreCase(url, "http://") || startsWithIgnoreCase(url, "https://");
    }

    private static boolean startsWithIgnoreCase(String string, String prefix) {
        return string.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Static helper for app code. The view is cleared first so a reused view does not show its
     * previous image while the request runs. The image is requested at the view's current width
     * and height.
     */
    public static void displayImage(final ImageView imageView, final String imageUrl, final ClientNativeAdImageListener listener) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
            ImageLoader loader = VolleyNetworkUtils.getImageLoader(imageView.getContext());
            loader.get(imageUrl, new ImageLoader.ImageListener() {
                                      @Override
                                      public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                                          // A callback without a bitmap is ignored; only a
                                          // delivered bitmap counts as success.
                                          if (container.getBitmap() != null) {
                                              imageView.setImageBitmap(container.getBitmap());
                                              if (listener != null) {
                                                  listener.onShowImageSuccess(imageView, imageUrl);
                                              }
                                          }
                                      }

                                      @Override
                                      public void onErrorResponse(VolleyError volleyError) {
                                          imageView.setImageDrawable(null);
                                          if (listener != null) {
                                              listener.onShowImageFailed(imageView, imageUrl, new ImageDisplayError(ImageDisplayError.ErrorType.NETWORK));
                                          }
                                      }
                                  }
                    , imageView.getWidth(), imageView.getHeight());
        } else if (listener != null) {
            listener.onShowImageFailed(null, imageUrl, new ImageDisplayError(ImageDisplayError.ErrorType.VIEW_IS_NULL));
        }
    }

    /**
     * Requires an Activity; callers holding any other context use postRunnable instead.
     */
    public static void executeOnUiThread(Activity context, Runnable runnable) {
        context.runOnUiThread(runnable);
    }

    String buildRequestUrl() {

        // Order: the base URL with the parser's query string, then the session parameters, then
        // the banner ids already recorded for this request key.
        return getBaseUrlBuilder() + getSessionManager().getQueryParams() + getRequestTracker().toQuery(getRequestKey());
    }

    private String getRequestKey() {

        return getParamParser().getRequestKey();
    }

    private StringBuilder getBaseUrlBuilder() {

        return this.baseUrlBuilder;
    }

    public UserAgent getUserAgent() {

        return this.userAgent;
    }

    private SessionManager getSessionManager() {
        return SessionManager.getInstance();
    }

    RequestHistory getRequestTracker() {

        return this.requestTracker;
    }

    void setPendingResponse(NativeAdResponse response) {
        this.pendingResponse = response;
    }

    /**
     * Called before a retry so the failed banner id travels in the next request through
     * buildRequestUrl. The id is stored as a Long.
     */
    void recordResponseId(NativeAdResponse response) {

        if (response != null) {
            this.requestTracker.record(getRequestKey(), Long.valueOf(response.getBannerId()));
        }
    }

    public int getPlacementId() {

        // Returns 0 before any ad has loaded and after destroy().
        return this.currentResponse != null ? this.currentResponse.getPlacementId() : 0;
    }

    void setSupportAdNetwork(SupportAdNetwork supportNetwork) {

        if (pendingResponse != null) {
            pendingResponse.setSupportNetwork(supportNetwork);
        }
    }

    public boolean isUseAppNetworkSupport() {
        return (currentResponse != null && currentResponse.getSupportNetwork() != null);
    }

    /**
     * Created lazily on the first scheduled retry and reused afterwards; destroy() cancels and
     * drops it.
     */
    private RefreshTimer getRefreshTimer(Context context) {
        if (this.refreshTimer == null) {
            this.refreshTimer = new RefreshTimer(context, this);
        }
        return this.refreshTimer;
    }

    /**
     * Ignored while a load runs. Example: with a 30 second interval, three calls of 10000 ms reach
     * 30000 and trigger refresh(). elapsedTime is reset only by a successful load.
     */
    void addElapsedTime(Context context, long time) {
        if (!loadingInProgress) {
            this.elapsedTime += time;
            if (this.elapsedTime >= getRefreshInterval() * 1000) {
                refresh(context);
            }
        }
    }

    public void postRunnable(Context context, Runnable r) {
        // With an Activity context, r runs on the UI thread, immediately if already there. With
        // any other context it runs inline on the calling thread.
        if (isActivityContext(context)) {
            ((Activity) context).runOnUiThread(r);
        } else {
            r.run();
        }
    }

    static boolean isActivityContext(Context context) {
        return context instanceof Activity;
    }

    /**
     * Fires at most once per current response, and only after the view has reported the minimal
     * display time. The listener's onReceivedAd comes from here, on impression, not when loading
     * finishes.
     */
    void sendImpressions(final Context context) {
        synchronized (impressionLock) {
            if (isShowedMinimalTime() && !impressionsSent) {
                impressionsSent = true;
                if (currentResponse != null) {
                    AdClientLog.d("AdClientSDK", " --> Impressions sending for Native Ad [banner_id="
                            + currentResponse.getBannerId() + ", timestamp=" + creationTime + "]");
                    NativeAdTracker.trackImpression(context, getAdServerUrl(), currentResponse.getTrackingData());
                    statistics.report(context, StatisticsEvent.STATISTIC_EVENT_AD_RECEIVED, null);
                    addEventLog("adReceived", currentResponse);
                }
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && listener != null) {
                            listener.onReceivedAd(AdClientNativeAd.this, isActivityContext(context));
                        }
                        logMessages.clear();
                    }
                };
                postRunnable(context, r);
                // Refresh timing starts only after a counted impression, and only with a nonzero
                // interval and a live view.
                if (getRefreshInterval() != 0 && adViewRef != null && adViewRef.get() != null) {
                    AdClientLog.d("AdClientSDK", "Start refresh handling by view");
                    adViewRef.get().startRefreshHandling();
                }
            }
        }
    }

    void sendClick(final Context context) {
        // Statistics and the listener run even when currentResponse is null; only the tracking
        // call needs it.
        if (currentResponse != null) {
            NativeAdTracker.trackClick(context, getAdServerUrl(), currentResponse.getTrackingData());
        }
        statistics.report(context, StatisticsEvent.STATISTIC_EVENT_AD_CLICK, null);
        addEventLog("adClicked", currentResponse);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClickedAd(AdClientNativeAd.this, isActivityContext(context));
                }
                logMessages.clear();
            }
        };
        postRunnable(context, r);
    }

    /**
     * lastCall false means another candidate may be tried: the failed banner id is recorded and
     * load() is posted again. lastCall true ends the chain.
     */
    void handleLoadError(final Context context, int priority, String message, Throwable throwable, boolean lastCall) {
        message = appendStackTrace(message, throwable);
        AdClientLog.d("AdClientSDK", message);
        addErrorLog(message, pendingResponse);
        // During a refresh the previous ad stays loaded.
        if (!refreshing) {
            adLoaded = false;
        }
        loadingInProgress = false;
        if (!destroyed) {
            if (lastCall) {
                SessionManager.getInstance().unregister(creationTime);
                requestTracker.clear();
                // A failed refresh stays silent to the listener and is retried after the interval,
                // for example 60 seconds schedules 60000 ms. This happens only with an Activity
                // context and a nonzero interval; otherwise refreshing just stops.
                if (refreshing) {
                    refreshing = false;
                    if (isActivityContext(context) && getRefreshInterval() != 0) {
                        getRefreshTimer(context).schedule(context, getRefreshInterval() * 1000);
                    }
                } else {
                    postRunnable(context, new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailedToReceiveAd(AdClientNativeAd.this, isActivityContext(context));
                            }
                            logMessages.clear();
                        }
                    });
                }
            } else {
                postRunnable(context, new Runnable() {
                    @Override
                    public void run() {
                        recordResponseId(pendingResponse);
                        load(context);
                    }
                });
            }
        }
    }

    /**
     * Success promotes pendingResponse to currentResponse, destroying the old wrapper first.
     * Impression state is reset so the new ad earns its own impression.
     */
    void handleAdLoaded(final Context context, String message, boolean success) {
        addEventLog("onAdLoaded " + success, pendingResponse);
        if (message == null) {
            message = "Ad loaded: " + success;
        }
        message = success ? formatEventMessage(message, pendingResponse) : formatErrorMessage(message, pendingResponse);
        if (!destroyed && success) {
            loadingInProgress = false;
            if (currentResponse != null) {
                if (currentResponse.getWrapper() != null) {
                    currentResponse.getWrapper().destroy();
                }
                currentResponse = null;
            }
            currentResponse = pendingResponse;
            pendingResponse = null;
            showedMinimalTime = false;
            impressionsSent = false;
            adLoaded = true;
            // The listener hears only about the first load. Refreshed ads reach the screen through
            // updateView without onLoadingAd.
            if (!refreshing) {
                final String s = message;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && listener != null) {
                            listener.onLoadingAd(AdClientNativeAd.this, s, isActivityContext(context));
                        }
                        logMessages.clear();
                    }
                };
                postRunnable(context, r);
            }
            this.elapsedTime = 0;
            this.refreshing = false;
            if (adViewRef != null && adViewRef.get() != null) {
                AdClientLog.d("AdClientSDK", "Updated refreshed native ad view");
                adViewRef.get().updateView();
            }
        } else {
            // A failed result, or any result after destroy(), discards the pending response.
            // adLoaded drops only outside a refresh.
            if (pendingResponse != null) {
                if (pendingResponse.getWrapper() != null) {
                    pendingResponse.getWrapper().destroy();
                }
                pendingResponse = null;
            }
            if (!refreshing) {
                adLoaded = false;
            }
        }
    }

    private static String appendStackTrace(String message, Throwable throwable) {
        // Log.getStackTraceString renders the full trace of throwable, which is appended on a new
        // line.
        return throwable != null ? message + "\n" + Log.getStackTraceString(throwable) : message;
    }

    public Queue<String> getLogMessages() {
        return logMessages;
    }

    void notifyLogState(Context context, String message) {
        // Only extended listeners receive log-state messages. The check runs on each call, so it
        // follows whichever listener is currently set.
        if (this.listener != null && listener instanceof ClientNativeAdListenerExtended) {
            ((ClientNativeAdListenerExtended) listener).onLogState(message, isActivityContext(context));
        }
    }

    private void addErrorLog(String error, NativeAdResponse responseContext) {
        logMessages.add(formatErrorMessage(error, responseContext));
        // Example: adding a 101st entry makes the size 101, so the oldest entry is polled and the
        // queue holds 100 again.
        if (logMessages.size() > 100) {
            logMessages.poll();

        }
    }

    private void addEventLog(String event, NativeAdResponse responseContext) {
        logMessages.add(formatEventMessage(event, responseContext));
        if (logMessages.size() > 100) {
            logMessages.poll();
        }
    }

    /**
     * Example: banner 42 from a support network named X gives "[ERROR FROM X]: [id=42]: msg". With
     * no response it gives "[ERROR]: msg".
     */
    private String formatErrorMessage(String error, NativeAdResponse responseContext) {
        StringBuilder builder = new StringBuilder();
        if (responseContext != null) {
            if (responseContext.getSupportNetwork() != null) {
                builder.append("[ERROR FROM ").append(responseContext.getSupportNetwork().name()).append("]: ");
            } else {
                builder.append("[ERROR]: ");
            }
            builder.append("[id=").append(responseContext.getBannerId()).append("]: ");
        } else {
            builder.append("[ERROR]: ");
        }
        builder.append(error);
        return builder.toString();
    }

    /**
     * Same layout as formatErrorMessage but with EVENT tags. handleAdLoaded picks one or the other
     * for its listener message depending on success.
     */
    private String formatEventMessage(String event, NativeAdResponse responseContext) {
        StringBuilder builder = new StringBuilder();
        if (responseContext != null) {
            if (responseContext.getSupportNetwork() != null) {
                builder.append("[EVENT FROM ").append(responseContext.getSupportNetwork().name()).append("]: ");
            } else {
                builder.append("[EVENT]: ");
            }
            builder.append("[id=").append(responseContext.getBannerId()).append("]: ");
        } else {
            builder.append("[EVENT]: ");
        }
        builder.append(event);
        return builder.toString();
    }
}

package com.nornera.android.ads.mraid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.R;
import com.nornera.android.ads.core.AdContentView;
import com.nornera.android.ads.core.AdController;
import com.nornera.android.ads.core.AdTracker;
import com.nornera.android.ads.core.AdsSdk;
import com.nornera.android.ads.exception.MraidException;
import com.nornera.android.ads.private_.AdActivationState;
import com.nornera.android.ads.private_.AdActivityContent;
import com.nornera.android.ads.private_.AdActivityRequest;
import com.nornera.android.ads.private_.AdActivityRequests;
import com.nornera.android.ads.private_.AdAnalytics;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.ads.private_.ClosePosition;
import com.nornera.android.ads.private_.DisplayAdContent;
import com.nornera.android.ads.private_.ForceOrientation;
import com.nornera.android.ads.private_.MraidCommand;
import com.nornera.android.ads.private_.MraidCommandUrls;
import com.nornera.android.ads.private_.MraidFeatures;
import com.nornera.android.ads.private_.MraidScreenMetrics;
import com.nornera.android.ads.private_.MraidState;
import com.nornera.android.ads.private_.OrientationProperties;
import com.nornera.android.ads.private_.PlacementType;
import com.nornera.android.ads.private_.ViewUtils;
import com.nornera.android.ads.views.CloseableLayout;
import com.nornera.android.core.log.ErrorNotifier;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.models.Size;
import com.nornera.android.core.util.MathUtils;
import com.nornera.android.core.util.ScreenHelper;
import com.nornera.android.core.util.Utils;
import com.nornera.android.core.util.time.TimeProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The pre-draw waiter's Handler is bound to the looper of the thread that constructs this
 * controller, so every layout-wait callback and deferred action runs on that thread.
 */
public class MraidController
        extends AdController<DisplayAdContent>
{

    /**
     * Tag used for every error report sent to the error notifier.
     */
    private final static String TAG = Logger.makeTag(MraidController.class);

    /**
     * Current MRAID state; stays null until loadAd sets LOADING, and is then changed only through
     * setState so the active web controller always hears about it.
     */
    @VisibleForTesting
    MraidState state;
    /**
     * Null until loadAd runs; only the exact ad type "interstitial" gives INTERSTITIAL, and every
     * other type is treated as INLINE.
     */
    @VisibleForTesting
    PlacementType placement;
    /**
     * Created once in the constructor and reused by every loadAd; it holds the ad that lives
     * inside the ad content view.
     */
    @VisibleForTesting
    MraidWebController defaultController;
    /**
     * One overlay reused for both the resized state, where it is added to the root container, and
     * the expanded state, where it fills the expand activity.
     */
    @VisibleForTesting
    CloseableLayout closeableLayout;
    /**
     * Recreated for each loaded content; activated on a successful resize or expand and
     * deactivated when a non-interstitial ad closes.
     */
    @VisibleForTesting
    AdActivationState adProperties;
    /**
     * Set by pause and cleared by resume so that destroy pauses only when that has not already
     * happened.
     */
    @VisibleForTesting
    boolean paused;
    /**
     * Once true, expand and close both return without doing anything.
     */
    @VisibleForTesting
    boolean destroyed;

    /**
     * Weak cache of the root container; cleared on detach and rebuilt lazily by getRootContainer.
     */
    private WeakReference<ViewGroup> rootViewRef;
    /**
     * Forwards each listener callback to the same-named method of this controller; the default and
     * expanded web controllers share it, so onWebViewReady and onWebViewError tell them apart by
     * comparing the controller argument with defaultController.
     */
    private MraidWebController.Listener webListener = new MraidWebController.Listener()
    {

        @Override
        public void onWebViewReady(MraidWebController controller)
        {
            MraidController.this.onWebViewReady(controller);
        }

        @Override
        public void onWebViewError(MraidWebController controller, AdError error)
        {
            MraidController.this.onWebViewError(controller, error);
        }

        @Override
        public void resize(int width, int height, int offsetX, int offsetY,
                           @NonNull ClosePosition closePosition, boolean allowOffscreen) throws MraidException
        {
            MraidController.this.resize(width, height, offsetX, offsetY, closePosition,
                    allowOffscreen);
        }

        @Override
        public void expand(String url, boolean useCustomClose) throws MraidException
        {
            MraidController.this.expand(url, useCustomClose);
        }

        @Override
        public void close()
        {
            MraidController.this.close();
        }

        @Override
        public void updateCloseVisibility(boolean closeHidden)
        {
            MraidController.this.updateCloseVisibility(closeHidden);
        }

        @Override
        public void applyOrientationProperties(OrientationProperties properties) throws MraidException
        {
            MraidController.this.applyOrientationProperties(properties);
        }

        @Override
        public void openUrl(String url) throws MraidException
        {
            MraidController.this.openUrl(url);
        }

        @Override
        public void playVideo(String url) throws MraidException
        {
            MraidController.this.playVideo(url);
        }

        @Override
        public void storePicture(String url) throws MraidException
        {
            MraidController.this.storePicture(url);
        }

        @Override
        public void createCalendarEvent(Map<String, Object> params) throws MraidException
        {
            MraidController.this.createCalendarEvent(params);
        }

    };
    private TimeProvider timeProvider;
    private ScreenHelper screenHelper;
    private AdAnalytics analytics;
    /**
     * Screen, root, default-ad and current-ad rectangles, refreshed by updateViewport and read by
     * computeResizeRect and the overlay path of resize.
     */
    @VisibleForTesting
    MraidScreenMetrics mraidLayout;
    /**
     * Holds at most one pending layout wait; waitForLayout cancels the previous wait before
     * starting a new one.
     */
    @VisibleForTesting
    PreDrawWaiter viewReadyWaiter;
    /**
     * Starts with default values and is replaced whenever the ad sends new orientation properties,
     * even when they cannot yet be applied.
     */
    @VisibleForTesting
    OrientationProperties orientationProperties;
    /**
     * Created when the expand activity becomes ready and set back to null by close; while it
     * exists and is active it receives state, metrics and viewability instead of the default
     * controller.
     */
    @VisibleForTesting
    MraidWebController expandedController;
    /**
     * Last viewability pushed to the active controller, seeded from the view so that only real
     * changes are forwarded.
     */
    private boolean viewable;
    /**
     * Last known screen orientation, so repeated notifications with the same value cause no new
     * layout wait.
     */
    private int orientation;
    /**
     * The reference object itself is never null, only its target may be, so activityRef.get() can
     * always be called.
     */
    @VisibleForTesting
    WeakReference<Activity> activityRef;
    private ErrorNotifier errorNotifier;
    /**
     * Result of ViewUtils.isAttached at the last attach callback; it chooses between resizing in
     * place and resizing through the overlay, and decides whether Back closes a resize.
     */
    private boolean attached;

    /**
     * Captures the host activity if there is one, fetches the shared services, builds both helpers
     * and the closeable layout, and seeds the cached visibility and orientation.
     */
    public MraidController(AdContentView adContentView)
    {

        super(adContentView);

        Context context = adContentView.getContext();

        // Placement is still null here, so setActivity only stores the activity and applies no
        // orientation yet.
        if (context instanceof Activity)
        {
            setActivity((Activity) context);

        }
        else
        {
            // An empty reference keeps later activityRef.get() calls from needing a null check on
            // the reference itself.
            activityRef = new WeakReference<>(null);
        }

        errorNotifier = AdsServiceLocator.getErrorNotifier();
        timeProvider = AdsServiceLocator.getTimeProvider();
        screenHelper = AdsServiceLocator.getScreenHelper();
        analytics = AdsServiceLocator.getAdAnalytics();
        mraidLayout = new MraidScreenMetrics(context, screenHelper);
        viewReadyWaiter = new PreDrawWaiter(errorNotifier);
        orientationProperties = new OrientationProperties();
        // The listener is attached before loadAd can start a load on this controller.
        defaultController = new MraidWebController(context);
        defaultController.setListener(webListener);
        // Seeding from the current view makes the first updateViewability and updateOrientation
        // compare against real values rather than defaults.
        viewable = adContentView.isVisible();
        orientation = adContentView.getOrientation();

        initCloseableLayout(context);

        // Computes the attached flag immediately when the view is already in a window, instead of
        // leaving it false until the next attach callback arrives.
        if (adContentView.isAttachedToWindow())
        {
            onAttachStateChanged(true);
        }
    }

    /**
     * Builds the overlay whose close button, visibility changes and orientation changes are routed
     * back into close, updateViewability and updateOrientation.
     */
    private void initCloseableLayout(Context context)
    {

        // The MutableContextWrapper is required because startExpandActivity later swaps its base
        // context for the expand activity, which lets the same layout move into that activity.
        closeableLayout = new CloseableLayout(new MutableContextWrapper(context))
        {
            @Override
            protected void onClose()
            {
                MraidController.this.close();
            }

            @Override
            protected void onVisibilityChanged(boolean isVisible)
            {
                MraidController.this.updateViewability();
            }

            @Override
            protected void onOrientationChanged(int orientation)
            {
                MraidController.this.updateOrientation(orientation);
            }
        };
        closeableLayout.setBackgroundResource(R.color.ilm_black_translucent);
        closeableLayout.setCloseEnabled(true);
    }

    @Override
    public void onScreenOrientationChanged(int orientation)
    {
        updateOrientation(orientation);
    }

    /**
     * Ignores a repeated value; a real change starts a layout wait with no action, so only the
     * screen metrics are recomputed and resent.
     */
    private void updateOrientation(int orientation)
    {
        if (this.orientation != orientation)
        {
            this.orientation = orientation;
            waitForLayout(null);
        }
    }

    /**
     * Prepares a new content load: undoes an in-place resize, resets the activation state and
     * placement, and hands the content to the default web controller.
     */
    @Override
    protected void loadAd(@NonNull AdContentView adContentView, @NonNull DisplayAdContent displayAdContent)
    {

        // A resize done while attached changed the web view's layout params; closing first
        // restores them before the content is replaced.
        if (attached && state == MraidState.RESIZED)
        {
            close();
        }

        adProperties = new AdActivationState(displayAdContent, null);
        placement = displayAdContent.getAdType().equals("interstitial")
                ? PlacementType.INTERSTITIAL
                : PlacementType.INLINE;
        // LOADING is set before the load starts, so resize, expand and close ignore commands until
        // onWebViewReady moves the ad to DEFAULT.
        state = MraidState.LOADING;
        defaultController.load(displayAdContent);
    }

    /**
     * Stores the activity and, for interstitials only, applies the current orientation properties
     * at once; expanded inline ads apply them later in onActivityStarted.
     */
    @Override
    public void setActivity(Activity activity)
    {
        activityRef = new WeakReference<>(activity);
        if (placement == PlacementType.INTERSTITIAL)
        {
            // A lock failure, for example with no activity or an activity that does not handle
            // orientation changes itself, is swallowed here so a failed orientation never prevents
            // storing the activity.
            try
            {
                applyOrientation();
            }
            catch (MraidException e)
            {
                // Ignored
            }
        }
    }

    /**
     * Finishes setup after a web view has loaded, with one path for the default controller and
     * another for the expanded one.
     */
    @VisibleForTesting
    void onWebViewReady(MraidWebController controller)
    {

        final MraidWebView webView = controller.getWebView();

        if (controller.equals(defaultController))
        {

            final AdContentView adContentView = getAdContentView();

            // Without an ad content view nothing happens: the state stays LOADING and no loaded
            // notification is sent.
            if (adContentView != null)
            {

                controller.attachWebView(adContentView, placement == PlacementType.INLINE);

                // The action runs only after the layout wait, so supported features, placement,
                // viewability and the ready event reach the ad after updateViewport has pushed its
                // screen metrics.
                setState(MraidState.DEFAULT, new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            controller.setSupportedFeatures(
                                    MraidFeatures.getSupported(activityRef.get(), webView));
                            controller.setPlacementType(placement);
                            controller.setViewable(adContentView.isVisible());
                            controller.notifyReady();
                        }
                        catch (Throwable t)
                        {
                            errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
                        }
                    }
                });

                // Sent straight away, before the deferred ready action inside setState has run.
                notifyAdLoaded(webView.getAd());
            }

        }
        else
        {

            // The expanded controller does not change the state; after layout it gets the same
            // setup using the overlay's visibility, and the current state is then sent to it
            // directly.
            waitForLayout(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        controller.setSupportedFeatures(MraidFeatures.getSupported(activityRef.get(), webView));
                        controller.setPlacementType(placement);
                        controller.setViewable(closeableLayout.isVisible());
                        controller.notifyReady();
                        controller.setState(state);
                    }
                    catch (Throwable t)
                    {
                        errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
                    }
                }
            });
        }
    }

    /**
     * A failed default web view is reported as an ad error, while a failed expanded web view just
     * closes the expansion.
     */
    @VisibleForTesting
    void onWebViewError(MraidWebController controller, AdError error)
    {

        if (controller.equals(defaultController))
        {
            notifyAdError(error);
        }
        else
        {
            close();
        }
    }

    @VisibleForTesting
    void openUrl(String url) throws MraidException
    {
        validateAndOpen(url);
    }

    /**
     * Ignored silently in LOADING and HIDDEN and when the ad is not impressed; throws in EXPANDED
     * or for interstitials. Otherwise it resizes, sets RESIZED, activates the ad and tracks the
     * new state.
     */
    @VisibleForTesting
    void resize(int width, int height, int offsetX, int offsetY,
                ClosePosition closePosition, boolean allowOffscreen) throws MraidException
    {

        if (state != MraidState.LOADING && state != MraidState.HIDDEN)
        {

            // Not executed in interstitials

            if (state == MraidState.EXPANDED)
            {
                throw new MraidException("Not allowed to resize from an already expanded ad");
            }
            if (placement == PlacementType.INTERSTITIAL)
            {
                throw new MraidException("Not allowed to resize from an interstitial ad");
            }

            if (isImpressed(getAd()))
            {

                // Compute resize frame

                FrameLayout.LayoutParams adLayout;

                // The requested frame, offset from the default ad position and converted to
                // pixels.
                Rect convertedResizeProps = computeResizeRect(width, height, offsetX, offsetY);

                // While attached, only the width and height of the web view's own layout params
                // change and it stays inside the ad content view; the offsets and allowOffscreen
                // are not used on this path.
                if (attached)
                {

                    // View is attached -> use existing layout parameters

                    AdContentView adContentView = getAdContentView();

                    if (adContentView != null)
                    {

                        // Get ad placeholder layout, and set frame to resize properties

                        adLayout = (FrameLayout.LayoutParams) defaultController.getWebView()
                                .getLayoutParams();
                        adLayout.width = convertedResizeProps.width();
                        adLayout.height = convertedResizeProps.height();

                        defaultController.moveWebView(adContentView, adLayout);
                    }

                }
                else
                {

                    // View is not attached -> resize within the bounds of the screen metrics

                    Rect convertedDraggableProps = mraidLayout.getResizeBounds();

                    // When the ad may not go offscreen, the frame must fit inside the resize
                    // bounds and is then slid back inside them.
                    if (!allowOffscreen)
                    {
                        if (convertedResizeProps.width() > convertedDraggableProps.width()
                                || convertedResizeProps.height() > convertedDraggableProps.height())
                        {
                            throw new MraidException("It is not possible to resize. The new size is bigger than the screen size.");
                        }

                        // Each edge is clamped so the frame stays inside the bounds; with bounds
                        // left 0 and right 1080 and a 400 px wide frame at left 900, the left
                        // becomes clamp(900, 0, 680) = 680.
                        convertedResizeProps.offsetTo(
                                MathUtils.clamp(convertedResizeProps.left, convertedDraggableProps.left,
                                        convertedDraggableProps.right - convertedResizeProps.width()),
                                MathUtils.clamp(convertedResizeProps.top, convertedDraggableProps.top,
                                        convertedDraggableProps.bottom - convertedResizeProps.height()));
                    }

                    // Set resize frame to resized layout

                    adLayout = new FrameLayout.LayoutParams(
                            convertedResizeProps.width(), convertedResizeProps.height());
                    // Margins are measured from the bounds' origin, so the frame at left 680 with
                    // bounds left 0 gets leftMargin 680 inside the root container.
                    adLayout.leftMargin = convertedResizeProps.left - convertedDraggableProps.left;
                    adLayout.topMargin = convertedResizeProps.top - convertedDraggableProps.top;

                    // In the default state, show the ad inside the closeable layout, which is
                    // added to the root container.

                    if (state == MraidState.DEFAULT)
                    {

                        // From DEFAULT the web view is moved into the overlay and the ad content
                        // view is made INVISIBLE rather than GONE, so its space in the host layout
                        // is kept.
                        AdContentView adContentView = getAdContentView();

                        if (adContentView != null)
                        {

                            // Wrap content parameters for the web view

                            FrameLayout.LayoutParams params =
                                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);

                            // Move the web view into the closeable layout

                            defaultController.moveWebView(closeableLayout, params);
                            adContentView.setVisibility(View.INVISIBLE);

                            // Update the close button box

                            closeableLayout.setCloseVisible(false);
                            // The built-in close button is hidden here, and only its gravity is
                            // taken from the requested close position.
                            closeableLayout.setCloseButtonGravity(closePosition.getGravity());

                            // Add the closeable layout to the root container

                            ViewGroup parent = getRootContainer();

                            // The overlay is added only when a root container can be found.
                            if (parent != null)
                            {
                                parent.addView(closeableLayout, adLayout);
                            }
                        }

                    }
                    else if (state == MraidState.RESIZED)
                    {

                        // When the ad is already resized, only the overlay's layout params are
                        // replaced.
                        closeableLayout.setLayoutParams(adLayout);
                    }
                }

                // Change the state

                setState(MraidState.RESIZED);
                // The overlay is passed even on the in-place path, where the web view itself stays
                // inside the ad content view.
                onAdResized(closeableLayout);

                // Update activation flag

                adProperties.activate(getContext());

                // Track resized state

                analytics.trackState(getAd(),
                        null,
                        false,
                        MraidState.RESIZED.toString(),
                        defaultController.getAnalyticsInfo(),
                        timeProvider.currentTimeMillis());
            }
        }
    }

    /**
     * Builds the requested frame in dips from the default ad rectangle and converts it to pixels;
     * with a default rect at (10, 20), offsets (5, 0) and size 300 by 250, the dip rectangle is
     * (15, 20, 315, 270) before conversion.
     */
    private Rect computeResizeRect(int width, int height, int offsetX, int offsetY)
    {

        // Get available ad area

        Rect availableArea = mraidLayout.getDefaultAdRectDips();

        // Apply resize properties

        int left = availableArea.left + offsetX;
        int top = availableArea.top + offsetY;
        int right = left + width;
        int bottom = top + height;

        // Convert to pixels

        Rect resizePropsDips = new Rect(left, top, right, bottom);
        Rect convertedResizeProps = new Rect();
        screenHelper.dipToPx(resizePropsDips, convertedResizeProps);

        return convertedResizeProps;
    }

    /**
     * Does nothing once destroyed or without an ad content view, in LOADING, HIDDEN or EXPANDED,
     * for interstitials, or when the ad is not impressed. The EXPANDED state itself is set only
     * after the activity starts.
     */
    @VisibleForTesting
    void expand(@Nullable final String url, final boolean useCustomClose) throws MraidException
    {

        if (getAdContentView() != null && !destroyed)
        {

            // Not executed in loading, hidden, expanded or interstitial states.

            if (state == MraidState.LOADING || state == MraidState.HIDDEN || state == MraidState.EXPANDED)
            {
                return;
            }

            if (placement == PlacementType.INTERSTITIAL)
            {
                return;
            }

            if (isImpressed(getAd()))
            {

                // Activation and analytics happen only if the expand activity could actually be
                // started.
                if (startExpandActivity(url, useCustomClose))
                {

                    // Update activation flag

                    adProperties.activate(getContext());

                    // Track expanded state

                    analytics.trackState(
                            getAd(),
                            null,
                            false,
                            MraidState.EXPANDED.toString(),
                            defaultController.getAnalyticsInfo(),
                            timeProvider.currentTimeMillis());
                }

            }
        }
    }

    /**
     * Packages the closeable layout and a callback into an activity request, then starts the ad
     * activity with that request's id; returns false without starting anything when the request
     * cannot start.
     */
    private boolean startExpandActivity(@Nullable final String url, final boolean useCustomClose)
    {

        AdActivityContent.Callback activityCallback = new AdActivityContent.Callback()
        {
            @Override
            public void onActivityReady(Activity activity)
            {

                // Runs when the expand activity exists: it undoes any overlay resize, hides the
                // inline ad, and fills the activity with the closeable layout holding a new
                // expanded web controller.
                AdContentView adContentView = getAdContentView();

                if (adContentView != null)
                {

                    // If state is resized, move the web view back and remove the closeable layout

                    if (state == MraidState.RESIZED)
                    {
                        // A resized ad's web view goes back into the ad content view and the
                        // overlay is detached, so the overlay can be reused full screen.
                        defaultController.restoreWebView(adContentView, true);
                        ViewUtils.removeFromParent(closeableLayout);

                        // Make the ad visible again

                        adContentView.setVisibility(View.VISIBLE);
                    }

                    // Temporarily hide while showing the expand controller

                    adContentView.setVisibility(View.INVISIBLE);

                }

                // A true useCustomClose hides the built-in close button, leaving the ad to draw
                // its own.
                updateCloseVisibility(useCustomClose);

                // Fill the whole screen using the closeable layout

                closeableLayout.setLayoutParams(
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                // Replace the context in the closeable layout

                ((MutableContextWrapper) closeableLayout.getContext())
                        .setBaseContext(activity);

                // Create a new MraidWebView and add it to the closeable layout

                expandedController = new MraidWebController(activity);
                // The shared listener routes this controller's ready and error callbacks into the
                // non-default branches of onWebViewReady and onWebViewError.
                expandedController.setListener(webListener);
                expandedController.setContainer(closeableLayout);

                // A URL opens a separate page in the expanded view; with no URL the same ad
                // content is loaded again.
                if (url != null)
                {
                    expandedController.loadUrl(url);
                }
                else
                {
                    expandedController.load(getAd());
                }

                // activityRef now points at the expand activity, so getContext and orientation
                // locking use it and close can finish it.
                setActivity(activity);
            }

            @Override
            public void onActivityStarted()
            {

                // EXPANDED is set only once the activity has started, which also makes the current
                // state available to the expanded controller's ready action.
                setState(MraidState.EXPANDED);
                onAdExpanded(closeableLayout);

                try
                {
                    // If the requested orientation cannot be applied, the expansion is closed
                    // rather than shown in the wrong orientation.
                    applyOrientation();
                }
                catch (MraidException e)
                {
                    close();
                }
            }

            @Override
            public boolean onBackPressed()
            {
                // Close upon back button press
                close();
                // Back is always consumed, since close is what ends the expand activity.
                return true;
            }
        };

        // prepare expand request
        AdActivityRequest expandRequest = AdActivityRequests.create(new AdActivityContent(closeableLayout, activityCallback));

        if (expandRequest.canStart(getContext()))
        {
            AdActivity.startActivity(getContext(), expandRequest.getRequestId());
            return true;
        }

        return false;
    }

    /**
     * Undoes a resize or an expansion, deactivates the ad, and returns to DEFAULT; interstitials
     * only change their state and notify.
     */
    @VisibleForTesting
    void close()
    {

        AdContentView adContentView = getAdContentView();

        if (destroyed || adContentView == null)
        {
            return;
        }

        // Not executed in loading, or hidden states or inline/default states.

        if (state == MraidState.LOADING || state == MraidState.HIDDEN
                || (placement == PlacementType.INLINE && state == MraidState.DEFAULT))
        {
            // An inline ad in DEFAULT has nothing to undo, while an interstitial in DEFAULT still
            // passes through to the state change and the closed notification.
            return;
        }

        // Interstitials only change their state

        if (placement != PlacementType.INTERSTITIAL)
        {

            // A resize is undone by putting the web view back into the ad content view, showing
            // that view again and detaching the overlay.
            if (state == MraidState.RESIZED)
            {

                // Move the web view back to the ad view

                defaultController.restoreWebView(adContentView, true);

                // Make it visible again

                adContentView.setVisibility(View.VISIBLE);

                // Remove the closeable layout

                ViewUtils.removeFromParent(closeableLayout);

            }
            else if (state == MraidState.EXPANDED)
            {

                // Make the ad visible again

                adContentView.setVisibility(View.VISIBLE);

                // Remove the closeable layout

                ViewUtils.removeFromParent(closeableLayout);

                // Release the expanded webview

                if (expandedController != null)
                {
                    // The expanded web view is destroyed and the reference cleared, so
                    // getActiveController falls back to the default controller.
                    expandedController.destroy();
                    expandedController = null;
                }

                // Close the mraid activity

                Activity activity = activityRef.get();
                // After an expansion, activityRef holds the activity set in onActivityReady; only
                // an AdActivity is finished, so a host activity is never closed here.
                if (activity != null && activity instanceof AdActivity)
                {
                    activity.finish();
                }
            }

            // Reset the activated flag

            adProperties.deactivate(getContext());

        }

        // Change state

        setState(MraidState.DEFAULT);
        // Every close that gets this far ends in DEFAULT with a closed notification, interstitials
        // included.
        onAdClosed();
    }

    /**
     * Builds a play-video command URL and opens it; any failure, including the MraidException from
     * validateAndOpen, is rethrown wrapped in a new MraidException.
     */
    @VisibleForTesting
    void playVideo(String url) throws MraidException
    {
        try
        {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("url", url);
            validateAndOpen(MraidCommandUrls.build(MraidCommand.PLAY_VIDEO, parameters));
        }
        catch (Exception e)
        {
            throw new MraidException(e);
        }
    }

    /**
     * Checks device support before building the store-picture command; failures after the check
     * are wrapped the same way as in playVideo.
     */
    @VisibleForTesting
    void storePicture(String url) throws MraidException
    {
        if (!MraidFeatures.isStorePictureSupported(getContext()))
        {
            throw new MraidException("Error downloading file - the device does not have an SD card" +
                    " mounted, or the Android permission is not granted.");
        }

        try
        {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("url", url);
            validateAndOpen(MraidCommandUrls.build(MraidCommand.STORE_PICTURE, parameters));
        }
        catch (Exception e)
        {
            throw new MraidException(e);
        }
    }

    /**
     * Passes the ad's calendar parameters unchanged into the command URL after the support check.
     */
    @VisibleForTesting
    void createCalendarEvent(Map<String, Object> params) throws MraidException
    {
        if (!MraidFeatures.isCalendarSupported(getContext()))
        {
            throw new MraidException("Action is unsupported on this device (need " +
                    "Android version Ice Cream Sandwich or above)");
        }

        try
        {
            validateAndOpen(MraidCommandUrls.build(MraidCommand.CREATE_CALENDAR_EVENT, params));
        }
        catch (Exception e)
        {
            throw new MraidException(e);
        }
    }

    /**
     * A true value hides the close button; nothing changes when it already matches. Interstitials
     * use the ad content view's close button and other ads use the overlay's.
     */
    @VisibleForTesting
    void updateCloseVisibility(boolean hidden)
    {

        if (hidden != isCloseHidden())
        {
            if (placement == PlacementType.INTERSTITIAL)
            {

                AdContentView adContentView = getAdContentView();

                if (adContentView != null)
                {
                    adContentView.setCloseVisible(!hidden);
                }

            }
            else
            {

                closeableLayout.setCloseVisible(!hidden);

            }
        }
    }

    /**
     * For interstitials with no ad content view this reports false, so the close button counts as
     * visible.
     */
    @VisibleForTesting
    boolean isCloseHidden()
    {

        if (placement == PlacementType.INTERSTITIAL)
        {

            AdContentView adContentView = getAdContentView();

            return adContentView != null && !adContentView.isCloseVisible();

        }
        else
        {

            return !closeableLayout.isCloseVisible();

        }
    }

    /**
     * Always stores the properties, but applies them only while expanded or for interstitials; an
     * inline ad keeps them until onActivityStarted applies them.
     */
    @VisibleForTesting
    private void applyOrientationProperties(OrientationProperties properties) throws MraidException
    {

        orientationProperties = properties;

        //Update Orientation if we are in the proper state.
        if (state == MraidState.EXPANDED || placement == PlacementType.INTERSTITIAL)
        {
            applyOrientation();
        }
    }

    /**
     * NONE with orientation change allowed unlocks; NONE without it locks to the current screen
     * orientation; any forced value locks to that value.
     */
    private void applyOrientation() throws MraidException
    {
        if (orientationProperties.forceOrientation == ForceOrientation.NONE)
        {
            if (orientationProperties.allowOrientationChange)
            {
                unlockOrientation();
            }
            else
            {
                lockOrientation(ForceOrientation.fromScreenOrientation(screenHelper.getScreenOrientation(getContext())));
            }
        }
        else
        {
            lockOrientation(orientationProperties.forceOrientation);
        }
    }

    /**
     * Throws without an activity. An activity that handles orientation and screen-size changes
     * itself is asked for the new orientation; any other activity passes only if it is already in
     * that orientation.
     */
    private void lockOrientation(ForceOrientation newOrientation) throws MraidException
    {
        Activity activity = activityRef.get();
        if (activity == null)
        {
            throw new MraidException("Attempted to lock orientation without activity reference.");
        }
        else if (handlesOrientationChanges(activity))
        {
            activity.setRequestedOrientation(newOrientation.getActivityInfoOrientation());
        }
        else
        {
            if (screenHelper.getScreenOrientation(activity) != newOrientation.getActivityInfoOrientation())
            {
                throw new MraidException("Attempted to lock orientation to unsupported value: " +
                        newOrientation);
            }
        }
    }

    /**
     * Switches the activity to full-sensor orientation; without an activity this does nothing.
     */
    @VisibleForTesting
    private void unlockOrientation()
    {
        Activity activity = activityRef.get();
        if (activity != null)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @VisibleForTesting
    protected void setState(@NonNull MraidState state)
    {
        setState(state, null);
    }

    /**
     * The new state goes to the active controller first, then the layout wait refreshes the
     * metrics and runs the optional action.
     */
    @VisibleForTesting
    protected void setState(@NonNull MraidState state, @Nullable Runnable pendingAction)
    {
        this.state = state;
        getActiveController().setState(state);

        waitForLayout(pendingAction);
    }

    /**
     * Waits for the active web view and the closeable container to be drawn, or for the fallback
     * delay, then refreshes the metrics and runs the action.
     */
    private void waitForLayout(@Nullable final Runnable action)
    {

        // Cancelling first means that when two waits overlap, only the newest action runs.
        viewReadyWaiter.cancel();

        MraidWebView mraidWebView = getActiveWebView();
        CloseableLayout closeableContainer = getCloseableContainer();

        // A null container, such as a missing ad content view, counts as ready at once.
        PreDrawWaiter.PreDrawTask task = viewReadyWaiter.waitForViews(mraidWebView, closeableContainer);

        task.start(new Runnable()
        {

            @Override
            public void run()
            {

                try
                {

                    // Metrics are pushed before the action, so anything the action triggers sees
                    // current sizes. Exceptions from either are swallowed below and not reported.
                    updateViewport();

                    if (action != null)
                    {
                        action.run();
                    }

                }
                catch (Throwable t)
                {
                    // Ignored
                }
            }
        });
    }

    /**
     * Measures the screen, the root container, the ad content view and the current container, and
     * sends the combined metrics to the active controller.
     */
    private void updateViewport()
    {
        // Calculate and notify screen information

        Context context = getContext();
        Size screenSize = screenHelper.getScreenSizeInPx(context);
        mraidLayout.setScreenSize((int) screenSize.width, (int) screenSize.height);

        // Calculate and notify container information

        Rect rect = new Rect();
        ViewUtils.getRectOnScreen(getRootContainer(), rect);
        mraidLayout.setRootViewRect(rect);

        // Calculate and notify ad placeholder information

        ViewUtils.getRectOnScreen(getAdContentView(), rect);
        mraidLayout.setDefaultAdRect(rect);

        // Calculate and notify closeable container information
        // Note: this container in the default state holds the ad placeholder

        ViewUtils.getRectOnScreen(getCloseableContainer(), rect);
        // In DEFAULT this is the ad content view itself; once the overlay is attached it is the
        // overlay.
        mraidLayout.setCurrentAdRect(rect);

        // Notify web controller

        getActiveController().setScreenMetrics(mraidLayout);
    }

    /**
     * The ad counts as viewable only while the screen is on and either the ad content view or the
     * overlay is attached and shown; only a change is pushed to the active controller.
     */
    private void updateViewability()
    {

        boolean adIsVisible = false;

        if (screenHelper.isScreenOn())
        {

            AdContentView adContentView = getAdContentView();
            boolean adVisible =
                    adContentView != null && adContentView.isAttachedToWindow() && adContentView.isShown();
            boolean closeableContainerVisible =
                    closeableLayout != null && closeableLayout.isAttachedToWindow()
                            && closeableLayout.isShown();

            adIsVisible = adVisible || closeableContainerVisible;
        }

        if (viewable != adIsVisible)
        {
            viewable = adIsVisible;
            getActiveController().setViewable(adIsVisible);
        }
    }

    /**
     * The expanded controller takes over only while it exists and reports itself active.
     */
    private MraidWebController getActiveController()
    {
        return expandedController != null && expandedController.isActive()
                ? expandedController
                : defaultController;
    }

    private MraidWebView getActiveWebView()
    {
        return getActiveController().getWebView();
    }

    /**
     * The overlay when it is in a window, otherwise the ad content view, which is itself a
     * CloseableLayout.
     */
    @Nullable
    private CloseableLayout getCloseableContainer()
    {
        return closeableLayout.isAttachedToWindow() ? closeableLayout : getAdContentView();
    }

    @Override
    public void onAdVisibilityChanged(boolean visible)
    {
        updateViewability();
    }

    /**
     * Detaching clears the cached root container, so the next lookup finds the current one.
     */
    @Override
    public void onAttachStateChanged(boolean displayed)
    {

        if (displayed)
        {
            this.attached = ViewUtils.isAttached(getAdContentView());
        }
        else
        {
            this.rootViewRef = null;
            this.attached = false;
        }
    }

    /**
     * Errors from resuming the web controllers are reported, not thrown.
     */
    @Override
    public void resume()
    {

        super.resume();

        try
        {

            paused = false;

            defaultController.resume();

            if (expandedController != null)
            {
                expandedController.resume();
            }

        }
        catch (Throwable t)
        {
            errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
        }

    }

    /**
     * The controllers are paused before the base class; errors are reported, not thrown.
     */
    @Override
    public void pause(boolean completely)
    {

        try
        {

            // Pause all

            paused = true;

            defaultController.pause();

            if (expandedController != null)
            {
                expandedController.pause();
            }

        }
        catch (Throwable t)
        {
            errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
        }

        super.pause(completely);

    }

    /**
     * Does nothing at all while EXPANDED, not even the base class destroy, because the return
     * leaves the method.
     */
    @Override
    public void destroy()
    {

        try
        {

            if (state == MraidState.EXPANDED)
            {
                return;
            }

            if (!paused)
            {
                pause(true);
            }

            defaultController.destroy();

            if (expandedController != null)
            {
                expandedController.destroy();
            }

            // Set only when both controllers were destroyed without an exception.
            destroyed = true;

        }
        catch (Throwable t)
        {
            errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
        }

        super.destroy();

    }

    /**
     * Back closes an overlay resize and consumes the press; other cases, and errors, fall back to
     * the base behaviour.
     */
    @Override
    public boolean onBackPressed()
    {

        try
        {

            if (state == MraidState.RESIZED && !attached)
            {
                close();
                return true;
            }

            return super.onBackPressed();

        }
        catch (Throwable t)
        {
            errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
        }

        return super.onBackPressed();
    }

    /**
     * Prefers the remembered activity over the base context, so after an expansion this is the
     * expand activity.
     */
    @Override
    @Nullable
    protected Context getContext()
    {

        return activityRef.get() != null
                ? activityRef.get()
                : super.getContext();
    }

    @Nullable
    private ViewGroup getRootContainer()
    {

        // Rebuilt when there is no cache or the cached view is gone, which includes an earlier
        // lookup that found nothing.
        if (rootViewRef == null || rootViewRef.get() == null)
        {

            ViewGroup rootView;

            // Get the root container (for ad and expand requests) using different methods

            Activity activity = activityRef.get();

            if (activity != null)
            {

                // With an activity, the window's decor view root is used even when the ad content
                // view is not attached.
                rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();

            }
            else
            {

                AdContentView adContentView = getAdContentView();

                rootView = adContentView != null && adContentView.isAttachedToWindow()
                        ? (ViewGroup) adContentView.getRootView()
                        : null;
            }

            rootViewRef = new WeakReference<>(rootView);
        }

        return rootViewRef.get();
    }

    /**
     * Adds tracking to the URL and opens it for the current ad; a refusal becomes an
     * MraidException that carries the URL.
     */
    private void validateAndOpen(String url) throws MraidException
    {

        if (!openAdUrl(getAd(), AdTracker.prepareUrl(getAd(), url)))
        {
            throw new MraidException("Tried to open a non-impressed ad or an invalid url: " + url);
        }

    }

    /**
     * Reads this activity's manifest entry; an entry that cannot be found counts as not handling
     * changes, and both the orientation and screen-size flags must be declared.
     */
    private static boolean handlesOrientationChanges(@NonNull Activity activity)
    {

        ActivityInfo info;

        try
        {

            ComponentName componentName = new ComponentName(activity, activity.getClass());
            info = activity.getPackageManager().getActivityInfo(componentName, 0);

        }
        catch (PackageManager.NameNotFoundException e)
        {

            return false;

        }

        // An activity should manually handle orientation changes if these 2 flags are set.
        return Utils.bitMaskContainsFlag(info.configChanges, ActivityInfo.CONFIG_ORIENTATION)
                & Utils.bitMaskContainsFlag(info.configChanges, ActivityInfo.CONFIG_SCREEN_SIZE);
    }

    /**
     * Owns the Handler and the single latest pre-draw task used by waitForLayout.
     */
    private static class PreDrawWaiter
    {

        @NonNull
        private final Handler handler;
        @Nullable
        private PreDrawTask pendingTask;

        private ErrorNotifier errorNotifier;

        private PreDrawWaiter(ErrorNotifier errorNotifier)
        {
            handler = new Handler();
            this.errorNotifier = errorNotifier;
        }

        /**
         * Replaces pendingTask without cancelling the old one, so callers cancel first, as
         * waitForLayout does.
         */
        PreDrawTask waitForViews(@NonNull View... views)
        {
            pendingTask = new PreDrawTask(handler, views, errorNotifier);
            return pendingTask;
        }

        void cancel()
        {
            if (pendingTask != null)
            {
                pendingTask.cancel();
                pendingTask = null;
            }
        }

        /**
         * One wait over a fixed set of views; its action runs once, either when every view has
         * been counted ready or when the 150 ms fallback fires, whichever comes first.
         */
        static class PreDrawTask
        {

            @NonNull
            private final Handler handler;
            @NonNull
            private final View[] views;
            /**
             * Countdown reset to views.length by start and decremented once per ready view.
             */
            private int remainingViews;
            @Nullable
            private Runnable pendingAction;

            private final ErrorNotifier errorNotifier;

            private final Runnable checkViewsRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        for (final View view : views)
                        {
                            // A null view is counted as ready immediately.
                            if (view == null)
                            {
                                onViewReady();
                            }
                            else
                            {
                                view.getViewTreeObserver()
                                        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                                        {
                                            @Override
                                            public boolean onPreDraw()
                                            {
                                                // The listener removes itself so each view is
                                                // counted once; returning true lets the draw go
                                                // ahead.
                                                try
                                                {
                                                    // Remove me
                                                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                                                    onViewReady();
                                                    return true;
                                                }
                                                catch (Throwable t)
                                                {
                                                    errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
                                                    // Returning false cancels this drawing pass after
                                                    // the error has been reported.
                                                    return false;
                                                }
                                            }
                                        });
                            }
                        }
                        // Fallback so the action still runs when some view is never drawn, such as
                        // a detached one.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runPendingAction();
                            }
                        }, 150);
                    }
                    catch (Throwable t)
                    {
                        errorNotifier.notifyError(TAG, t, AdsSdk.errorLevel);
                    }
                }
            };

            private PreDrawTask(@NonNull Handler handler, @NonNull View[] views, ErrorNotifier errorNotifier)
            {
                this.handler = handler;
                this.views = views;
                this.errorNotifier = errorNotifier;
            }

            /**
             * Only reaching exactly zero posts the action; with two views, one null, the count
             * goes 2 to 1 at once and to 0 at the other view's pre-draw.
             */
            private void onViewReady()
            {
                remainingViews--;
                if (remainingViews == 0)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            runPendingAction();
                        }
                    });
                }
            }

            /**
             * Clearing the action after it runs makes the later of the ready path and the fallback
             * find nothing to do.
             */
            private boolean runPendingAction()
            {
                if (pendingAction != null)
                {
                    pendingAction.run();
                    pendingAction = null;
                    return true;
                }
                return false;
            }

            /**
             * Must be called once per task; it arms the action and posts the view check instead of
             * registering listeners directly.
             */
            void start(@NonNull Runnable action)
            {
                this.pendingAction = action;
                this.remainingViews = views.length;
                handler.post(checkViewsRunnable);
            }

            /**
             * Removes only the not-yet-run view check; already posted ready or fallback runnables
             * still fire, but find no action to run.
             */
            void cancel()
            {
                handler.removeCallbacks(checkViewsRunnable);
                pendingAction = null;
            }
        }

    }
}

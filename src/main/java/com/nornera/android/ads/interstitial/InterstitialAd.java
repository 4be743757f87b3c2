package com.nornera.android.ads.interstitial;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.core.AdsCore;
import com.nornera.android.ads.fullscreen.FullscreenAdManager;
import com.nornera.android.ads.private_.AdContent;
import com.nornera.android.core.log.DevLogger;

/**
 * <p>
 * An interstitial ad is an advertisement that is shown full screen, usually between content.
 * </p><p>
 * Lifecycle events are delivered to the {@link InterstitialAdListener} set through
 * {@link #setInterstitialAdListener(InterstitialAdListener)}.
 * </p>
 */
public class InterstitialAd {

    @VisibleForTesting
    public FullscreenAdManager fullscreenAdManager;

    @VisibleForTesting
    public InterstitialAdListener interstitialAdListener;

    public InterstitialAd(Context context) {
        // The ads core is initialized on every construction, before the manager that uses it is
        // created.
        AdsCore.instance.initialize(context);
        // Each manager callback is forwarded with this InterstitialAd, not the manager, so
        // listeners see the object the app created. The "interstitial" tag and mapper choose how
        // responses are parsed.
        fullscreenAdManager = new FullscreenAdManager(context, "interstitial", new InterstitialAdMapper()) {
            @Override
            public void onAdOpened() {
                // The listener field is read when each event fires, so a listener set or replaced
                // after loading still receives later events. With no listener, events are dropped.
                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdOpened(InterstitialAd.this);
                }
            }

            @Override
            public void onAdReady() {
                DevLogger.i("The InterstitialAd is ready to be shown");
                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdReady(InterstitialAd.this);
                }
            }

            @Override
            public void onAdError(AdError error) {
                // Logged even when no listener is set, so failures stay visible.
                DevLogger.w("InterstitialAd error: " + error);
                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdError(InterstitialAd.this, error);
                }
            }

            @Override
            public void onAdLeftApplication() {
                DevLogger.i("InterstitialAd has left application");
                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdLeftApplication(InterstitialAd.this);
                }
            }

            @Override
            public void onAdClosed() {
                DevLogger.i("InterstitialAd is closed");
                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdClosed(InterstitialAd.this);
                }
            }
        };
    }

    /**
     * Loads an ad.
     */
    public void loadAd() {
        fullscreenAdManager.loadAd();
    }

    /**
     * Loads an ad for the provided AdRequest.
     *
     * @param adRequest provided AdRequest.
     */
    public void loadAd(AdRequest adRequest) {
        fullscreenAdManager.loadAd(adRequest);
    }

    /**
     * Shows an Interstitial Ad.
     */
    public void show() {
        fullscreenAdManager.show();
    }

    /**
     * Sets an {@link InterstitialAdListener} to send the interstitial lifecycle events.
     *
     * @param interstitialAdListener the listener that receives the events.
     */
    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        // Passing null stops event delivery without affecting loading or showing.
        this.interstitialAdListener = interstitialAdListener;
    }

    /**
     * Sets the request timeout for an AdRequest in seconds.
     *
     * @param requestTimeout looks for an AdRequest answer in a given number of seconds.
     */
    public void setRequestTimeout(int requestTimeout) {
        fullscreenAdManager.setRequestTimeout(requestTimeout);
    }

    /**
     * Indicates if there is an ad ready to be shown.
     *
     * @return true if there is an ad ready; otherwise false.
     */
    public boolean isLoaded() {
        // Reflects the manager's state only. Call show() after onAdReady or when this returns
        // true.
        return fullscreenAdManager.isLoaded();
    }

    public AdContent getAd() {
        return fullscreenAdManager.getAd();
    }

    /**
     * Sets the value indicating the screen orientation that an ad must assume.
     *
     * @param screenOrientation the screen orientation that an ad must assume.
     */
    public void setScreenOrientation(int screenOrientation) {
        fullscreenAdManager.setScreenOrientation(screenOrientation);
    }

    /**
     * Gets the value indicating the screen orientation that an ad must assume.
     */
    public int getScreenOrientation() {
        return fullscreenAdManager.getScreenOrientation();
    }

}

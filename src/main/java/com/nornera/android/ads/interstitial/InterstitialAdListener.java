package com.nornera.android.ads.interstitial;

import com.nornera.android.ads.AdError;

/**
 * This listener provides lifecycle state callbacks for the InterstitialAd.
 * <PRE>
 * The most important are:
 *
 * onAdReady(InterstitialAd) is called when the ad was successfully loaded, if you call show() the Ad will be displayed.
 * onAdError(InterstitialAd, AdError) is called when the Ad could not be loaded or shown, the error has more details.
 * onAdOpened(InterstitialAd) is called when the Ad started to be displayed to the user.
 * onAdClosed(InterstitialAd) is called when the Ad is exited by the user, so your app can now be used again.
 * </PRE>
 */

public class InterstitialAdListener {

    /**
     * Called when the InterstitialAd finishes loading and will be capable of being shown whenever
     * you want.
     *
     * @param ad the InterstitialAd object that was loaded.
     */
    public void onAdReady(InterstitialAd ad) {
    }

    /**
     * Called when the InterstitialAd failed to load or show.
     *
     * @param ad    the InterstitialAd whose error occurred.
     * @param error the AdError that occurred.
     */
    public void onAdError(InterstitialAd ad, AdError error) {
    }

    /**
     * Called when the InterstitialAd is opened.
     *
     * @param ad the InterstitialAd object that was opened.
     */
    public void onAdOpened(InterstitialAd ad) {
    }

    /**
     * Called when the InterstitialAd is closed.
     *
     * @param ad the InterstitialAd object that was closed.
     */
    public void onAdClosed(InterstitialAd ad) {
    }

    /**
     * Called when the user leaves the application through the InterstitialAd.
     *
     * @param ad the InterstitialAd that is leaving the application.
     */
    public void onAdLeftApplication(InterstitialAd ad) {
    }

}

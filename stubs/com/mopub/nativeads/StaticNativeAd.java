package com.mopub.nativeads;

import android.util.Log;
import android.view.View;

/**
 * Stand-in for MoPub's static native ad (MoPub's SDK is an ad service, not served): keeps the
 * assets that the adapter sets and logs the impression and click that it reports.
 */
public abstract class StaticNativeAd {

    private String iconImageUrl;
    private String title;
    private String callToAction;
    private String text;
    private String clickDestinationUrl;

    public void prepare(View view) {
    }

    public void recordImpression(View view) {
    }

    public void handleClick(View view) {
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setClickDestinationUrl(String clickDestinationUrl) {
        this.clickDestinationUrl = clickDestinationUrl;
    }

    protected void notifyAdImpressed() {
        Log.i("MoPub", "impression: " + title);
    }

    protected void notifyAdClicked() {
        Log.i("MoPub", "click: " + title + " -> " + clickDestinationUrl);
    }
}

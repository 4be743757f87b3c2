package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Stand-in for MoPub's impression tracker (MoPub's SDK is an ad service, not served): records the
 * ad's impression once, the first time its view is drawn on screen.
 */
public class ImpressionTracker {

    public ImpressionTracker(Context context) {
    }

    public void addView(final View view, final StaticNativeAd ad) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.isShown()) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    ad.recordImpression(view);
                }
                return true;
            }
        });
    }
}

package com.mopub.nativeads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for MoPub's click handler (MoPub's SDK is an ad service, not served): a tap on the ad's
 * view goes to the ad's handleClick.
 */
public class NativeClickHandler {

    public NativeClickHandler(Context context) {
    }

    public void setOnClickListener(View view, final StaticNativeAd ad) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.handleClick(v);
            }
        });
    }
}

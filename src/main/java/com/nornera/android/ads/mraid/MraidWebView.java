package com.nornera.android.ads.mraid;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.nornera.android.ads.views.AdWebView;
import com.nornera.android.core.log.Logger;

/**
 * Extension of {@link AdWebView} configured for MRAID ads.
 */

public class MraidWebView extends AdWebView {

  public static final String TAG = Logger.makeTag(MraidWebView.class);

    public MraidWebView(Context context) {
        super(context);

    // Keeps page areas the creative does not paint transparent.
    setBackgroundColor(Color.TRANSPARENT);

        getSettings().setUseWideViewPort(false);

    // The mediaPlaybackRequiresUserGesture property wasn't added until API 17.
        if (Build.VERSION.SDK_INT >= 17) {
            // Lets creatives start media playback without a user tap.
            getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

  }

}

/*
 * Checks ZapZapAdapter with Net.serversAndUser(1001) run before each test and English qualifiers
 * by default. load clears the shared answer, requests an ad and waits until the listener stores
 * either the ad or an error code. The tests check the ad's fields, the title color after prepare,
 * the logged impression and click, the ACTION_VIEW intent a click starts, and that French gets no
 * fill.
 */
package com.mopub.nativeads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.telegram.messenger.R;
import org.telegram.zchat.Net;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class ZapZapAdapterTest {

    private static final String TAG = "MOPUB_ZAPZAPAdapter";

    /**
     * One-slot holder that the anonymous listener can write to and Net.waitFor can poll; it holds
     * either a StaticNativeAd or a NativeErrorCode.
     */
    private final Object[] answer = new Object[1];
    private final CustomEventNative.CustomEventNativeListener listener = new CustomEventNative.CustomEventNativeListener() {
        @Override
        public void onNativeAdLoaded(StaticNativeAd nativeAd) {
            answer[0] = nativeAd;
        }

        @Override
        public void onNativeAdFailed(NativeErrorCode errorCode) {
            answer[0] = errorCode;
        }
    };

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Net.serversAndUser(1001);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Object load(ZapZapAdapter adapter) throws Exception {
        // Cleared first, or a value left by an earlier load would end the wait at once.
        answer[0] = null;
        adapter.loadNativeAd(activity, listener, Collections.<String, Object>emptyMap(), Collections.<String, String>emptyMap());
        Net.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void loadsTheAdOfTheLanguageAndReportsItsImpressionAndClick() throws Exception {
        ZapZapAdapter adapter = new ZapZapAdapter();
        ZapZapAdapter.ZapZapAD ad = (ZapZapAdapter.ZapZapAD) load(adapter);
        assertEquals("Learn Guitar Fast", ad.title);
        assertEquals("Free lessons every day", ad.desc);
        assertEquals("https://t.me/guitarfast", ad.link);
        assertEquals("http://ads.example/image.php?u=https://t.me/guitarfast", ad.image);

        View view = LayoutInflater.from(activity).inflate(R.layout.native_ad_list_item_epom, null);
        ad.prepare(view);
        assertEquals(0xFF222222, ((TextView) view.findViewById(R.id.native_title)).getCurrentTextColor());
        // The view is attached as content before waiting for the "imp 1" log line followed by
        // digits.
        activity.setContentView(view);
        Net.waitFor(() -> Net.logged(TAG, "imp 1 \\d+"));

        view.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://t.me/guitarfast", open.getDataString());
        Net.waitFor(() -> Net.logged(TAG, "click 1 \\d+"));

        // entrada on the prepared view leaves native_icon_image visible and native_icon_image_news
        // invisible.
        adapter.entrada(view);
        assertEquals(View.VISIBLE, view.findViewById(R.id.native_icon_image).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.native_icon_image_news).getVisibility());
    }

    @Test
    public void languageWithoutAdsIsNoFill() throws Exception {
        // With French qualifiers, load reports NETWORK_NO_FILL instead of an ad.
        RuntimeEnvironment.setQualifiers("fr");
        assertEquals(NativeErrorCode.NETWORK_NO_FILL, load(new ZapZapAdapter()));
    }
}

/*
 * Turns a JSON ad response into an AdFetchResult for interstitial placements. It reads
 * "ad_content_type" and the nested "ad" object, builds display or video content from that object,
 * and runs the matching AdContentLoader preparation before wrapping the content.
 */
package com.nornera.android.ads.interstitial;

import android.content.Context;
import android.support.annotation.NonNull;

import com.nornera.android.ads.core.AdFetchResult;
import com.nornera.android.ads.core.AdResponseMapper;
import com.nornera.android.ads.exception.AdvertisementException;
import com.nornera.android.ads.private_.AdContent;
import com.nornera.android.ads.private_.DisplayAdContent;
import com.nornera.android.ads.private_.VideoAdContent;
import com.nornera.android.ads.private_.AdContentLoader;
import com.nornera.android.core.exception.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdMapper implements AdResponseMapper {

    @Override
    public AdFetchResult map(Context context, @NonNull JSONObject jsonObject)
            throws JSONException, InvalidMappingException, AdvertisementException {

        // Parse Ad Content Type
        String adContentType = jsonObject.optString("ad_content_type");

        // Parse JSON Ad Content
        AdContent ad = null;
        // When "ad" is absent or not an object, the type is never checked and the result carries a
        // null ad, even for an unknown type.
        JSONObject adJsonObject = jsonObject.optJSONObject("ad");
        if (adJsonObject != null) {

            switch (adContentType) {
                case "display":

                    ad = new DisplayAdContent(adJsonObject, "interstitial");
                    AdContentLoader.prepare((DisplayAdContent) ad);
                    break;

                case "video":

                    ad = new VideoAdContent(adJsonObject, "interstitial");
                    // Video preparation is given the Context, while display preparation is not.
                    AdContentLoader.prepare(context, (VideoAdContent) ad);
                    break;

                // A present "ad" object with a missing or unrecognised type fails here instead of
                // returning an empty result.
                default:
                    throw new AdvertisementException("Unsupported AdContentType received: " + adContentType);
            }
        }

        // Create a new fetch result
        return new AdFetchResult(ad, null);
    }
}

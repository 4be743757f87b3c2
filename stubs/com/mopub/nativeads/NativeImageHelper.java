package com.mopub.nativeads;

import android.content.Context;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Stand-in for MoPub's image helper (MoPub's SDK is an ad service, not served): fetches the images
 * into Picasso's cache and answers cached once all are in, or failed at the first error.
 */
public class NativeImageHelper {

    public interface ImageListener {
        void onImagesCached();

        void onImagesFailedToCache(NativeErrorCode errorCode);
    }

    public static void preCacheImages(Context context, List<String> urls, final ImageListener listener) {
        final int[] left = {urls.size()};
        final boolean[] failed = {false};
        if (urls.isEmpty()) {
            listener.onImagesCached();
        }
        for (String url : urls) {
            Picasso.with(context).load(url).fetch(new Callback() {
                @Override
                public void onSuccess() {
                    if (--left[0] == 0 && !failed[0]) {
                        listener.onImagesCached();
                    }
                }

                @Override
                public void onError() {
                    if (!failed[0]) {
                        failed[0] = true;
                        listener.onImagesFailedToCache(NativeErrorCode.IMAGE_DOWNLOAD_FAILURE);
                    }
                }
            });
        }
    }
}

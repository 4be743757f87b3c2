/*
 * Serves native ads from a JSON endpoint as a MoPub custom event. loadNativeAd requests ads for
 * the current UI language and treats a body of "error" as no fill. It parses any other body as a
 * JSON array and keeps only its first object, whose image is pre-cached before a ZapZapAD is built
 * and reported loaded. ZapZapAD hooks the rendered view to MoPub's impression tracker and click
 * handler. Impressions and clicks each send a report through action. Failures report
 * NETWORK_NO_FILL, except a failed image cache, which passes its own error code.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;

public class ZapZapAdapter extends CustomEventNative {
    /**
     * Overwritten with the id of each ad parsed in loadNativeAd; it starts as "0".
     */
    String ID = "0";
    String TAG = "MOPUB_ZAPZAPAdapter";


    /**
     * One ad built from one JSON object. It keeps its own id, so each impression and click report
     * names this ad.
     */
    class ZapZapAD extends StaticNativeAd {

        Context activityApp;
        String id;
        String title;
        String desc;
        String image;
        String link;
        String username;
        String TAG = "MOPUB_ZAPZAPAdapter";

        final NativeClickHandler nativeClickHandler;
        final ImpressionTracker impressionTracker;

        public ZapZapAD(@NonNull String id, @NonNull String username, @NonNull String title, @NonNull String desc, @NonNull String link, @NonNull String image, @NonNull Context activity) {

            this.activityApp = activity;

            this.id = id;
            this.username = username;
            this.title = title;
            this.desc = desc;
            this.link = link;
            this.image = image;

            impressionTracker = new ImpressionTracker(activityApp);
            nativeClickHandler = new NativeClickHandler(activityApp);
        }


        /**
         * The view is registered with the tracker and click handler before the asset fields are
         * set. Any exception, such as the layout lacking a TextView with R.id.native_title, is
         * logged and swallowed, and the registration made before it stays in place.
         */
        @Override
        public void prepare(final View view) {


            try {


                impressionTracker.addView(view, this);
                nativeClickHandler.setOnClickListener(view, this);


                FileLog.e(TAG, "View........" + view.toString());

                setIconImageUrl(image);
                setTitle(title);
                // The call-to-action text is fixed and does not come from the JSON.
                setCallToAction("ENTER");
                setText(desc);
                setClickDestinationUrl(link);

                TextView txtTitulo = (TextView) view.findViewById(R.id.native_title);

                txtTitulo.setTextColor(Theme.getColor("windowBackgroundWhiteBlackText"));


            } catch (Exception es) {
                FileLog.e(TAG, "ERRO 2........" + es.toString());
            }

        }//prepare


        /**
         * Sends an "imp" report for this ad's id, then notifies MoPub.
         */
        @Override
        public void recordImpression(final View view) {
            try {

                action(activityApp, "imp", id);
                FileLog.e(TAG, "recordImpression........" + view.toString());
                notifyAdImpressed();
            } catch (Exception es) {
                FileLog.e(TAG, "ERRO 3........" + es.toString());
            }

        }

        /**
         * MoPub is notified first, then the link opens through an ACTION_VIEW intent. If parsing
         * the link or starting the activity throws, the catch logs it and the "click" report below
         * is skipped.
         */
        @Override
        public void handleClick(View view) {
            try {
                FileLog.e(TAG, "handleClick........" + view);
                notifyAdClicked();

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                activityApp.startActivity(i);

                action(activityApp, "click", id);
            } catch (Exception es) {
                FileLog.e(TAG, "ERRO 4........" + es.toString());
            }
        }
    }


    String url;
    boolean optGruposCanais;

    @Override
    protected void loadNativeAd(@NonNull final Context activity,
                                @NonNull final CustomEventNativeListener customEventNativeListener,
                                @NonNull final Map<String, Object> localExtras,
                                @NonNull final Map<String, String> serverExtras) {


        FileLog.e(TAG, "Cache....FAZ REQUISIÇÃO");


        // The current language code, lowercased, goes in the l query parameter.
        String url_app = "http://ads.example/ads/show.php?l=" + LocaleController.getCurrentLanguage().toLowerCase();

        FileLog.e(TAG, url_app);


        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is 5000 ms, as in action.
        client.setTimeout(5000);

        client.get(activity, url_app, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    final String str = new String(responseBody, "UTF-8");
                    FileLog.e(TAG, str);


                    // Only the exact body "error" means no fill. Any other body must parse as a
                    // JSON array, or the outer catch reports no fill.
                    if (str.equals("error")) {

                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                    } else {


                        final JSONArray ja = new JSONArray(str);
                        // An empty array fails here, and the loop below then runs zero times, so
                        // only one callback is made.
                        if (ja.length() == 0) {
                            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                        }

                        // One load callback per request: only the first ad is loaded.
                        for (int i = 0; i < ja.length() && i < 1; i++) {

                            final JSONObject jo = ja.getJSONObject(i);

                            ID = jo.getString("id");


                            final JSONObject finalJo = jo;

                            final List<String> urls = new ArrayList<>();
                            // getString throws on a missing key instead of returning null, so an
                            // ad without an image fails the whole load through the outer catch.
                            if (jo.getString("image") != null) {
                                urls.add(jo.getString("image"));
                            }

                            // Pre-caching is started on the UI thread, and the loaded or failed
                            // callback comes later from the image helper.
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {

                                    NativeImageHelper.preCacheImages(activity, urls, new NativeImageHelper.ImageListener() {
                                        @Override
                                        public void onImagesCached() {

                                            // Put a callback to notify the adapter that the assets have been downloaded

                                            try {
                                                // Every field is read again here, so a missing key
                                                // among the six becomes a no-fill failure through
                                                // the catch below.
                                                customEventNativeListener.onNativeAdLoaded(new ZapZapAD(finalJo.getString("id"), finalJo.getString("username"), finalJo.getString("title"), finalJo.getString("desc"), finalJo.getString("link"), finalJo.getString("image"), activity));
                                                FileLog.e("MoPub", "Native ad loaded.");


                                                FileLog.e("MoPub", finalJo.getString("title"));


                                            } catch (Exception ez) {
                                                customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                                            }
                                        }

                                        @Override
                                        public void onImagesFailedToCache(NativeErrorCode errorCode) {

                                            // If there's an error making the assets available, the ad should error out
                                            customEventNativeListener.onNativeAdFailed(errorCode);

                                            FileLog.e("MoPub", "errorCode: " + errorCode);
                                        }
                                    });


                                }
                            });


                        }
                    }
                } catch (Exception e) {
                    FileLog.e(TAG, e.toString());
                    customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Timeouts and non-success HTTP statuses alike become no fill.
                FileLog.e(TAG, error.toString());
                customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
            }
        });


    }


    /**
     * Sends a report of type tipo ("imp" or "click") for one ad id. The result only gets logged
     * and never affects the ad's state.
     */
    public void action(Context activity, String tipo, String id) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(5000);

        client.get(activity, "http://ads.example/ads/add.php?tipo=" + tipo + "&id=" + id, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    final String str = new String(responseBody, "UTF-8");
                    FileLog.e(TAG, str);

                } catch (Exception e) {
                    FileLog.e(TAG, e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                FileLog.e(TAG, error.toString());
            }
        });
    }


    /**
     * Shows the view's R.id.native_icon_image and makes the circular R.id.native_icon_image_news
     * invisible, which keeps its layout space.
     */
    public void entrada(View view) {


        ImageView imageViewAux = (ImageView) view.findViewById(R.id.native_icon_image);
        imageViewAux.setVisibility(View.VISIBLE);

        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.native_icon_image_news);
        imageView.setVisibility(View.INVISIBLE);


    }
}

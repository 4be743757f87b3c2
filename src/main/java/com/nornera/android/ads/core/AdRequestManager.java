/*
 * Turns ad operations into asynchronous HTTP calls through Communication. Each call wraps an
 * anonymous request builder: its build() assembles HttpRequestParams from AppContext, its
 * convert() turns the response bytes into the listener's type, and its handleRequestOverview()
 * passes the request summary to the ad tracker through reportOverview. The constructor must run
 * before any request, since it sets AppContext and creates the caches that build() reads. Content
 * downloads are shared by url: pendingRequests, guarded by lock, holds one Request per url, and a
 * ListenerDispatcher hands its single result to every listener added meanwhile. Images and HTML
 * are cached in generalCache, and content goes to an external shared cache when storage permission
 * allows, otherwise to filesCache.
 */
package com.nornera.android.ads.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.VisibleForTesting;
import android.widget.ImageView;

import com.nornera.android.ads.NorneRaOptions;
import com.nornera.android.ads.exception.AdvertisementException;
import com.nornera.android.ads.private_.AdContentLoader;
import com.nornera.android.ads.private_.AdUrls;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.ads.private_.NativeAdRequest;
import com.nornera.android.core.AppContext;
import com.nornera.android.core.communication.AuthRequestBuilder;
import com.nornera.android.core.communication.AuthenticationToken;
import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.RequestOverview;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.builders.SimpleHttpRequestBuilder;
import com.nornera.android.core.communication.builders.SimpleJsonHttpRequestBuilder;
import com.nornera.android.core.communication.cache.CacheManager;
import com.nornera.android.core.communication.exception.NetworkUnavailableException;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.requests.params.JsonRequestParams;
import com.nornera.android.core.communication.util.CacheConfig;
import com.nornera.android.core.communication.util.HttpUtils;
import com.nornera.android.core.communication.util.NetworkAccessTools;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.Holder;
import com.nornera.android.core.util.ImageHelper;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AdRequestManager implements AdRequestService
{

    private final static String TAG = Logger.makeTag(AdRequestService.class);
    /**
     * Cache for image and HTML responses, sized from the options; public so tests can inspect or
     * replace it.
     */
    @VisibleForTesting
    public CacheManager generalCache;

    /**
     * Fallback cache for requestContent downloads, used only while sharedCache is still null.
     */
    @VisibleForTesting
    public CacheManager filesCache;
    /**
     * Stays null until initSharedCache manages to create its directory; once set, every later
     * content request is cached here instead of filesCache.
     */
    private CacheManager sharedCache;

    /**
     * Maps a url to its in-flight content Request from the first requestCachedContent call until
     * ListenerDispatcher delivers the result and removes the entry. Reads and writes happen under
     * lock, because a containsKey, put and get sequence is not atomic even on a concurrent map.
     */
    private ConcurrentHashMap<String, Request> pendingRequests;
    /**
     * Single monitor shared by requestCachedContent and ListenerDispatcher, so adding a listener
     * and fanning out a result never interleave.
     */
    private final Object lock;
    /**
     * Passed to most builders so failures are mapped through the registered handlers before
     * reaching listeners; the content builder in requestCachedContent is created without it.
     */
    private final ErrorHandlerManager errorHandlerManager;

    public AdRequestManager(Context context, NorneRaOptions options)
    {
        // Must come first: every build() below reads AppContext.get() later, when the request
        // actually runs.
        AppContext.set(context);

        generalCache = new CacheManager(context, "general");
        generalCache.setSizeLimit(options.getGeneralCacheSize());

        filesCache = new CacheManager(context, "file",
                2592000000L);
        filesCache.setSizeLimit(options.getFilesCacheSize());
        filesCache.setAutoTrimFrequency(1);

        pendingRequests = new ConcurrentHashMap<String, Request>();
        lock = new Object();
        errorHandlerManager = new ErrorHandlerManager();

        // Registers the advertisement handler so ad API errors are translated by it for every
        // builder that receives errorHandlerManager.
        errorHandlerManager.addErrorHandler(AdvertisementException.ERROR_HANDLER);
    }

    /**
     * Posts a JSON body describing the ad request and delivers the parsed JSONObject; the
     * request's own url and cache key are passed to executeAsync alongside the builder.
     */
    @Override
    public Request requestAd(final NativeAdRequest request, RequestListener<JSONObject> listener)
    {
        return Request.get(Communication.executeAsync(new SimpleJsonHttpRequestBuilder(errorHandlerManager)
        {
            @Override
            public HttpRequestParams build() throws Throwable
            {
                // Runs each time the request is built, before the body is assembled from the same
                // context.
                AdContentLoader.preload(AppContext.get());

                JSONObject body = request.buildBody(AppContext.get());

                JsonRequestParams params = new JsonRequestParams(AppContext.get(),
                        AdUrls.adRequestUrl());
                params.setBody(body);

                // The ad unit id wins when present; only when it is null is the app's client id
                // sent instead, so exactly one identifying parameter is added.
                if (request.getAdUnitId() != null)
                {
                    params.addUrlParam("ad_unit_id", request.getAdUnitId());
                }
                else
                {
                    params.addUrlParam("app_uid", AppIdentity.from(AppContext.get()).getClientId());
                }

                return params;
            }

            @Override
            public void handleRequestOverview(RequestOverview overview)
            {
                reportOverview(overview);
            }
        }, listener, request.getUrl(), request.getCacheKey()));
    }

    /**
     * Calls the given url with the duration attached; convert() discards the body, so the listener
     * only learns success or failure.
     */
    @Override
    public Request sendBackToApplication(final String url, final long duration,
                                         RequestListener<Void> listener)
    {
        return Request.get(Communication.executeAsync(new SimpleHttpRequestBuilder(errorHandlerManager)
        {
            @Override
            public HttpRequestParams build() throws Throwable
            {
                // A null url is rejected inside build(), when the request is built, not when this
                // method is called.
                Validator.notNull(url, "Missing back to application url");

                HttpRequestParams params = new HttpRequestParams(AppContext.get(), url);

                params.setHeaders(HttpUtils.getHeaderGroupForAnything());
                // The duration is sent as its decimal text, e.g. 1500 becomes "1500", in whatever
                // unit the caller used.
                params.addUrlParam("duration", String.valueOf(duration));

                return params;
            }

            @Override
            public void handleRequestOverview(RequestOverview overview)
            {
                reportOverview(overview);
            }

            @Override
            public Void convert(byte[] response) throws Throwable
            {
                return null;
            }
        }, listener));
    }

    /**
     * Sends the token to the token endpoint; unlike most methods here it returns no Request, so
     * the caller has no handle on the call.
     */
    @Override
    public void verifyToken(final String token, RequestListener<Void> listener)
            throws NorneRaException
    {
        Communication.executeAsync(new SimpleHttpRequestBuilder(errorHandlerManager)
        {
            @Override
            public HttpRequestParams build() throws Throwable
            {
                // A null or empty token is rejected before any parameters are created.
                Validator.notNullNorEmpty(token, "token");

                HttpRequestParams params = new HttpRequestParams(AppContext.get(),
                        AdUrls.tokenUrl());

                params.addUrlParam("token", token);

                return params;
            }

            @Override
            public void handleRequestOverview(RequestOverview overview)
            {
                reportOverview(overview);
            }

            @Override
            public Void convert(byte[] response) throws Throwable
            {
                return null;
            }
        }, listener);
    }

    /**
     * Reports one ad event; the four values are sent unvalidated as url parameters, and success is
     * passed as text.
     */
    @Override
    public void reportAdEvent(final String packageName, final String adId, final String ilmId,
                              final String success, RequestListener<Void> listener)
    {
        Communication.executeAsync(new SimpleHttpRequestBuilder(errorHandlerManager)
        {
            @Override
            public HttpRequestParams build() throws Throwable
            {
                HttpRequestParams params = new HttpRequestParams(AppContext.get(),
                        AdUrls.eventUrl());

                params.addUrlParam("package_name", packageName);
                params.addUrlParam("ad_id", adId);
                params.addUrlParam("ilm_id", ilmId);
                params.addUrlParam("success", success);

                return params;
            }

            @Override
            public void handleRequestOverview(RequestOverview requestOverview)
            {
                reportOverview(requestOverview);
            }

            @Override
            public Void convert(byte[] response) throws Throwable
            {
                return null;
            }
        }, listener);
    }

    /**
     * Uses the url both as the cache key and as the key that merges concurrent downloads of the
     * same url.
     */
    @Override
    public Request requestContent(String url, RequestListener<String> listener, long timeout)
    {
        return requestCachedContent(url, url, listener, timeout);
    }

    /**
     * Starts at most one download per url: the first caller creates it with a ListenerDispatcher
     * as its only Communication listener, and every caller, first included, attaches its own
     * listener to that Request and gets the same Request back. A second call for a url still
     * pending therefore costs no new network call, and its listener is told together with the
     * first.
     */
    private Request requestCachedContent(final String url, final String cacheKey,
                                         RequestListener<String> listener, long timeout)
    {

        // Set up the shared cache on external storage if it doesn't exist yet
        if (sharedCache == null && hasStoragePermission(AppContext.get()))
        {
            // If the directory cannot be created sharedCache stays null, so the check runs again
            // on the next call.
            initSharedCache();
        }
        // Building request parameters
        SimpleHttpRequestBuilder builder = new SimpleHttpRequestBuilder()
        {

            @Override
            public HttpRequestParams build() throws Throwable
            {
                HttpRequestParams params = new HttpRequestParams(AppContext.get(), url);

                params.setHeaders(HttpUtils.getHeaderGroupForAnything());

                // The cache is chosen when the request is built, so a shared cache created in
                // between is already used.
                CacheManager cache = (sharedCache == null) ? filesCache : sharedCache;

                params.setCacheConfig(new CacheConfig(cacheKey, CacheConfig.Type.DEFAULT, cache));
                params.setStoreData(true);

                return params;
            }

            @Override
            public String convert(byte[] response) throws Throwable
            {
                // Decodes the stored bytes as UTF-8, e.g. the bytes 0x68 0x69 become "hi".
                return new String(response, "UTF-8");
            }

            @Override
            public void handleRequestOverview(RequestOverview overview) throws Throwable
            {
                reportOverview(overview);
            }
        };

        // Checking if the request is already pending
        synchronized (lock)
        {
            // Is the url pending?
            if (!pendingRequests.containsKey(url))
            {
                // We must register it!
                pendingRequests.put(url,
                        Request.get(
                                Communication.executeAsync(builder, new ListenerDispatcher(url), timeout)));
            }

            // Adding new listener, under the lock so the dispatcher cannot remove the entry first
            pendingRequests.get(url).addListener(listener);

            // Return Request
            return pendingRequests.get(url);
        }
    }

    /**
     * Hits the url and ignores the body; unlike sendBackToApplication it sets no headers.
     */
    @Override
    public Request registerUrl(final String url, RequestListener<Void> listener)
    {
        return Request.get(Communication.executeAsync(new SimpleHttpRequestBuilder(errorHandlerManager)
        {
            @Override
            public HttpRequestParams build() throws Throwable
            {
                Validator.notNull(url, "Register url");
                return new HttpRequestParams(AppContext.get(), url);
            }

            @Override
            public Void convert(byte[] response) throws Throwable
            {
                return null;
            }

            @Override
            public void handleRequestOverview(RequestOverview overview)
            {
                reportOverview(overview);
            }
        }, listener));
    }

    /**
     * Starts one request per url and reports to the listener once, after every request has
     * answered.
     */
    @Override
    public List<Request> requestMultiple(Collection<String> urls,
                                         final RequestListener<Void> listener)
    {
        // Counts down once per answered url; whichever callback brings it to zero notifies the
        // listener. With an empty collection and the network up, the loop starts nothing, the
        // counter never reaches zero, the listener is never called and an empty list is returned.
        final AtomicInteger remaining = new AtomicInteger(urls.size());
        // Each failure stores its error here, so a final success still reports the last stored
        // error.
        final Holder<NorneRaException> firstError = new Holder<>();

        List<Request> requests = new ArrayList<Request>();

        // Offline, nothing is started and the returned list is empty; the failure is posted to the
        // thread pool, so it is delivered off the caller's stack.
        if (!NetworkAccessTools.isNetworkAvailable(AppContext.get()))
        {
            ThreadPool.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onRequestFailed(new NetworkUnavailableException());
                    }
                }
            });
        }
        else
        {
            // Each url gets its own builder that only checks the url is not null and sets no
            // headers.
            for (final String url : urls)
            {
                requests.add(Request.get(Communication.executeAsync(
                        new HttpRequestBuilder(errorHandlerManager)
                        {
                            @Override
                            public HttpRequestParams build() throws Throwable
                            {
                                Validator.notNull(url, "Register url");
                                return new HttpRequestParams(AppContext.get(), url);
                            }

                            @Override
                            public Void convert(byte[] response) throws Throwable
                            {
                                return null;
                            }

                            @Override
                            public void handleRequestOverview(RequestOverview overview)
                            {
                                reportOverview(overview);
                            }
                        }, new RequestListener<Void>()
                        {
                            @Override
                            public void onRequestFinished(Void result)
                            {
                                // With no listener nothing is counted or stored, since nobody
                                // would be told.
                                if (listener != null)
                                {
                                    if (remaining.decrementAndGet() == 0)
                                    {
                                        NorneRaException error = firstError.get();

                                        if (error == null)
                                        {
                                            listener.onRequestFinished(null);
                                        }
                                        else
                                        {
                                            listener.onRequestFailed(error);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onRequestFailed(NorneRaException error)
                            {
                                if (listener != null)
                                {
                                    // Example with three urls: A succeeds (2 left), B fails and
                                    // stores its error (1 left), C succeeds (0 left), so the
                                    // listener gets B's error through onRequestFailed.
                                    firstError.set(error);

                                    // When the failing request is the last to answer, its own
                                    // error is the one reported.
                                    if (remaining.decrementAndGet() == 0)
                                    {
                                        listener.onRequestFailed(error);
                                    }
                                }
                            }
                        })));
            }
        }
        // The list follows the iteration order of urls, one Request per url.
        return requests;
    }

    /**
     * Plain image load: the url is its own cache key, with no token and no resizing to a view.
     */
    @Override
    public Request requestImage(String url, RequestListener<Bitmap> listener)
    {
        return loadImageWithOptions(url, listener, url, null, null, null, null);
    }

    /**
     * Loads and decodes an image through executeWithThreadLimit, caching the bytes in generalCache
     * under cacheKey, which may differ from the url. When a token is given it is checked during
     * build and also drives the authentication builder.
     */
    @Override
    public Request loadImageWithOptions(final String url, RequestListener<Bitmap> listener,
                                        final String cacheKey, final AuthenticationToken token, final ImageView view,
                                        final Integer viewWidth, final Integer viewHeight)
    {
        return Request.get(Communication.executeWithThreadLimit(
                new SimpleHttpRequestBuilder(errorHandlerManager)
                {
                    // Bitmap.getByteCount needs API level 12, hence the annotation.
                    @TargetApi(12)
                    @Override
                    public Bitmap convert(byte[] response) throws Throwable
                    {
                        // A missing body becomes an API error instead of reaching the decoder.
                        if (response == null)
                        {
                            throw new NorneRaAPIException(
                                    "Null response for image request at url " + url);
                        }

                        Bitmap bitmap;

                        if (view == null)
                        {
                            // Without a view the image is decoded with zero width and height.
                            bitmap = ImageHelper.decode(response, null, 0, 0);
                        }
                        else
                        {
                            bitmap = ImageHelper.decode(response, view, viewWidth, viewHeight);
                        }
                        // A bitmap with zero bytes is treated as a failed decode, the same as
                        // null.
                        if (bitmap == null || bitmap.getByteCount() == 0)
                        {
                            throw new NorneRaAPIException(
                                    "The bitmap could not be decoded for url " + url);
                        }

                        return bitmap;
                    }

                    @Override
                    public HttpRequestParams build() throws Throwable
                    {
                        Validator.notNullNorEmpty(url, "url");

                        if (token != null)
                        {
                            // The token is validated before any parameters are built, so a
                            // rejected token fails the request early.
                            Validator.tokenAccess(token);
                        }

                        HttpRequestParams params = new HttpRequestParams(AppContext.get(), url);

                        params.setHeaders(HttpUtils.getHeaderGroupForAnything());
                        // The bytes are cached in generalCache under cacheKey.
                        params.setCacheConfig(new CacheConfig(cacheKey, CacheConfig.Type.DEFAULT, generalCache));

                        return params;
                    }

                    @Override
                    public AuthRequestBuilder<?> getAuthenticationBuilder()
                    {

                        // Authentication is only attached when a token was supplied; null means a
                        // plain request.
                        return token != null ?
                                Communication.getBaseAuthenticationBuilder(AppContext.get(),
                                        token) : null;

                    }

                    @Override
                    public void handleRequestOverview(RequestOverview overview)
                    {
                        reportOverview(overview);
                    }

                }, listener));
    }

    /**
     * Fetches a page as UTF-8 text with HTML-specific headers, cached in generalCache under its
     * url.
     */
    @Override
    public Request requestHtml(final String url, RequestListener<String> listener)
    {
        return Request.get(
                Communication.executeAsync(new SimpleHttpRequestBuilder(errorHandlerManager)
                {
                    @Override
                    public String convert(byte[] response) throws Throwable
                    {
                        return new String(response, "UTF-8");
                    }

                    @Override
                    public HttpRequestParams build() throws Throwable
                    {
                        Validator.notNullNorEmpty(url, "url");

                        HttpRequestParams params = new HttpRequestParams(AppContext.get(), url);

                        params.setHeaders(HttpUtils.getHeaderGroupForHtml(AppContext.get()));
                        params.setCacheConfig(new CacheConfig(url, CacheConfig.Type.DEFAULT, generalCache));

                        return params;
                    }

                    @Override
                    public void handleRequestOverview(RequestOverview overview)
                    {
                        reportOverview(overview);
                    }
                }, listener));
    }


    /**
     * Every builder's handleRequestOverview ends here, so all request summaries reach the ad
     * tracker.
     */
    private void reportOverview(RequestOverview overview)
    {
        AdsServiceLocator.getAdTracker().handleOverview(overview);
    }

    /**
     * Public so tests can override the permission check that decides whether the shared cache is
     * created.
     */
    @VisibleForTesting
    public boolean hasStoragePermission(Context context)
    {
        return Validator.isPermissionEnabled(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void initSharedCache()
    {
        // The shared cache lives in a fixed directory under the external storage root; it is used
        // if it already exists or can be created.
        File file = new File(Environment.getExternalStorageDirectory(), "NorneRa");
        if (file.exists() || file.mkdirs())
        {
            sharedCache = new CacheManager(file, "shared_cache", 2592000000L);
            sharedCache.setSizeLimit(100 * 1024 * 1024); // 100Mb
            sharedCache.setAutoTrimFrequency(1);
        }
    }

    /**
     * The one listener Communication sees for a shared content download; it fans the outcome out
     * to every listener attached to the pending Request for its url. It holds lock while calling
     * them, so those listeners run under the same monitor.
     */
    private class ListenerDispatcher implements RequestListener<String>
    {

        private String key;

        ListenerDispatcher(String key)
        {
            this.key = key;
        }

        @Override
        public void onRequestFinished(String result)
        {
            synchronized (lock)
            {
                // Only an entry still present is served, so a second callback for the same key
                // does nothing.
                if (pendingRequests != null && pendingRequests.containsKey(key))
                {
                    for (RequestListener<String> listener : pendingRequests.get(key).getListeners())
                    {
                        listener.onRequestFinished(result);
                    }
                    // Removed after the fan-out, so the next requestContent for this url starts a
                    // new request rather than joining a finished one.
                    pendingRequests.remove(key);
                }
            }
        }

        @Override
        public void onRequestFailed(NorneRaException error)
        {
            synchronized (lock)
            {
                if (pendingRequests != null && pendingRequests.containsKey(key))
                {
                    for (RequestListener<String> listener : pendingRequests.get(key).getListeners())
                    {
                        listener.onRequestFailed(error);
                    }
                    // Failure follows the same path: every waiting listener gets the error, then
                    // the entry is removed.
                    pendingRequests.remove(key);
                }
            }
        }

    }
}

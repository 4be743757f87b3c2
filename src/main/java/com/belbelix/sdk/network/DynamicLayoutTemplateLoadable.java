/*
 * Loads the dynamic layout template for one ad unit on a worker thread. A cached template that is
 * still valid is used as is; otherwise the template is fetched from the URL in the ad unit's
 * handshake data, running the handshake first if needed. The fetch sends the cached ETag, parses
 * the body as a JSON array of layouts, adds the response ETag and Cache-Control expiry, caches the
 * result and publishes it. If the fetch fails, an expired cached template that still has a layout
 * is used instead; without one, the IOException propagates.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.json2view.DynamicLayoutTemplateCache;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;
import com.belbelix.sdk.utils.CacheControl;
import com.belbelix.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicLayoutTemplateLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final String adUnitId;
    @NonNull
    private final AdUnitStorage adUnitStorage;
    @NonNull
    private final HandshakeCall handshakeCall;
    @NonNull
    private final HttpClient httpClient;

    /**
     * Written by load on the worker thread and read through getResult, possibly on another thread,
     * hence volatile.
     */
    private volatile DynamicLayoutTemplate template;
    /**
     * Only recorded for the loader; load itself never checks it.
     */
    private volatile boolean canceled;

    public DynamicLayoutTemplateLoadable(
            @NonNull Context context,
            @NonNull String adUnitId,
            @NonNull AdUnitStorage adUnitStorage,
            @NonNull HandshakeCall handshakeCall,
            @NonNull HttpClient httpClient) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adUnitStorage = adUnitStorage;
        this.handshakeCall = handshakeCall;
        this.httpClient = httpClient;
    }

    /**
     * Null until load has finished without an exception.
     */
    @Nullable
    public DynamicLayoutTemplate getResult() {
        return template;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        // Three outcomes: a valid cached template is used with no network call; a stale or missing
        // one triggers a fetch; a failed fetch falls back to a stale template that has a layout,
        // and otherwise rethrows.
        final DynamicLayoutTemplate cached = DynamicLayoutTemplateCache.load(context, adUnitId);

        if (cached != null && cached.isValid()) {
            // cached template that is still valid
            template = cached;
        } else {
            // template is missing or expired
            try {
                // Passes the stale copy's ETag for If-None-Match; with no cached copy, null is
                // passed.
                fetchTemplate(cached != null ? cached.getETag() : null);
            } catch (IOException e) {
                if (cached != null && cached.hasLayout()) {
                    // fall back to the cached layout when loading fails
                    template = cached;
                } else {
                    // there is nothing cached
                    throw e;
                }
            }
        }
    }

    /**
     * The template URL comes from handshake data in adUnitStorage, so the handshake must be valid
     * before that data is read.
     */
    private void fetchTemplate(@Nullable String etag) throws IOException {
        if (!adUnitStorage.hasValidHandshake()) {
            // refresh the handshake first
            handshakeCall.execute(context);
        }

        final DynamicLayoutTemplate data = adUnitStorage.getDynamicLayoutTemplate();
        if (data == null) {
            // Thrown as an IOException so that load can still fall back to a cached layout.
            throw new IOException("Failed to load dynamic layout template: url is empty");
        }
        final String url = data.getUrl();
        final HttpRequest request = new HttpRequest.Builder()
                .addHeader("If-None-Match", etag)
                .setUrl(url)
                .build();

        // TemplateFactory turns the response body into a template that carries this URL.
        final HttpResponse<DynamicLayoutTemplate> response = httpClient.execute(request,
                new DynamicLayoutTemplateLoadable.TemplateFactory(url));

        final DynamicLayoutTemplate result = response.getContent();

        if (result == null) {
            throw new IOException("Failed to load dynamic layout template");
        }

        // The expiry from Cache-Control and the ETag are stored on the template, so a later load
        // can judge freshness and send If-None-Match.
        final CacheControl cacheControl = new CacheControl.Builder(response.getHeader("Cache-Control")).build();
        DynamicLayoutTemplate resultWithExtra = result.newBuilder()
                .setETag(response.getHeader("ETag"))
                .setExpiration(cacheControl.getExpirationMillis())
                .build();

        // Validity is checked after the expiry is added; an invalid template is never cached or
        // published.
        if (resultWithExtra == null || !resultWithExtra.isValid()) {
            throw new IOException("Failed to load dynamic layout template");
        }

        // The template is saved to the cache before it is published, so a later load can find it
        // even if nobody reads this result.
        DynamicLayoutTemplateCache.save(context, adUnitId, resultWithExtra);
        this.template = resultWithExtra;
    }

    /**
     * Parses the body whatever the response code is; a body that is not a JSON array fails as an
     * IOException.
     */
    private static class TemplateFactory implements ResponseContentFactory<DynamicLayoutTemplate> {

        @NonNull
        private final String url;

        private TemplateFactory(@NonNull String url) {
            this.url = url;
        }

        @NonNull
        @Override
        public ResponseContent<DynamicLayoutTemplate> create(int responseCode, @NonNull InputStream content) throws IOException {
            return new TemplateContent(content, url);
        }

        private static final class TemplateContent implements ResponseContent<DynamicLayoutTemplate> {

            @Nullable
            private final DynamicLayoutTemplate template;

            private TemplateContent(@NonNull InputStream content, @NonNull String url) throws IOException {
                // The whole stream is read as UTF-8 text. A JSONException is wrapped in an
                // IOException so that bad JSON takes the same fallback path in load as a network
                // failure.
                final String resultData = new String(IOUtils.toByteArray(content), Charset.forName("UTF-8"));

                try {
                    this.template = new DynamicLayoutTemplate.Builder()
                            .setUrl(url)
                            .setLayoutsFromArray(new JSONArray(resultData))
                            .build();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }

            @Nullable
            @Override
            public DynamicLayoutTemplate getContent() {
                return getTemplate();
            }

            @Nullable
            public DynamicLayoutTemplate getTemplate() {
                return template;
            }

        }

    }

}

/*
 * Holds an immutable HTTP request that is made through its Builder. build requires a non-empty URL
 * and defaults the method to GET and the headers to an empty map. The constructor then copies the
 * headers into an unmodifiable map, so later builder changes never reach the built request.
 * newBuilder starts a builder from an existing request with its own header map, while the body
 * object is shared by reference.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable HTTP request.
 * <p/>
 * For creating HttpRequests use the {@link HttpRequest.Builder} or check if
 * {@link #newBuilder()} can provide you with a Builder pre-configured with an existing
 * {@link HttpRequest}.
 */
public final class HttpRequest {

    @NonNull
    private final String url;
    @NonNull
    private final Map<String, String> headers;
    @NonNull
    private final HttpMethod httpMethod;
    @Nullable
    private final HttpBody body;

    private HttpRequest(@NonNull String url,
                        @NonNull HttpMethod httpMethod,
                        @NonNull Map<String, String> headers,
                        @Nullable HttpBody httpBody) {
        this.url = url;
        this.httpMethod = httpMethod;
        // Copying before wrapping detaches the request from the builder's map, and wrapping makes
        // getAllHeaders read-only.
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
        this.body = httpBody;
    }

    @NonNull
    public Map<String, String> getAllHeaders() {
        return headers;
    }

    @Nullable
    public HttpBody getBody() {
        return body;
    }

    @Nullable
    public String getHeader(String headerName) {
        // The lookup is an exact, case-sensitive key match, so Content-Type and content-type count
        // as different headers.
        return headers.get(headerName);
    }

    @NonNull
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * Returns a new builder pre-configured to produce a request identical to this one.
     */
    @NonNull
    public HttpRequest.Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds the HttpRequest.
     */
    public static final class Builder {

        @Nullable
        private String url;
        @Nullable
        private Map<String, String> headers;
        @Nullable
        private HttpMethod httpMethod;
        @Nullable
        private HttpBody body;

        public Builder() {
        }

        public Builder(@NonNull HttpRequest request) {
            this.url = request.url;
            this.httpMethod = request.httpMethod;
            // A separate map, so adding headers to the new builder leaves the source request
            // untouched.
            this.headers = new HashMap<>(request.headers);
            this.body = request.body;
        }

        @NonNull
        public Builder addHeader(@NonNull String key, @Nullable String value) {
            // Headers start unset and the map is created on first use. A null value is stored as
            // given.
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
            return this;
        }

        @NonNull
        public Builder addHeaders(@NonNull Map<String, String> additionalHeaders) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.putAll(additionalHeaders);
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // Both null and empty URLs fail here, before any default is applied.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url");
            }
            if (httpMethod == null) {
                // These defaults are written back into the builder, so a reused builder keeps GET
                // and the filled-in header map for its next build.
                httpMethod = HttpMethod.GET;
            }
            if (headers == null) {
                headers = new HashMap<>();
            }
            return new HttpRequest(url, httpMethod, headers, body);
        }

        @NonNull
        public Builder setBody(@Nullable HttpBody httpBody) {
            this.body = httpBody;
            return this;
        }

        /**
         * Sets custom headers while replacing any existing headers.
         * If you wish to add extra headers instead of replacing existing ones, use
         * {@link #addHeaders(Map)} or
         * {@link #addHeader(String, String)}.
         */
        @NonNull
        public Builder setHeaders(@Nullable Map<String, String> headers) {
            // Copies the given map, so later edits by the caller do not change the builder. Null
            // clears all headers, and build then replaces them with an empty map.
            this.headers = headers == null ? null : new HashMap<>(headers);
            return this;
        }

        @NonNull
        public Builder setHttpMethod(@Nullable HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        @NonNull
        public Builder setUrl(@Nullable String url) {
            this.url = url;
            return this;
        }
    }
}

/*
 * Holds a layout template tied to a source URL, with an optional eTag and expiry time and up to
 * three JSON layouts for landscape, portrait and a default. The Builder fills it either from the
 * template's own serialized JSON, from an array of layouts tagged by orientation, or from an
 * existing template via newBuilder. build refuses to make a template without a URL. getLayout
 * picks a layout for an orientation with fallback to the default, and isValid requires at least
 * one layout that has not expired. asJson writes the same keys the JSON constructor reads, so
 * templates can be stored and rebuilt.
 */
package com.belbelix.sdk.json2view;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicLayoutTemplate {

    public static class Builder {
        @Nullable
        private String url;
        @Nullable
        private String eTag;
        @Nullable
        private Long expiration;

        @Nullable
        private JSONObject landscapeLayout;
        @Nullable
        private JSONObject portraitLayout;
        @Nullable
        private JSONObject defaultLayout;

        public Builder() {
        }

        public Builder(@NonNull final JSONObject json) {
            // Keys absent from the JSON fall back to null; this reads back the keys written by
            // toJson.
            url = json.optString("url", null);
            eTag = json.optString("etag", null);
            // -1 acts as the "no value" marker, so a missing key or a stored -1 leaves expiration
            // null, while {"expiration": 1700} sets it to 1700.
            if (json.optLong("expiration", -1) != -1) {
                expiration = json.optLong("expiration");
            }

            landscapeLayout = json.optJSONObject("landscape");
            portraitLayout = json.optJSONObject("portrait");
            defaultLayout = json.optJSONObject("default");
        }

        private Builder(@NonNull final DynamicLayoutTemplate origin) {
            url = origin.url;
            eTag = origin.eTag;
            expiration = origin.expiration;

            landscapeLayout = origin.landscapeLayout;
            portraitLayout = origin.portraitLayout;
            defaultLayout = origin.defaultLayout;
        }

        @NonNull
        public Builder setUrl(@Nullable final String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder setETag(@Nullable final String eTag) {
            this.eTag = eTag;
            return this;
        }

        @NonNull
        public Builder setExpiration(@Nullable final Long expiration) {
            this.expiration = expiration;
            return this;
        }

        /**
         * Entries that are not objects or lack a "meta" object are skipped, the orientation is
         * matched case-insensitively, and unknown orientations are ignored. A later entry with the
         * same orientation replaces an earlier one, and slots not named in the array keep their
         * previous values.
         */
        @NonNull
        public Builder setLayoutsFromArray(
                @NonNull final JSONArray json) {

            final int length = json.length();
            for (int i = 0; i < length; i++) {
                final JSONObject layout = json.optJSONObject(i);
                if (layout == null) {
                    continue;
                }

                final JSONObject metadata = layout.optJSONObject("meta");
                if (metadata == null) {
                    continue;
                }

                final String orientation = metadata.optString("orientation");
                if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
                    landscapeLayout = layout;
                } else if ("PORTRAIT".equalsIgnoreCase(orientation)) {
                    portraitLayout = layout;
                } else if ("DEFAULT".equalsIgnoreCase(orientation)) {
                    defaultLayout = layout;
                }
            }

            return this;
        }

        @Nullable
        public DynamicLayoutTemplate build() {
            // A null or empty URL yields null instead of a template, so every caller of build must
            // handle null.
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            return new DynamicLayoutTemplate(url, eTag, expiration,
                    landscapeLayout, portraitLayout, defaultLayout);
        }
    }

    @NonNull
    private final String url;
    @Nullable
    private final String eTag;
    @Nullable
    private final Long expiration;

    @Nullable
    @VisibleForTesting
    final JSONObject landscapeLayout;
    @Nullable
    @VisibleForTesting
    final JSONObject portraitLayout;
    @Nullable
    @VisibleForTesting
    final JSONObject defaultLayout;

    private DynamicLayoutTemplate(
            @NonNull final String url,
            @Nullable final String eTag,
            @Nullable final Long expiration,
            @Nullable final JSONObject landscapeLayout,
            @Nullable final JSONObject portraitLayout,
            @Nullable final JSONObject defaultLayout) {
        this.url = url;
        this.eTag = eTag;
        this.expiration = expiration;

        this.landscapeLayout = landscapeLayout;
        this.portraitLayout = portraitLayout;
        this.defaultLayout = defaultLayout;
    }

    @Nullable
    public JSONObject getLayout(final int orientation) {
        // Starts from the default so that any orientation without its own layout, including values
        // other than landscape or portrait, falls back to it; for example a landscape request with
        // no landscape layout returns the default, which may itself be null.
        JSONObject layout = defaultLayout;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeLayout != null) {
            layout = landscapeLayout;

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && portraitLayout != null) {
            layout = portraitLayout;
        }

        return layout;
    }

    public boolean isValid() {
        return hasLayout() && !isExpired();
    }

    public boolean hasLayout() {
        return landscapeLayout != null
                || portraitLayout != null
                || defaultLayout != null;
    }

    private boolean isExpired() {
        // Expiration is an absolute time in epoch milliseconds; reaching it exactly counts as
        // expired, and a null expiration never expires.
        return expiration != null && System.currentTimeMillis() >= expiration;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getETag() {
        return eTag;
    }

    @NonNull
    public JSONObject asJson() throws JSONException {
        return toJson(new JSONObject());
    }

    /**
     * With Android's org.json, putting null removes the key, so null fields are left out and come
     * back as null through the JSON constructor.
     */
    @NonNull
    private JSONObject toJson(@NonNull final JSONObject json) throws JSONException {
        json.put("url", url);
        json.put("etag", eTag);
        json.put("expiration", expiration);

        json.put("landscape", landscapeLayout);
        json.put("portrait", portraitLayout);
        json.put("default", defaultLayout);

        return json;
    }

    /**
     * The copy shares the same JSONObject layout instances rather than duplicating them.
     */
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }
}

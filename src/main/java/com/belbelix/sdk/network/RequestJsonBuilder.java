/*
 * Assembles the JSON objects used in request bodies from stored user data, device data, location,
 * SDK and app info. requestJson is the entry point and combines the user, device, location, sdk
 * and app sections. adUnitJson, bannerAdJson and keyJson build smaller pieces for individual
 * requests. Some sections are optional: user appears only when user data is non-empty, and
 * location only when both coordinates exist. The app, carrier and clientAdapters helpers can
 * return null, which org.json's put treats as removing the key.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.AdvertisingIdInfoRetriever;
import com.belbelix.sdk.device.DeviceId;
import com.belbelix.sdk.device.DeviceUtils;
import com.belbelix.sdk.device.StaticDeviceData;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.user.UserData;
import com.belbelix.sdk.user.UserDataStorage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the json objects used in api request bodies.
 */
final class RequestJsonBuilder {

    /*
            Used to initialize the request json object.
         */
    @NonNull
    @WorkerThread
    static JSONObject requestJson(@NonNull final Context context,
                                  @NonNull final Set<String> availableAdapters)
            throws JSONException {
        final JSONObject jsonParams = new JSONObject();
        // An empty user record adds no user key at all, rather than an empty object.
        if (!UserDataStorage.getInstance().getUserData().isEmpty()) {
            jsonParams.put("user", userJson());
        }
        jsonParams.put("device", deviceJson(context));

        final VisitorDetectedLocation dl = DeviceUtils.getVisitorDetectedLocation(context);

        // Location is sent only when both latitude and longitude are known; a single coordinate is
        // dropped.
        if (dl.lat != null && dl.lon != null) {
            jsonParams.put("location", locationJson(dl));
        }

        jsonParams.put("sdk", sdkJson(availableAdapters));
        // appJson returns null when the package lookup fails, and putting null removes the key, so
        // the body then has no app section.
        jsonParams.put("app", appJson(context));

        return jsonParams;
    }

    /*
        Used to initialize the banner size json object
     */
    @NonNull
    private static JSONObject bannerSizeJson(@NonNull final Context context,
                                             @NonNull final BannerSize bannerSize,
                                             @NonNull final AdType adType)
            throws JSONException {
        final JSONObject jsonSize = new JSONObject();
        int width = bannerSize.width;
        int height = bannerSize.height;

        // Only the interstitial size is replaced: the display size in pixels is divided by density
        // and truncated to dp. For example, 1080x1920 at density 2.625 gives 411x731. Every other
        // size keeps its fixed width and height.
        switch (bannerSize) {
            case BANNER_SIZE_INTERSTITIAL:
                final Point displaySize = DeviceUtils.getDisplaySize(context);
                width = (int) (displaySize.x / context.getResources().getDisplayMetrics().density);
                height = (int) (displaySize.y / context.getResources().getDisplayMetrics().density);
                break;
            default:
                break;
        }

        // Video sizes are forced to landscape, with w as the larger side and h as the smaller, so
        // 411x731 becomes w 731, h 411. Other ad types keep the order as given.
        if (adType == AdType.VIDEO) {
            jsonSize.put("w", width < height ? height : width);
            jsonSize.put("h", width >= height ? height : width);
        } else {
            jsonSize.put("w", width);
            jsonSize.put("h", height);
        }

        return jsonSize;
    }

    /*
        Used to initialize the user json object
     */
    @NonNull
    private static JSONObject userJson()
            throws JSONException {
        final UserData user = UserDataStorage.getInstance().getUserData();

        final JSONObject jsonUser = new JSONObject();

        // Each field is added only when set, so an unset birthday, gender or interest list is
        // simply absent.
        if (user.hasBirthday()) {
            final Date birthday = user.getBirthday();
            // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale is.
            jsonUser.put("birthday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
        }
        if (user.hasGender()) {
            jsonUser.put("gender", user.getGender());
        }
        if (user.hasInterests()) {
            final JSONArray interestsJson = new JSONArray();
            for (String interest : user.getInterests()) {
                interestsJson.put(interest);
            }
            jsonUser.put("interests", interestsJson);
        }
        return jsonUser;
    }

    /*
        Used to initialize the device json object
     */
    @NonNull
    private static JSONObject deviceJson(@NonNull final Context context)
            throws JSONException {

        final StaticDeviceData staticDeviceData = StaticDeviceData.getInstance(context);
        final AdvertisingIdInfoRetriever retriever = new AdvertisingIdInfoRetriever(context);

        final JSONObject deviceJson = new JSONObject();

        final DeviceId deviceId = staticDeviceData.getDeviceId();
        deviceJson.put("id", deviceId.id);
        deviceJson.put("idType", deviceId.type);

        deviceJson.put("platform", StaticDeviceData.PLATFORM);
        deviceJson.put("vendor", StaticDeviceData.VENDOR);
        deviceJson.put("model", StaticDeviceData.MODEL);
        deviceJson.put("osVersion", StaticDeviceData.OS_VERSION);

        deviceJson.put("userAgent", staticDeviceData.getUserAgent());
        deviceJson.put("screenSize", screenSizeJson(staticDeviceData));
        deviceJson.put("locale", localeJson(staticDeviceData));

        // When the operator lookup returns null, carrierJson returns null and the carrier key is
        // omitted.
        deviceJson.put("carrier", carrierJson(DeviceUtils.getMobileNetworkOperatorParams(context)));

        deviceJson.put("limitTracking", retriever.isLimitAdTrackingEnabled());
        deviceJson.put("screenOrientation", DeviceUtils.getScreenOrientation(context));
        deviceJson.put("connectionType", DeviceUtils.getNetworkType(context));

        return deviceJson;
    }

    /*
        Used to initialize the screenSize json object
     */
    @NonNull
    private static JSONObject screenSizeJson(@NonNull final StaticDeviceData staticDeviceData)
            throws JSONException {
        final int x = staticDeviceData.getDisplaySize().x;
        final int y = staticDeviceData.getDisplaySize().y;

        final JSONObject screenJson = new JSONObject();

        // Screen size is always reported portrait, with w as the shorter side and h as the longer.
        // So 1920x1080 and 1080x1920 both give w 1080, h 1920; equal sides take the else branch
        // with the same result.
        if (x < y) {
            screenJson.put("w", x);
            screenJson.put("h", y);
        } else {
            screenJson.put("w", y);
            screenJson.put("h", x);
        }

        return screenJson;
    }

    /*
        Used to initialize the locale json object
     */
    @NonNull
    private static JSONObject localeJson(@NonNull final StaticDeviceData staticDeviceData)
            throws JSONException {

        final JSONObject localeJson = new JSONObject();
        localeJson.put("country", staticDeviceData.getDeviceLocale().country);
        localeJson.put("language", staticDeviceData.getDeviceLocale().language);

        return localeJson;
    }

    @Nullable
    private static JSONObject carrierJson(@Nullable final MobileNetworkOperatorParams operatorParams)
            throws JSONException {

        if (operatorParams == null) {
            return null;
        }

        final JSONObject carrierJson = new JSONObject();

        // mcc and mnc are sent as strings through String.valueOf, whatever their field type.
        carrierJson.put("mcc", String.valueOf(operatorParams.mcc));
        carrierJson.put("mnc", String.valueOf(operatorParams.mnc));

        return carrierJson;
    }


    /*
        Used to initialize the location json object
     */
    @NonNull
    private static JSONObject locationJson(@NonNull final VisitorDetectedLocation location)
            throws JSONException {

        final JSONObject locationJson = new JSONObject();
        locationJson.put("lat", location.lat);
        locationJson.put("lon", location.lon);

        return locationJson;
    }

    /*
        Used to initialize the sdk json object (with the available mediation adapters)
     */
    @NonNull
    @WorkerThread
    private static JSONObject sdkJson(@NonNull final Set<String> availableAdapters)
            throws JSONException {

        final JSONObject sdkJson = new JSONObject();

        sdkJson.put("clientAdapters", adaptersJson(availableAdapters));
        sdkJson.put("version", Belbelix.sdkVersion());
        // features is a fixed one-item list, while clientAdapters disappears when no adapters are
        // available.
        sdkJson.put("features", featuresJson());

        return sdkJson;
    }

    /*
        Used to initialize the features json object
     */
    @NonNull
    private static JSONArray featuresJson() {
        return new JSONArray(Collections.singletonList("CALLBACKS_TRACKING"));
    }

    /**
     * Returns null rather than an empty array for an empty set, so sdkJson omits clientAdapters.
     * Otherwise the names follow the set's iteration order.
     */
    @Nullable
    private static JSONArray adaptersJson(@NonNull final Set<String> availableAdapters) {
        if (availableAdapters.isEmpty()) {
            return null;
        }

        final JSONArray adaptersJson = new JSONArray();
        for (String adapterName : availableAdapters) {
            adaptersJson.put(adapterName);
        }

        return adaptersJson;
    }

    /**
     * A NameNotFoundException yields null instead of failing the whole request body.
     */
    @Nullable
    private static JSONObject appJson(@NonNull final Context context)
            throws JSONException {
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        final JSONObject appJson = new JSONObject();

        appJson.put("bundle", packageInfo.packageName);
        appJson.put("version", packageInfo.versionName);

        return appJson;
    }

    /**
     * The AdType enum itself is passed to put, not its name.
     */
    @NonNull
    static JSONObject adUnitJson(@NonNull final String adUnitId, @NonNull AdType adType)
            throws JSONException {
        final JSONObject adPlace = new JSONObject();
        adPlace.put("id", adUnitId);
        adPlace.put("type", adType);

        return adPlace;
    }

    /**
     * Banner form of adPlace: it sends a size object from bannerSizeJson in place of the type, and
     * the ad type is used only to shape that size.
     */
    @NonNull
    static JSONObject bannerAdJson(final @NonNull Context context,
                                   final @NonNull String adUnitId,
                                   final @NonNull BannerSize bannerSize,
                                   final @NonNull AdType adType) throws JSONException {

        final JSONObject adPlace = new JSONObject();

        adPlace.put("id", adUnitId);
        adPlace.put("size", bannerSizeJson(context, bannerSize, adType));

        return adPlace;
    }

    /**
     * A null key removes the entry, so the result is an empty object.
     */
    @NonNull
    static JSONObject keyJson(@Nullable final String key)
            throws JSONException {
        final JSONObject keyJson = new JSONObject();
        keyJson.put("key", key);

        return keyJson;
    }
}

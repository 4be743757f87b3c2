package com.belbelix.sdk.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.MobileNetworkOperatorParams;
import com.belbelix.sdk.network.VisitorDetectedLocation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A helper utility class to retrieve various Information about a Device
 */
public class DeviceUtils {

    /**
     * Holds a Internet Access type categories
     */
    public enum InternetAccessType {
        /**
         * Network type definitions
         */
        WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, UNKNOWN
    }

    /**
     * Different categories of screen orientation.
     * We care only about 2 of them: 1. On horizontal(landscape) 2. On vertical(portrait)
     */
    public enum ScreenOrientation {
        /**
         * Screen orientation definitions
         */
        LANDSCAPE, PORTRAIT, UNKNOWN;
    }

    private DeviceUtils() {
    }

    /**
     * Measures device's screen size.
     *
     * @param display the default display
     * @return The dimensions of device's screen
     */
    @SuppressWarnings("deprecation")
    private static Point getDisplaySizeLegacy(@NonNull Display display) {
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize;
    }

    @NonNull
    static DeviceLocale getDeviceLocale(@NonNull Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration != null && configuration.locale != null) {
            return new DeviceLocale(configuration.locale.getCountry(), configuration.locale.getLanguage());
        } else {
            // A missing configuration or locale yields a DeviceLocale with both fields null.
            return new DeviceLocale(null, null);
        }
    }

    @Nullable
    private static String userAgent = "";

    /**
     * Retrieves the user-agent of a {@link WebView} created on the main thread,
     * waiting at most 3 seconds for it.
     *
     * @param context the application context
     * @return the user-agent.
     */
    @Nullable
    static String fetchUserAgent(final Context context) {
        // Take a latch value equal to 1
        final CountDownLatch latch = new CountDownLatch(1);
        // A WebView has to be built on the main thread, so creation is posted to the main looper
        // while this thread blocks on the latch. Calling this from the main thread stalls for the
        // full 3 seconds, because the posted task cannot run until this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //WebView creation may throw
                try {
                    userAgent = new WebView(context).getSettings().getUserAgentString();
                }
                catch (Throwable t) {
                    Logger.error(t.getMessage(), t);
                } finally {
                    //release the waiting thread
                    latch.countDown();
                }
            }
        });

        //force the current thread to wait 3 seconds for userAgent to be retrieved.
        try {
            // On timeout or interrupt the method still returns, yielding whatever userAgent held
            // before: the initial empty string or a value from an earlier call.
            latch.await(3L, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Logger.error(e.getMessage(), e);
        }
        return userAgent;
    }

    /**
     * Check if a specific permission is granted on the device.
     *
     * @param context    the context of the application
     * @param permission the permission we want to check
     * @return <tt>true</tt> if the permission has been granted, otherwise <tt>false</tt>
     */
    private static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // Checks the calling process or this app itself; any result other than PERMISSION_GRANTED
        // counts as not granted.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks device's screen size including navigation bar
     *
     * @param display our Default display
     * @return The dimensions of device's screen including navigation bar
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Point getRealDisplaySize(@NonNull Display display) {
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize;
    }

    /**
     * Retrieves the mobile network generation of the device.
     *
     * @param context the application context
     * @return the internet access type of the device
     */
    @NonNull
    private static InternetAccessType getMobileNetworkType(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps each listed network type to a generation. IDEN and any type not listed, including
        // newer ones, give UNKNOWN.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return InternetAccessType.MOBILE_2G;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                return InternetAccessType.MOBILE_2G;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                return InternetAccessType.MOBILE_2G;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return InternetAccessType.MOBILE_2G;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return InternetAccessType.MOBILE_4G;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return InternetAccessType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_IDEN:
                return InternetAccessType.UNKNOWN;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return InternetAccessType.MOBILE_3G;

            default:
                return InternetAccessType.UNKNOWN;
        }
    }

    /**
     * @param context the context of the application
     * @return the version name of the app (like 1.0) or null (if package name is not found)
     */
    @Nullable
    public static String getAppVersion(@NonNull Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                // versionName itself may still be null when the manifest sets none.
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return null;
    }

    /**
     * Get device's current screen size
     *
     * @param context the application context
     * @return screen size with {@link Point} object
     */
    @NonNull
    public static Point getDisplaySize(@NonNull Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point displaySize;
        // From API 17 the real size is returned, including system decoration areas such as the
        // navigation bar. Older devices report the size without them, so results for the same
        // screen differ across API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displaySize = getRealDisplaySize(display);
        } else {
            displaySize = getDisplaySizeLegacy(display);
        }
        return displaySize;
    }

    /**
     * Retrieves location coordinates
     *
     * @param context the application context
     * @return the Location coordinates of device
     */
    @SuppressLint("MissingPermission")
    @Nullable
    public static Location getLocation(@NonNull final Context context) {
        Location lastKnownLocation = null;
        // Either permission is enough. With neither, no location is read and null is returned.
        boolean useFineLocation = hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean useCoarseLocation = hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (useFineLocation || useCoarseLocation) {
            final LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            // GPS is preferred when fine permission is held and GPS is enabled. The network
            // provider is then not consulted even if GPS has no last fix, and null is returned.
            if (useFineLocation && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            } else if (useCoarseLocation && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return lastKnownLocation;
    }

    /**
     * @param context the context of the application
     * @return the mobile network operator params configured on device's SIM card
     */
    @Nullable
    public static MobileNetworkOperatorParams getMobileNetworkOperatorParams(@NonNull Context context) {
        String country = null;
        String carrier = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        // An empty or null operator string gives null.
        if (!TextUtils.isEmpty(networkOperator)) {
            try {
                // The operator string is the MCC followed by the MNC: "310260" gives country "310"
                // and carrier "260". An IllegalArgumentException is logged and null is returned.
                country = networkOperator.substring(0, 3);
                carrier = networkOperator.substring(3);
                return new MobileNetworkOperatorParams(country, carrier);
            } catch (IllegalArgumentException e) {
                Logger.error("In carrier field got wrong params", e);
            }
        }
        return null;
    }

    /**
     * Gets the current network type of the device.
     *
     * @param context the application context
     * @return the current network type
     * @see InternetAccessType
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    @NonNull
    public static InternetAccessType getNetworkType(@NonNull Context context) {
        // Without the permission the result is UNKNOWN rather than an exception.
        if (!hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            //ACCESS_NETWORK_STATE permission has not been granted
            return InternetAccessType.UNKNOWN;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return InternetAccessType.UNKNOWN;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return InternetAccessType.WIFI;
        }
        // Only Wi-Fi and mobile are classified; other types such as Ethernet or Bluetooth give
        // UNKNOWN.
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return getMobileNetworkType(context);
        }
        return InternetAccessType.UNKNOWN;
    }

    /**
     * Retrieves the current screen orientation of the device.
     *
     * @param context the application context
     * @return the configuration orientation index wrapped in a
     * {@link DeviceUtils.ScreenOrientation} enum
     * @see DeviceUtils.ScreenOrientation
     */
    @NonNull
    public static ScreenOrientation getScreenOrientation(@NonNull Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ScreenOrientation.LANDSCAPE;

        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return ScreenOrientation.PORTRAIT;

        } else {
            // Orientations other than landscape and portrait, such as undefined, map to UNKNOWN.
            return ScreenOrientation.UNKNOWN;
        }
    }

    @NonNull
    public static VisitorDetectedLocation getVisitorDetectedLocation(@NonNull final Context context) {
        final Location location = DeviceUtils.getLocation(context);
        // Never returns null; without a location both coordinates are null.
        return location != null ? new VisitorDetectedLocation(location.getLatitude(), location.getLongitude())
                : new VisitorDetectedLocation(null, null);
    }
}

/*
 * Wraps the system TelephonyManager to turn its integer network type into a readable label. Obtain
 * an instance through from, which returns null when the context yields no telephony service, so
 * callers must check before calling getNetworkTypeName.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

public final class TelephonyManagerCompat {

    @NonNull
    private final TelephonyManager telephonyManager;

    private TelephonyManagerCompat(@NonNull final TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    @Nullable
    public static TelephonyManagerCompat from(@NonNull final Context context) {
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            return new TelephonyManagerCompat(tm);
        } else {
            return null;
        }
    }

    @NonNull
    public String getNetworkTypeName() {
        // Read on every call, so the label follows the current network rather than one captured at
        // construction.
        final int networkType = telephonyManager.getNetworkType();
        final String result;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = "CDMA - 1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = "CDMA - eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = "CDMA - EvDo rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = "CDMA - EvDo rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = "CDMA - EvDo rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                result = "UNKNOWN";
                break;
            // Codes 16 to 19 are matched by their literal int values instead of named constants,
            // each giving the label written here.
            case 16:
                result = "GSM";
                break;
            case 17:
                result = "TD_SCDMA";
                break;
            case 18:
                result = "IWLAN";
                break;
            case 19:
                result = "LTE_CA";
                break;
            default:
                // Any other code still yields a non-null label, for example 20 becomes
                // "AND_NT_20".
                result = "AND_NT_" + networkType;
                break;
        }
        return result;
    }
}

package com.nornera.android.ads.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the nornera ads SDK's settings (that vendor's service is not part of this project):
 * the client id is the app's manifest meta-data "com.nornera.android.ads.CLIENT_ID".
 */
public class ClientSettings {

    public static String getClientId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.nornera.android.ads.CLIENT_ID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

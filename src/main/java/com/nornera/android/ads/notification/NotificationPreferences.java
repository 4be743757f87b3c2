/*
 * Stores the notification settings in one SharedPreferencesManager entry. Each setter commits at
 * once, and each getter supplies a default for keys that were never written.
 */
package com.nornera.android.ads.notification;

import android.content.Context;

import com.nornera.android.core.data.local.SharedPreferencesManager;

final class NotificationPreferences
{

  /**
   * Most keys share this prefix; the enabled flag is stored under the plain key
   * "notification_enabled" in the same entry.
   */
  private final static String PREFIX = "in.ubee.api.notification.";

  private final static String KEY_LAST_RECEIVED_TIMESTAMP = PREFIX + "last_received_timestamp";
  private final static String KEY_ADUNIT_ID = PREFIX + "ad_unit_id";
  private final static String KEY_ICON_RESOURCE_ID = PREFIX + "resource_id";
  private final static String KEY_ASK_FOR_PERMISSION = PREFIX + "ask_for_permission";

  private final static String PREFERENCES_KEY = "in.ubee.api.notification.NotificationConfig";

  static void setLastReceivedTimestamp(Context context, long value)
  {
    getPreferences(context)
        .put(KEY_LAST_RECEIVED_TIMESTAMP, value)
        .commit();
  }

  static String getAdUnitId(Context context)
  {
    // Returns null until configure stores an ad unit id.
    return getPreferences(context).getString(KEY_ADUNIT_ID, null);
  }

  static void setAdUnitId(Context context, String value)
  {
    getPreferences(context)
        .put(KEY_ADUNIT_ID, value)
        .commit();
  }

  static int getIconResourceId(Context context)
  {
    // Falls back to the platform's default app icon when configure never set one.
    return getPreferences(context).getInt(KEY_ICON_RESOURCE_ID, android.R.drawable.sym_def_app_icon);
  }

  static void setIconResourceId(Context context, int value)
  {
    getPreferences(context)
        .put(KEY_ICON_RESOURCE_ID, value)
        .commit();
  }

  static void setEnabled(Context context, boolean enable)
  {
    getPreferences(context).put("notification_enabled", enable).commit();
  }

  static boolean isEnabled(Context context)
  {
    // Defaults to false, so notifications stay off until setNotificationsEnabled stores true.
    return getPreferences(context).getBoolean("notification_enabled", false);
  }

  static void setAskForPermissionEnabled(Context context, boolean value)
  {
    getPreferences(context).put(KEY_ASK_FOR_PERMISSION, value).commit();
  }

  static boolean isAskForPermissionEnabled(Context context)
  {
    // Defaults to false, so unless configure allows asking, the current permission state is used
    // without prompting.
    return getPreferences(context).getBoolean(KEY_ASK_FOR_PERMISSION, false);
  }

  /**
   * Every key in this class is read and written through this single entry.
   */
  private static SharedPreferencesManager.Entry getPreferences(Context context)
  {
    return SharedPreferencesManager.getInstance(context).getEntry(PREFERENCES_KEY);
  }
}

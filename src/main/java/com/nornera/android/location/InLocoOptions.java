package com.nornera.android.location;

import android.annotation.SuppressLint;
import android.content.Context;

import com.nornera.android.core.data.local.SharedPreferencesManager;
import com.nornera.android.core.profile.Device;
import com.nornera.android.core.util.Validator;

/**
 * Options are persisted in shared preferences under PREFS_NAME. Every setter commits immediately,
 * so values survive process restarts.
 */
@SuppressLint("CommitPrefEdits")
public final class InLocoOptions
{

  private static final String PREFS_NAME = "com.nornera.android.location.InLocoOptions";
  private static final String PREFS_LOCATION_KEY = "com.nornera.android.location.InLocoOptions#LOCATION_KEY";
  private static final String PREFS_LOGS_ENABLED = "com.nornera.android.location.InLocoOptions#LOGS_ENABLED";
  private static final String PREFS_GENERAL_CACHE_SIZE = "com.nornera.android.location.InLocoOptions#GENERAL_CACHE_SIZE";
  private static final String PREFS_FILES_CACHE_SIZE = "com.nornera.android.location.InLocoOptions#FILES_CACHE_SIZE";
  private static final String PREFS_LOCATION_TRACKING_ENABLED = "com.nornera.android.location.InLocoOptions#LOCATION_TRACKING_ENABLED";
  private static final String PREFS_DEVELOPMENT_ENABLED = "com.nornera.android.location.InLocoOptions#DEVELOPMENT";

  /**
   * Assigned under the class lock in newInstance and getInstance.
   */
  private static InLocoOptions sInstance;

  private final Context mContext;

  /**
   * Read only by getLocationKey, as a fallback when no location key is stored.
   */
  private static final String PREFS_ADS_KEY = "com.nornera.android.ads.NorneRaOptions#ADS_KEY";

  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes. The product fits in int before widening to long.
   */
  private static final long GENERAL_CACHE_SIZE_DEFAULT = 10 * 1024 * 1024; // 10M

  /**
   * 50 * 1024 * 1024 = 52,428,800 bytes, still within int range.
   */
  private static final long FILES_CACHE_SIZE_DEFAULT = 50 * 1024 * 1024; // 50M

  /**
   * Clears out all saved values from previous executions and creates a new
   * instance of {@link InLocoOptions} associated with the passed Application context.
   *
   * @param c Application's {@link Context}.
   * @return A clean new instance.
   */
  public static synchronized InLocoOptions newInstance(Context c)
  {
    // Replaces the shared instance and wipes every stored option. Older references read the same
    // preferences, since all reads go through getPrefsEntry.
    sInstance = new InLocoOptions(c, true);
    return sInstance;
  }

  /**
   * Returns the shared instance of {@link InLocoOptions}, creating it with the passed Application context if needed.
   *
   * @param c Application's {@link Context}.
   * @return The shared instance.
   */
  public static synchronized InLocoOptions getInstance(Context c)
  {
    // The first caller's context is used. Contexts from later calls are ignored until newInstance
    // or reset.
    if (sInstance == null)
    {
      sInstance = new InLocoOptions(c, false);
    }
    return sInstance;
  }

  private InLocoOptions(Context context, boolean reset)
  {
    // The application context is stored so the singleton does not hold an Activity.
    mContext = context.getApplicationContext();
    if (reset)
    {
      clear();
    }
  }

  public void clear()
  {
    getPrefsEntry(mContext).clear();
  }

  public String getLocationKey()
  {
    // Falls back to the ads key when no location key is stored. Returns null when neither key is
    // stored.
    String locationProductionKey = getPrefsEntry(mContext).getString(PREFS_LOCATION_KEY, null);
    if (locationProductionKey == null)
    {
      locationProductionKey = getPrefsEntry(mContext).getString(PREFS_ADS_KEY, null);
    }
    return locationProductionKey;
  }

  /**
   * Sets the Location production key.
   *
   * @param locationProductionKey location key
   */
  public void setLocationKey(String locationProductionKey)
  {

    getPrefsEntry(mContext).put(PREFS_LOCATION_KEY, locationProductionKey).commit();
  }

  /**
   * Sets the disk cache size to store general purposes files.
   *
   * @param cacheSize cache size value
   */
  public void setGeneralCacheSize(long cacheSize)
  {
    getPrefsEntry(mContext).put(PREFS_GENERAL_CACHE_SIZE, cacheSize).commit();
  }

  /**
   * Returns the disk cache size to store general purposes files.
   *
   * @return cache size
   */
  public long getGeneralCacheSize()
  {
    return getPrefsEntry(mContext).getLong(PREFS_GENERAL_CACHE_SIZE, GENERAL_CACHE_SIZE_DEFAULT);
  }

  /**
   * Sets the disk cache size to store files.
   *
   * @param cacheSize cache size value
   */
  public void setFilesCacheSize(long cacheSize)
  {
    getPrefsEntry(mContext).put(PREFS_FILES_CACHE_SIZE, cacheSize).commit();
  }

  /**
   * Returns the disk cache size to store files.
   *
   * @return cache size
   */
  public long getFilesCacheSize()
  {
    return getPrefsEntry(mContext).getLong(PREFS_FILES_CACHE_SIZE, FILES_CACHE_SIZE_DEFAULT);
  }

  /**
   * Sets if logs should be enabled or not.
   *
   * @param enableLogs logs state flag
   */
  public void setLogEnabled(boolean enableLogs)
  {
    getPrefsEntry(mContext).put(PREFS_LOGS_ENABLED, enableLogs).commit();
  }

  /**
   * Gets logs state.
   *
   * @return logs state
   */
  public boolean isLogEnabled()
  {
    // Logs are on when never set.
    return getPrefsEntry(mContext).getBoolean(PREFS_LOGS_ENABLED, true);
  }

  /**
   * Sets whether location tracking is enabled.
   *
   * @param locationTrackingEnabled location tracking state flag
   */
  public void setLocationTrackingEnabled(boolean locationTrackingEnabled)
  {
    getPrefsEntry(mContext).put(PREFS_LOCATION_TRACKING_ENABLED, locationTrackingEnabled).commit();
  }

  /**
   * Gets location tracking state.
   *
   * @return location tracking state
   */
  public boolean isLocationTrackingEnabled()
  {
    // Tracking is on when never set, so the calls gated on it proceed before any explicit choice.
    return getPrefsEntry(mContext).getBoolean(PREFS_LOCATION_TRACKING_ENABLED, true);
  }

  /**
   * Gets the environment mode of InLoco SDK.
   *
   * @return environment mode state
   */
  public boolean isDevelopmentEnvironment()
  {
    // Off unless setDevelopmentDevices stored true.
    return getPrefsEntry(mContext).getBoolean(PREFS_DEVELOPMENT_ENABLED, false);
  }

  /**
   * Sets the device id for development environment.
   *
   * @param devices Enable for development specific device ids
   */
  public void setDevelopmentDevices(String... devices)
  {
    // True is stored only when this device's development id is non-empty and appears in devices.
    // Otherwise, including for null devices, false is stored, which overwrites an earlier true.
    boolean enabled = false;
    String deviceId = Device.getDevelopmentDeviceId(mContext);
    if (!Validator.isNullOrEmpty(deviceId) && devices != null)
    {
      for (String id : devices)
      {
        if (deviceId.equals(id))
        {
          enabled = true;
          break;
        }
      }
    }
    getPrefsEntry(mContext).put(PREFS_DEVELOPMENT_ENABLED, enabled).commit();
  }

  private static SharedPreferencesManager.Entry getPrefsEntry(Context c)
  {
    return SharedPreferencesManager.getInstance(c).getEntry(PREFS_NAME);
  }

  /**
   * Reset SDK options to default values.
   *
   * @param context Context of the application.
   */
  public static void reset(Context context)
  {
    // Clears the stored options and drops the instance. The next getInstance builds a new one.
    getPrefsEntry(context).clear();
    sInstance = null;
  }
}

package com.nornera.android.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.permissions.PermissionsListener;
import com.nornera.android.location.private_.LocationRequests;
import com.nornera.android.location.private_.Modules;
import com.nornera.android.location.private_.Services;
import com.nornera.android.location.private_.TrackingConfig;

/**
 * This class represents the main functionalities of the InLoco SDK
 *
 */
public final class InLoco
{

  /**
   * Only static entry points; not instantiable.
   */
  private InLoco()
  {
  }

  /**
   * Initialize the InLoco.
   *
   * @param context Context of the application.
   * @param options Options of configuration.
   */
  public static void init(@NonNull Context context, InLocoOptions options)
  {
    // The application context is passed so the module does not keep a shorter-lived Activity or
    // Service context.
    Modules.sdk.init(context.getApplicationContext(), options);
  }


  /**
   * Enables or disables location tracking.
   *
   * @param context     Application's context.
   * @param trackingEnabled true if location tracking is enabled.
   */
  public static void setLocationTrackingEnabled(Context context, boolean trackingEnabled)
  {
    // The flag is persisted first, so the stored state already matches the request before
    // LocationControl enables or disables tracking.
    InLocoOptions.getInstance(context).setLocationTrackingEnabled(trackingEnabled);
    if (trackingEnabled)
    {
      LocationControl.tracking.enable(context, TrackingConfig.from(context));
    }
    else
    {
      LocationControl.tracking.disable(context);
    }
  }


  /**
   * Returns if location tracking is enabled.
   *
   * @param context Application's context.
   * @return The information if location tracking is enabled.
   */
  public static boolean isLocationTrackingEnabled(Context context)
  {
    return InLocoOptions.getInstance(context).isLocationTrackingEnabled();
  }


  /**
   * Requests the location permission if location tracking is enabled.
   *
   * @param activity Application's activity.
   * @param requestForce  Whether to ask again if the permission was denied.
   */
  public static void requestLocationPermission(Activity activity, boolean requestForce)
  {
    // While tracking is disabled nothing is requested and the call only logs. The permissions
    // module is initialized with the activity before the request.
    if (InLocoOptions.getInstance(activity).isLocationTrackingEnabled())
    {
      Modules.permissions.initialize(activity);
      LocationRequests.requestPermission(activity, requestForce);
    }
    else
    {
      DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
    }
  }


  /**
   * Requests the coarse location permission if location tracking is enabled.
   *
   * @param activity      Application's activity.
   * @param requestForce  Whether to ask again if the permission was denied.
   */
  public static void requestCoarseLocationPermission(Activity activity, boolean requestForce)
  {
    // Same check and initialization as requestLocationPermission; the coarse permission is asked.
    if (InLocoOptions.getInstance(activity).isLocationTrackingEnabled())
    {
      Modules.permissions.initialize(activity);
      Services.getPermissionsManager().requestPermissions(activity,
          new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, requestForce, null);
    }
    else
    {
      DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
    }
  }


  /**
   * Requests the given permissions if location tracking is enabled.
   *
   * @param activity Application's activity.
   * @param permissions Permissions to request.
   * @param requestForce  Whether to ask again if a permission was denied.
   * @param listener Callback of result.
   */
  public static void requestPermissions(Activity activity, String[] permissions,
                                        boolean requestForce, PermissionsListener listener)
  {
    // When tracking is disabled the listener is not passed on, so this call produces no result for
    // it.
    if (InLocoOptions.getInstance(activity).isLocationTrackingEnabled())
    {
      Modules.permissions.initialize(activity);
      Services.getPermissionsManager()
          .requestPermissions(activity, permissions, requestForce, listener);
    }
    else
    {
      DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
    }
  }
}

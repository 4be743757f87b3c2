package com.nornera.android.location;

import android.content.Context;
import android.support.annotation.NonNull;

import com.nornera.android.core.log.Logger;
import com.nornera.android.location.geofencing.GeofenceTransitions;
import com.nornera.android.location.geofencing.GeofencingAvailability;
import com.nornera.android.location.geofencing.GeofencingEventsListener;
import com.nornera.android.location.geofencing.GeofencingManager;
import com.nornera.android.location.private_.LocationRequests;
import com.nornera.android.location.private_.ManifestChecker;
import com.nornera.android.location.private_.Modules;

/**
 * This class exposes lower level functionalities of the InLoco SDK.
 *
 */
public class InLocoPrivate
{

  private static String TAG = Logger.makeTag(InLocoPrivate.class);

  /**
   * Initialize the InLoco Geofencing.
   *
   * @param c Context of the application.
   */
  public static void initGeofencing(@NonNull Context c)
  {
    // The application context is passed so the module does not keep the caller's context.
    Modules.geofencing.initialize(c.getApplicationContext());
  }

  /**
   * Initialize the InLoco Configurable Models
   *
   * @param c Context of the application.
   */
  public static void initConfigurableModels(@NonNull Context c)
  {
    Modules.configurableModels.initialize(c.getApplicationContext());
  }

  /**
   * Initialize the InLoco Location.
   *
   * @param c Context of the application.
   */
  public static void initLocation(@NonNull Context c)
  {
    Modules.location.initialize(c.getApplicationContext());
  }

  /**
   * Check if LocationReceiver is available via manifest.
   *
   * @param context Application's context.
   * @return the information if the module receiver is available via manifest.
   */
  public static boolean hasLocationReceiver(Context context)
  {
    return ManifestChecker.hasLocationReceiver(context);
  }

  /**
   * Checks if the receiver of boot completed exist and is enable on manifest.
   *
   * @param context Application's context.
   * @return the result of the check
   */
  public static boolean hasBootCompletedPermission(Context context)
  {
    return ManifestChecker.hasBootCompletedPermission(context);
  }

  /**
   * Requests a refresh of the application localization if location tracking is enabled.
   *
   * @param context Application's context.
   */
  public static void requestLocalizationRefresh(Context context)
  {
    // Does nothing while tracking is disabled. Otherwise the location module is initialized before
    // the refresh is requested.
    if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
    {
      Modules.location.initialize(context);
      LocationRequests.requestRefresh(context);
    }
  }

  /**
   * Methods for interacting with Geofencing.
   */
  public static class Geofencing
  {

    /**
     * Checks if geofencing is available. Always false when location tracking is disabled.
     *
     * @param context Application's context.
     * @return true if it's is available.
     */
    public static boolean isAvailable(Context context)
    {
      // Short-circuits, so GeofencingAvailability is not consulted while tracking is off.
      return InLocoOptions.getInstance(context).isLocationTrackingEnabled() && GeofencingAvailability.isAvailable(context);
    }

    /**
     * Requests a refresh of the geofencing regions if location tracking is enabled.
     *
     * @param context Application's context.
     */
    public static void requestRefresh(Context context)
    {
      // Skipped silently while tracking is disabled. The module is initialized before the refresh.
      if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
      {
        Modules.geofencing.initialize(context);
        GeofencingManager.requestRefresh(context);
      }
    }

    /**
     * Register an Geofence Listener to handle every InLoco Geofence event.
     *
     * @param context    Application's context.
     * @param listenerCls Class implementing {@link GeofencingEventsListener} to receive the events.
     * @param category   Category identifier to validate unique registrations.
     */
    public static void registerListener(Context context,
                                        Class<? extends GeofencingEventsListener> listenerCls, String category)
    {
      // Skipped silently while tracking is disabled. The category identifies the registration for
      // a later unregisterListener.
      if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
      {
        Modules.geofencing.initialize(context);
        GeofencingManager.registerListener(context, listenerCls, category);
      }
    }

    /**
     * Unregister an already registered {@link GeofencingEventsListener}.
     *
     * @param context  Application's context.
     * @param category Previously registered category identifier.
     */
    public static void unregisterListener(Context context, String category)
    {
      // Also skipped while tracking is disabled. A listener registered earlier therefore stays
      // registered if tracking is turned off first.
      if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
      {
        Modules.geofencing.initialize(context);
        GeofencingManager.unregisterListener(context, category);
      }
    }

    /**
     * Check if event transition contains enter event.
     *
     * @param event transition id
     * @return true if event transition contains enter event, false otherwise.
     */
    public static boolean containsEnterTransition(int event)
    {
      // Enter is checked as 1, dwell as 4 and polling as 8. Keep these values in step with
      // GeofenceTransitions.
      return GeofenceTransitions.contains(event, 1);
    }

    /**
     * Check if event transition contains dwell event.
     *
     * @param event transition id
     * @return true if event transition contains dwell event, false otherwise.
     */
    public static boolean containsDwellTransition(int event)
    {
      return GeofenceTransitions.contains(event, 4);
    }

    /**
     * Check if event transition contains polling event.
     *
     * @param event transition id
     * @return true if event transition contains polling event, false otherwise.
     */
    public static boolean containsPollingTransition(int event)
    {
      return GeofenceTransitions.contains(event, 8);
    }
  }
}

package com.nornera.android.location;

/**
 * Class with location actions relative to Location operations.
 *
 */
public class LocationActions
{

  /**
   * Visit event action. The location can be obtained through intent extras with this key
   * {@link #ACTION_VISIT_EVENT_EXTRAS_LOCATION}.
   */
  public final static String ACTION_VISIT_EVENT = "com.nornera.android.location.VISIT_EVENT";

  /**
   * Extras key for the location of a visit event.
   */
  public final static String ACTION_VISIT_EVENT_EXTRAS_LOCATION = "com.nornera.android.location.EXTRAS_LOCATION";

}

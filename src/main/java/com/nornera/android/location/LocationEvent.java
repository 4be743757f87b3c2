package com.nornera.android.location;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Location events.
 * @see LocationEventHandler
 * @see LocationActions 
 *
 */
public class LocationEvent implements EventPayload
{
  /**
   * Both fields are fixed at construction. The action is non-null by contract, while extras may be
   * null.
   */
  private final String action;
  private final Bundle extras;

  LocationEvent(@NonNull String action, Bundle extras)
  {
    this.action = action;
    this.extras = extras;
  }

  /**
   * Returns the event action {@link LocationActions}
   * @return The event action
   */
  public String getAction()
  {
    return action;
  }

  /**
   * Returns the contextual event extras
   * @return The extras context
   */
  public Bundle getExtras()
  {
    return extras;
  }

}

package com.nornera.android.location;

/**
 * Handlers to dispatch InLoco location event processing.
 *
 */

public abstract class LocationEventHandler<T extends EventPayload>
{

  private EventOwner owner;

  /**
   * The owner is kept as given, including null, and getOwner returns it unchanged. Subclasses
   * handle both general events and typed location payloads.
   */
  public LocationEventHandler(EventOwner eventOwner)
  {
    this.owner = eventOwner;
  }

  /**
   * Returns the {@link EventOwner} to be responsible for the ownership of the event handling.
   * @return The event owner
   */
  public EventOwner getOwner()
  {
    return owner;
  }

  /**
   * This method deals with the logic to process an {@link Event}.
   *
   * @param event The event
   */
  public abstract void handleEvent(Event event);

  /**
   * This method deals with the logic to process a location event.
   *
   * @param location The location event
   * @see LocationActions
   */
  public abstract void handleLocationEvent(T location);
}

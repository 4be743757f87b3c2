/*
 * Empty EventPayload implementation with no fields or behavior of its own.
 */
package com.nornera.android.location;

class LocationEventStub implements EventPayload
{

}

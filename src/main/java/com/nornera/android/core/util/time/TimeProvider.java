package com.nornera.android.core.util.time;

/**
 * Gives callers a clock corrected toward server time. Implementations decide when the correction
 * applies.
 */
public interface TimeProvider {

  /**
   * Return current time adjusted to the remote server time.
   *
   * @return time adjusted.
   */
  long currentTimeMillis();

  /**
   * Calculates a precise timestamp compared with the remote server time.
   * @param systemTime a time from the system clock
   * @return system time adjusted to the server time
   */
  long getRealTimeMillis(long systemTime);

  /**
   * Sets the offset between the remote server time and the system time.
   *
   * @param serverTimeMillis remote server time.
   * @param systemTimeMillis system time.
   */
  void setTimeInterval(long serverTimeMillis, long systemTimeMillis);

  /**
   * This will return the actual device timezone
   * @return string with zone
   */
  String getTimeZone();

}

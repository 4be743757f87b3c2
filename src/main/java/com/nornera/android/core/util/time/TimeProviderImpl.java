/*
 * Keeps one offset between server and system clock, set by setTimeInterval and read by both time
 * getters, which add it only when its magnitude exceeds three minutes. Until setTimeInterval is
 * called the offset is zero, so the system clock is used unchanged.
 */
package com.nornera.android.core.util.time;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeProviderImpl implements TimeProvider {

  private static final long MAX_OFFSET_MILLIS = TimeUnit.MINUTES.toMillis(3);

  private long offsetMillis;

  @Override
  public void setTimeInterval(long serverTimeMillis, long systemTimeMillis) {
    if (systemTimeMillis > 0 && serverTimeMillis > 0) {
      this.offsetMillis = serverTimeMillis - systemTimeMillis;
    } else {
      // Within the threshold, so the system clock is used.
      this.offsetMillis = MAX_OFFSET_MILLIS;
    }
  }

  @Override
  public long currentTimeMillis() {
    return Math.abs(offsetMillis) <= MAX_OFFSET_MILLIS
        ? System.currentTimeMillis()
        : System.currentTimeMillis() + offsetMillis;
  }

  @Override
  public long getRealTimeMillis(long systemTime) {
    // Example: an offset of 200000 ms is above 180000, so systemTime 1000 becomes 201000, while an
    // offset of -100000 leaves it at 1000.
    return Math.abs(offsetMillis) > MAX_OFFSET_MILLIS ? systemTime + offsetMillis : systemTime;
  }

  @Override
  public String getTimeZone() {
    return TimeZone.getDefault().getID();
  }
  
}

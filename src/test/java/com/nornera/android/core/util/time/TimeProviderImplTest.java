/*
 * Checks TimeProviderImpl.setTimeInterval: a 500,000 ms gap between its two arguments shifts later
 * readings by that amount, while a 60,000 ms gap or a zero first argument leaves readings
 * unchanged.
 */
package com.nornera.android.core.util.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeProviderImplTest {

    @Test
    public void serverOffsetAppliesOnlyBeyondThreeMinutes() {
        TimeProviderImpl time = new TimeProviderImpl();
        time.setTimeInterval(1_000_500_000L, 1_000_000_000L);
        assertEquals(1_500_000L, time.getRealTimeMillis(1_000_000L));
        long now = System.currentTimeMillis();
        assertTrue(time.currentTimeMillis() >= now + 500_000L);

        time.setTimeInterval(1_000_060_000L, 1_000_000_000L);
        assertEquals(1_000_000L, time.getRealTimeMillis(1_000_000L));

        time.setTimeInterval(0L, 1_000_000_000L);
        assertEquals(1_000_000L, time.getRealTimeMillis(1_000_000L));
    }
}

/*
 * TimeSpan.format rounds up: 3595000 ms, 59 m 55 s, gives 1 h, and 59950 ms gives 1 m.
 */
package com.fennelin.lima.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeSpanTest {

    @Test
    public void uploadTimeLeftRoundsUpIntoTheNextUnit() {
        assertEquals("1 h", TimeSpan.format(3595000));
        assertEquals("1 m", TimeSpan.format(59950));
        assertEquals("1 h 30 m", TimeSpan.format(5400000));
    }
}

/*
 * The two formats differ in padding: formatDurationPeriod leaves the minutes unpadded and drops a
 * zero hour, while formatDuration pads the minutes after an hour.
 */
package com.fennelin.lima.musicplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void videoDurationLabelHidesZeroHoursAndPadsSeconds() {
        assertEquals("0:05", TimeFormatter.formatDurationPeriod(5000));
        // 3725000 ms is 1 h 2 m 5 s.
        assertEquals("1:2:05", TimeFormatter.formatDurationPeriod(3725000));
    }

    @Test
    public void trackDurationPadsTheMinutesAfterAnHour() {
        assertEquals("1:02:05", TimeFormatter.formatDuration(3725000));
    }
}

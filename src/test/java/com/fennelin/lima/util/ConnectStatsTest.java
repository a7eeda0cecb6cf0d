/*
 * Logs two connects after login, started 2 s and 4 s ago, and expects the stats text to show their
 * average of 3 with a count of 2 logins.
 */
package com.fennelin.lima.util;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectStatsTest {

    @Test
    public void onlineAfterLoginKeepsTheRunningAverageOfConnectTimes() {
        Context context = RuntimeEnvironment.getApplication();
        LimaHelper.logOnlineAfterLogin(context, DateTime.now().minusSeconds(2));
        LimaHelper.logOnlineAfterLogin(context, DateTime.now().minusSeconds(4));

        String stats = ConnectStats.describeConnectStats(context);
        // Passing stats as the message prints the whole text when the check fails.
        assertTrue(stats, stats.contains(" 3 (2 login)"));
    }
}

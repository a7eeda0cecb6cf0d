package com.fennelin.lima.util;

import static org.junit.Assert.assertEquals;

import com.fennelin.lima.activity.error.NoSpaceMetaActivity;
import com.fennelin.lima.events.CoreEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    private final List<Integer> codes = new ArrayList<>();

    public void onEvent(CoreEvent event) {
        codes.add(event.getCode());
    }

    /**
     * The monitor lives as long as the process, here as long as the test run: other tests leave
     * their activities started, so its count starts again from no started activity.
     */
    @Before
    public void noActivityStarted() throws Exception {
        Field started = ConnectionMonitor.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setInt(ConnectionMonitor.getInstance(), 0);
    }

    @Test
    public void applicationHearsTheAppGoToTheBackgroundAndBack() {
        EventBus.getDefault().register(this);
        try {
            ActivityController<NoSpaceMetaActivity> screen = Robolectric.buildActivity(NoSpaceMetaActivity.class).create().start();
            assertEquals(16, lastCode());
            screen.stop();
            assertEquals(15, lastCode());
            screen.start();
            assertEquals(16, lastCode());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    private int lastCode() {
        return codes.get(codes.size() - 1);
    }
}

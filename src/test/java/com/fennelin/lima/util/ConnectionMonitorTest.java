/*
 * The test registers itself on the default EventBus, keeps the code of every CoreEvent it
 * receives, and drives NoSpaceMetaActivity through start, stop and start again, expecting the last
 * code to be 16, then 15, then 16.
 */
package com.fennelin.lima.util;

import static org.junit.Assert.assertEquals;

import com.fennelin.lima.activity.error.NoSpaceMetaActivity;
import com.fennelin.lima.events.CoreEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    private final List<Integer> codes = new ArrayList<>();

    /**
     * EventBus 2 finds this method by the onEvent name and by default calls it on the posting
     * thread.
     */
    public void onEvent(CoreEvent event) {
        codes.add(event.getCode());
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
        // Throws IndexOutOfBoundsException if no event has arrived yet, which fails the test.
        return codes.get(codes.size() - 1);
    }
}

/*
 * Checks the contract between RunLoop.post and ThreadPoolRunLoop.Update. Posted callbacks run only
 * inside Update, in the order they were posted, and one that throws does not stop the ones after
 * it. A single Update runs only what was queued when it started, and at most MAX_PER_UPDATE of
 * them.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunLoopTest {
    private final ThreadPoolRunLoop loop = ThreadPoolRunLoop.createThreadPool();
    /**
     * A plain list is enough because Update runs the callbacks before it returns, which the
     * asserts right after it rely on.
     */
    private final List<Integer> seen = new ArrayList<>();

    @After
    public void tearDown() {
        Core.reset();
    }

    @Test
    public void callbacksRunOnlyInUpdateInOrderAndSurviveAThrowingOne() {
        RunLoop.post(() -> seen.add(1));
        RunLoop.post(() -> {
            // This exception is swallowed; callback 2 still runs after it.
            throw new ClassCastException("an app handler fails");
        });
        RunLoop.post(() -> seen.add(2));
        assertTrue(seen.isEmpty());

        loop.Update();

        assertEquals(Arrays.asList(1, 2), seen);
    }

    @Test
    public void oneUpdateRunsOnlyWhatWasQueuedAtEntryAndAtMostTheBound() {
        RunLoop.post(() -> {
            seen.add(0);
            // Posted during an Update, so it waits for the next one.
            RunLoop.post(() -> seen.add(-1));
        });
        loop.Update();
        assertEquals(Arrays.asList(0), seen);
        loop.Update();
        assertEquals(Arrays.asList(0, -1), seen);

        seen.clear();
        // MAX_PER_UPDATE + 50 posts: the first Update runs MAX_PER_UPDATE of them, and the second
        // runs the remaining 50.
        for (int i = 0; i < RunLoop.MAX_PER_UPDATE + 50; i++) {
            int n = i;
            RunLoop.post(() -> seen.add(n));
        }
        loop.Update();
        assertEquals(RunLoop.MAX_PER_UPDATE, seen.size());
        loop.Update();
        assertEquals(RunLoop.MAX_PER_UPDATE + 50, seen.size());
        // The last value seen is MAX_PER_UPDATE + 49, which shows the held-over callbacks kept
        // their posting order.
        assertEquals(RunLoop.MAX_PER_UPDATE + 49, (int) seen.get(seen.size() - 1));
    }
}

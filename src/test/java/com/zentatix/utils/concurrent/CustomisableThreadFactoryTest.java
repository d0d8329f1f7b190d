/*
 * Checks that CustomisableThreadFactory names threads with a prefix and a counter starting at 1,
 * and applies the configured priority, daemon flag and thread group to each thread it makes. It
 * also checks that it works as an executor's thread factory.
 */
package com.zentatix.utils.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class CustomisableThreadFactoryTest {

    private static final Runnable NOTHING = () -> { };

    @Test
    void executorRunsTasksOnNamedThreads() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor(new CustomisableThreadFactory("worker-"));
        try {
            assertEquals("worker-1", executor.submit(() -> Thread.currentThread().getName()).get());
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void threadsTakeTheFactorysSettings() {
        // With a null prefix, names start with "CustomisableThreadFactory-". Each with-method
        // returns the factory, so calls chain.
        CustomisableThreadFactory factory = new CustomisableThreadFactory(null)
                .withThreadPriority(Thread.MIN_PRIORITY)
                .withDaemon(true)
                .withThreadGroupName("group");
        Thread first = factory.newThread(NOTHING);
        assertEquals("CustomisableThreadFactory-1", first.getName());
        // The counter belongs to the factory and goes up with each thread it makes.
        assertEquals("CustomisableThreadFactory-2", factory.newThread(NOTHING).getName());
        assertEquals(Thread.MIN_PRIORITY, first.getPriority());
        assertTrue(first.isDaemon());
        // withThreadGroupName gives the thread a group with exactly that name.
        assertEquals("group", first.getThreadGroup().getName());

        ThreadGroup group = new ThreadGroup("given");
        // A group passed to withThreadGroup is used as is.
        assertSame(group, factory.withThreadGroup(group).newThread(NOTHING).getThreadGroup());
    }
}

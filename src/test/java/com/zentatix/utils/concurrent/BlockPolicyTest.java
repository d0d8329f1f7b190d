/*
 * Checks that BlockPolicy, used as the rejection handler of a pool with one thread and a queue of
 * one, lets all four submissions run instead of rejecting them.
 */
package com.zentatix.utils.concurrent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BlockPolicyTest {

    @Test
    void fullQueueMakesSubmissionsWaitInsteadOfFailing() throws InterruptedException {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), new BlockPolicy());
        CountDownLatch ran = new CountDownLatch(4);
        try {
            // With one task running and one queued, later execute calls find the pool full; the
            // default AbortPolicy would throw there.
            for (int i = 0; i < 4; i++) {
                executor.execute(() -> {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    ran.countDown();
                });
            }
            // All four tasks must finish within five seconds.
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            executor.shutdown();
        }
    }
}

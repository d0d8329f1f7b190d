/*
 * Rejection handler for a ThreadPoolExecutor that makes the submitting thread wait for free queue
 * space, instead of discarding the task or throwing.
 */
package com.zentatix.utils.concurrent;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class BlockPolicy implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
        try {
            // blocks until the queue has room
            e.getQueue().put(r);
        } catch (InterruptedException interruptedException) {
            // The interrupt flag is restored and the task is dropped without an exception.
            Thread.currentThread().interrupt();
        }

    }

}

package com.zentatix.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomisableThreadFactory implements ThreadFactory {

    private String threadNamePrefix;
    /**
     * Defaults to Thread.NORM_PRIORITY and non-daemon threads.
     */
    private int threadPriority = Thread.NORM_PRIORITY;
    private boolean daemon = false;
    /**
     * Null lets Thread pick the group when each thread is created.
     */
    private ThreadGroup threadGroup;
    /**
     * Atomic so concurrent newThread calls never produce the same name; the first thread gets
     * suffix 1.
     */
    private final AtomicInteger threadCount = new AtomicInteger(0);

    public CustomisableThreadFactory() {
        // Overridable call from a constructor: a subclass override runs before that subclass's
        // fields are set.
        this.threadNamePrefix = getDefaultThreadNamePrefix();
    }

    public CustomisableThreadFactory(String threadNamePrefix) {
        // Null falls back to the default, e.g. "CustomisableThreadFactory-".
        this.threadNamePrefix = (threadNamePrefix != null ? threadNamePrefix : getDefaultThreadNamePrefix());
    }

    public CustomisableThreadFactory withThreadNamePrefix(String threadNamePrefix) {
        this.threadNamePrefix = (threadNamePrefix != null ? threadNamePrefix : getDefaultThreadNamePrefix());
        return this;
    }

    public String getThreadNamePrefix() {
        return this.threadNamePrefix;
    }

    /**
     * Set the priority of the threads created by this factory.
     * @param threadPriority Use Thread.NN_PRIORITY, unless you are at the bleeding edge.
     * @return this object building up its definition.
     */
    public CustomisableThreadFactory withThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
        return this;
    }

    public int getThreadPriority() {
        return this.threadPriority;
    }

    /**
     * Sets whether threads created by this factory will be daemon threads.
     * @param daemon whether to set threads created by this factory to be daemons.
     * @return this object.
     */

    public CustomisableThreadFactory withDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public boolean isDaemon() {
        return this.daemon;
    }

    /**
     * Creates a new ThreadGroup with the provided name, and configures this factory to add
     * new threads to that group.
     *
     * Note: Do not mix {@link #withThreadGroup} with this method in an effort to share thread groups
     *
     * @param name of the underlying new thread group
     * @return this factory, for configuration as a builder.
     */
    public CustomisableThreadFactory withThreadGroupName(String name) {
        // Every call makes a new group, so two factories given the same name still use different
        // groups.
        this.threadGroup = new ThreadGroup(name);
        return this;
    }

    /**
     * Sets the ThreadGroup to create threads in.
     *
     * Note: Do not mix {@link #withThreadGroupName} with this method in an effort to share thread groups
     *
     * @param threadGroup The thread group in which the thread will be created.
     * @return this factory, for configuration as a builder.
     */
    public CustomisableThreadFactory withThreadGroup(ThreadGroup threadGroup) {
        this.threadGroup = threadGroup;
        return this;
    }

    public ThreadGroup getThreadGroup() {
        return this.threadGroup;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // With prefix "worker-" threads are named "worker-1", "worker-2", and so on.
        Thread thread = new Thread(getThreadGroup(), runnable, nextThreadName());
        // Thread.setPriority throws IllegalArgumentException outside MIN_PRIORITY..MAX_PRIORITY
        // and caps the value at the group's maximum.
        thread.setPriority(getThreadPriority());
        // Set explicitly so threads don't inherit the creating thread's daemon status.
        thread.setDaemon(isDaemon());
        return thread;
    }

    /**
     * Build the next name for a thread, using the set name prefix. It returns
     * the combination of the prefix and the number of threads created so far.
     * @return String
     */
    protected String nextThreadName() {
        // The count never resets, so changing the prefix later continues the numbering.
        return getThreadNamePrefix() + this.threadCount.incrementAndGet();
    }

    /**
     * The name of the source of these threads in case one is not set elsewhere.
     * @return this class's simple name with a hyphen.
     */
    protected String getDefaultThreadNamePrefix() {
        // Uses the runtime class, so a subclass gets its own name followed by a hyphen.
        return getClass().getSimpleName() + "-";
    }
}

/*
 * Thread subclass whose constructors each install a LoggingUncaughtExceptionHandler, so an
 * exception escaping run is logged at error level. That handler calls back into getLogger, which
 * picks a logger by runtime class or, after logByName, by thread name. The daemon builder returns
 * this so it can be chained onto construction before start.
 */
package com.zentatix.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base Thread class which uses a default LoggingUncaughtExceptionHandler as the uncaught exception handler. */
@SuppressWarnings("WeakerAccess")
public class LoggingThread extends Thread {
	/**
	 * While false, the logger is keyed by the runtime class, so each subclass logs under its own
	 * name.
	 */
	private boolean useNameForLogger = false;

	/**
	 * The logger is looked up on every call, so after logByName a later setName changes which
	 * logger receives the failure.
	 */
	protected Logger getLogger() {
		if (useNameForLogger) {
			return LoggerFactory.getLogger(getName());
		}
		return LoggerFactory.getLogger(getClass());
	}

	protected void logByName() {
		this.useNameForLogger = true;
	}

	// Constructors explicitly replicating those in Thread
	@SuppressWarnings({ "WeakerAccess", "unused" })
	public LoggingThread() {
		super();
		// This runs after super, so the per-thread handler takes precedence over the ThreadGroup's
		// own uncaughtException handling.
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	@SuppressWarnings("WeakerAccess")
	public LoggingThread(Runnable target, String name) {
		super(target, name);
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	@SuppressWarnings("WeakerAccess")
	public LoggingThread(Runnable target) {
		super(target);
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	@SuppressWarnings("WeakerAccess")
	public LoggingThread(String name) {
		super(name);
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	@SuppressWarnings("WeakerAccess")
	public LoggingThread(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	@SuppressWarnings("WeakerAccess")
	public LoggingThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	@SuppressWarnings("WeakerAccess")
	public LoggingThread(ThreadGroup group, Runnable target) {
		super(group, target);
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	@SuppressWarnings("WeakerAccess")
	public LoggingThread(ThreadGroup group, String name) {
		super(group, name);
		setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
	}

	/**
	 * Builder method to set the thread as a daemon thread. Must be called before the thread
	 * is started.
	 * @return this thread.
	 */
	public LoggingThread daemon() {
		// setDaemon throws IllegalThreadStateException once a thread is alive, so a late call is
		// silently ignored instead.
		if (this.getState() == State.NEW) {
			this.setDaemon(true);
		}
		return this;
	}

}

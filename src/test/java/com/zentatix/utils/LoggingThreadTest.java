/*
 * Checks that LoggingThread logs an uncaught failure of its runnable, either under its class's
 * logger or, after logByName, under the thread's own name. It also checks that daemon() changes
 * only a thread that has not started. logOf swaps System.err for a buffer while the thread runs to
 * its end, because the assertions read the slf4j-simple output from there.
 */
package com.zentatix.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class LoggingThreadTest {

	private static final Runnable FAILING = () -> {
		throw new IllegalStateException("broken");
	};

	/** Runs the thread to its end and returns what slf4j-simple wrote to System.err meanwhile. */
	private static String logOf(Thread thread) throws InterruptedException {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes each write reach the buffer straight away.
		System.setErr(new PrintStream(captured, true));
		try {
			thread.start();
			// The join comes before System.err is restored, so everything the thread logged is
			// captured.
			thread.join();
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}

	@Test
	void uncaughtFailureIsLoggedToTheThreadsClassLogger() throws InterruptedException {
		String log = logOf(new LoggingThread(FAILING, "worker"));
		assertTrue(log.contains("ERROR com.zentatix.utils.LoggingThread - worker failed abnormally"), log);
		assertTrue(log.contains("broken"), log);
	}

	@Test
	void logByNameUsesTheThreadsName() throws InterruptedException {
		LoggingThread thread = new LoggingThread(FAILING, "named") {
			{
				// The instance initializer calls logByName during construction, before the thread
				// starts.
				logByName();
			}
		};
		String log = logOf(thread);
		assertTrue(log.contains("ERROR named - named failed abnormally"), log);
	}

	@Test
	void daemonMarksOnlyANewThread() throws InterruptedException {
		assertTrue(new LoggingThread().daemon().isDaemon());
		CountDownLatch release = new CountDownLatch(1);
		LoggingThread running = new LoggingThread(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				// ends the thread
			}
		});
		running.setDaemon(false);
		running.start();
		try {
			// The thread is already running, so daemon() leaves it a non-daemon thread.
			assertFalse(running.daemon().isDaemon());
		} finally {
			// Released in finally, so the waiting thread ends even if the assertion fails.
			release.countDown();
		}
	}
}

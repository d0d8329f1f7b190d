/*
 * Logs an exception that escapes a thread at error level, tagged with the thread's name. A
 * LoggingThread supplies its own logger; other threads use one named by their class.
 */
package com.zentatix.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Logger logger = null;

		if (t instanceof LoggingThread) {
			logger = ((LoggingThread) t).getLogger();
		}

        // Also covers a LoggingThread subclass whose getLogger returns null.
        if (logger == null) {
            logger = LoggerFactory.getLogger(t.getClass());
        }

        logger.error(t.getName() + " failed abnormally", e);
    }
}

package com.zentatix.utils;

import com.google.common.base.Throwables;

import java.util.concurrent.Callable;

/**
 * Decides per failure whether a throttled request is retried.
 */
public abstract class ThrottleExceptionHandler {
	
	/**
	 * Shared by every throttler that has no handler of its own.
	 */
	@SuppressWarnings("unchecked")
	private static Callable<ThrottleExceptionHandler> defaultFactory = DefaultThrottleExceptionHandler::new;

	/**
	 * Affects only handlers created afterwards; a throttler that already cached a handler keeps
	 * it.
	 */
	public static void setDefault(Callable<ThrottleExceptionHandler> handlerFactory) {
		defaultFactory = handlerFactory;
	}
	
	public static ThrottleExceptionHandler createDefault() {
		// A null or throwing factory falls back to the built-in handler; a factory returning null
		// makes this return null.
		try {
			if (defaultFactory != null) {
				return defaultFactory.call();
			}
		} catch (Exception e) {
			// ignore
		}
		return new DefaultThrottleExceptionHandler();
	}

	/**
	 * Called to handle a failed request.
	 * 
	 * @param e The exception that was raised by the failed request.
	 * @param requestThrottler The throttler which is handling that request.
	 * @return true if a failed request should be retried the kind of failure handled properly, otherwise false.
	 */
	public abstract boolean handle(Exception e, RequestThrottler requestThrottler);
	
	public static class DefaultThrottleExceptionHandler extends ThrottleExceptionHandler {
		@Override
		public boolean handle(Exception e, RequestThrottler requestThrottler) {
			// Never returns normally: logs, then rethrows, wrapping checked exceptions, so it
			// never asks for a retry.
			requestThrottler.getLogger().warn(e.getMessage(), e);
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

}

/*
 * Runs the same exception-handling checks on both kinds of throttler: the one from
 * RequestThrottler.create and RequestThrottlerImpl. Each is closed by try-with-resources. A
 * handler's boolean answer decides whether a failing call is repeated. The tests cover the default
 * handler, a handler that always retries, and a factory installed with setDefault that later
 * throttlers pick up.
 */
package com.zentatix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentatix.utils.internal.RequestThrottlerImpl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThrottleExceptionHandlerTest {

	private static final IllegalStateException FAILURE = new IllegalStateException("failed");

	/**
	 * The handler ignores the exception and gives the same answer every time.
	 */
	private static ThrottleExceptionHandler answering(boolean retry) {
		return new ThrottleExceptionHandler() {
			@Override
			public boolean handle(Exception e, RequestThrottler requestThrottler) {
				return retry;
			}
		};
	}

	private static List<RequestThrottler> throttlers() {
		// Both are built with a quota of 5, so permit use can be read off the remaining quota.
		return List.of(RequestThrottler.create("bursty", 5, 1000, 1), new RequestThrottlerImpl("leaky", 5, 1000, 1));
	}

	@Test
	void defaultHandlerRethrowsUncheckedFailuresAsTheyAre() {
		for (RequestThrottler throttler : throttlers()) {
			try (throttler) {
				assertSame(FAILURE, assertThrows(IllegalStateException.class,
						() -> throttler.throttleIfRequired(() -> { throw FAILURE; })));
			}
		}
	}

	@Test
	void retryingHandlerRepeatsTheCallWithAFreshPermitUntilItSucceeds() {
		for (RequestThrottler throttler : throttlers()) {
			try (throttler) {
				throttler.setExceptionHandler(answering(true));
				AtomicInteger calls = new AtomicInteger();
				assertEquals("ok", throttler.throttleIfRequired(() -> {
					if (calls.incrementAndGet() < 3) {
						throw FAILURE;
					}
					return "ok";
				}));
				// Trace: two failures and one success used three permits, and 5 minus 3 leaves 2.
				assertEquals(2, throttler.getCurrentQuota());
			}
		}
	}

	@Test
	void setDefaultGivesLaterThrottlersAHandlerThatCanEndTheCall() {
		ThrottleExceptionHandler.setDefault(() -> answering(false));
		try {
			// Built after setDefault, so both take the refusing handler.
			List<RequestThrottler> throttlers = throttlers();
			assertSame(FAILURE, assertThrows(IllegalStateException.class,
					() -> throttlers.get(0).throttleIfRequired(() -> { throw FAILURE; })));
			try (RequestThrottler leaky = throttlers.get(1)) {
				// With retry refused, this throttler returns null instead of rethrowing as the
				// bursty one does.
				assertNull(leaky.throttleIfRequired(() -> { throw FAILURE; }));
			}
		} finally {
			// Restores the default factory, so other tests get the default handler.
			ThrottleExceptionHandler.setDefault(ThrottleExceptionHandler.DefaultThrottleExceptionHandler::new);
		}
	}
}

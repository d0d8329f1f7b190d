package com.zentatix.utils.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RequestThrottlerImplTest {

	@Test
	void restoreThreadTopsUpTheQuotaAfterFrequencyPlusMargin() throws InterruptedException {
		try (RequestThrottlerImpl throttler = new RequestThrottlerImpl("leaky", 1, 100L, 1, 200)) {
			assertEquals("first", throttler.throttleIfRequired(() -> "first"));
			// blocks until the first restore, 300 ms after creation; the wait is in microseconds
			assertTrue(throttler.acquire() > 150_000);
		}
	}

	@Test
	void cancelReleasesBlockedCallers() throws Exception {
		try (RequestThrottlerImpl throttler = new RequestThrottlerImpl("leaky", 0, 10_000, 1)) {
			FutureTask<Double> acquire = new FutureTask<>(throttler::acquire);
			FutureTask<String> call = new FutureTask<>(() -> throttler.throttleIfRequired(() -> "ran"));
			for (FutureTask<?> task : new FutureTask<?>[] {acquire, call}) {
				Thread thread = new Thread(task);
				thread.start();
				while (thread.getState() != Thread.State.WAITING) {
					Thread.onSpinWait();
				}
			}
			throttler.cancel();
			ExecutionException failure = assertThrows(ExecutionException.class, () -> acquire.get(2, TimeUnit.SECONDS));
			assertInstanceOf(InterruptedException.class, failure.getCause());
			assertNull(call.get(2, TimeUnit.SECONDS));
		}
	}

	@Test
	void settersKeepTheirBounds() {
		try (RequestThrottlerImpl throttler = new RequestThrottlerImpl("leaky", 2, 1000, 1)) {
			throttler.setRestoreFrequency(500);
			assertEquals(1000, throttler.getRestoreFrequency());
			throttler.addQuota(5);
			assertEquals(2, throttler.getCurrentQuota());
		}
	}
}

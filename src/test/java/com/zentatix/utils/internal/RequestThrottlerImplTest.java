/*
 * Tests RequestThrottlerImpl, whose quota is refilled by a restore thread. It covers when the
 * first refill arrives, cancel waking blocked callers, exclusive use of the last unit under
 * contention, and the bounds its setters keep. Each throttler is opened in try-with-resources, so
 * it is closed when its test ends.
 */
package com.zentatix.utils.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RequestThrottlerImplTest {

	@Test
	void restoreThreadTopsUpTheQuotaAfterFrequencyPlusMargin() throws InterruptedException {
		try (RequestThrottlerImpl throttler = new RequestThrottlerImpl("leaky", 1, 100L, 1, 200)) {
			// The single unit is spent here, so the next acquire must wait for a refill.
			assertEquals("first", throttler.throttleIfRequired(() -> "first"));
			// blocks until the first restore, 300 ms after creation; the wait is in microseconds
			assertTrue(throttler.acquire() > 150_000);
		}
	}

	@Test
	void cancelReleasesBlockedCallers() throws Exception {
		// Quota 0 and a 10-second frequency, so both callers block until cancel.
		try (RequestThrottlerImpl throttler = new RequestThrottlerImpl("leaky", 0, 10_000, 1)) {
			FutureTask<Double> acquire = new FutureTask<>(throttler::acquire);
			FutureTask<String> call = new FutureTask<>(() -> throttler.throttleIfRequired(() -> "ran"));
			for (FutureTask<?> task : new FutureTask<?>[] {acquire, call}) {
				Thread thread = new Thread(task);
				thread.start();
				// Spins until the caller has parked inside the throttler, before the next task
				// starts or cancel runs.
				while (thread.getState() != Thread.State.WAITING) {
					Thread.onSpinWait();
				}
			}
			throttler.cancel();
			ExecutionException failure = assertThrows(ExecutionException.class, () -> acquire.get(2, TimeUnit.SECONDS));
			// FutureTask wraps what acquire threw, so the interrupt shows up as the cause.
			assertInstanceOf(InterruptedException.class, failure.getCause());
			// throttleIfRequired returns null on cancel and never runs its call.
			assertNull(call.get(2, TimeUnit.SECONDS));
		}
	}

	@Test
	void concurrentCallersCannotShareTheLastUnit() throws InterruptedException {
		// Many short trials make a race between callers more likely to show.
		for (int trial = 0; trial < 500; trial++) {
			AtomicInteger calls = new AtomicInteger();
			// A 60-second frequency means no refill happens during a trial.
			try (RequestThrottlerImpl throttler = new RequestThrottlerImpl("leaky", 1, 60_000, 1)) {
				Thread[] threads = new Thread[4];
				for (int i = 0; i < threads.length; i++) {
					threads[i] = new Thread(() -> throttler.throttleIfRequired(calls::incrementAndGet));
					threads[i].start();
				}
				for (Thread thread : threads) {
					// A thread may already have finished by taking the unit, so TERMINATED also
					// ends the wait.
					while (thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TERMINATED) {
						Thread.onSpinWait();
					}
				}
				// Cancel releases the callers still blocked, so each join returns.
				throttler.cancel();
				for (Thread thread : threads) {
					thread.join();
				}
			}
			// Exactly one of the four callers ran its call.
			assertEquals(1, calls.get());
		}
	}

	@Test
	void settersKeepTheirBounds() {
		try (RequestThrottlerImpl throttler = new RequestThrottlerImpl("leaky", 2, 1000, 1)) {
			throttler.setRestoreFrequency(500);
			// Asking for 500 leaves 1000 in place.
			assertEquals(1000, throttler.getRestoreFrequency());
			throttler.addQuota(5);
			// Adding to a full quota leaves it at 2.
			assertEquals(2, throttler.getCurrentQuota());
		}
	}
}

/*
 * Checks the bursty limiter built by RequestThrottler.create and RateLimiters.create. It covers an
 * initial quota handed out without waiting, later permits paced at the rate, quota setters and
 * their cap, the unit of the restore frequency, and the expected wait. acquire reports its wait in
 * microseconds, so a threshold of 100_000 means a tenth of a second. Each test builds its own
 * limiter, so no state passes between them.
 */
package com.zentatix.google.common.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentatix.utils.RequestThrottler;

import org.junit.jupiter.api.Test;

class OpenSmoothBurstyTest {

  @Test
  void initialQuotaComesAtOnceThenPermitsWaitAtTheRate() {
    // The two permits of the initial quota come back with no wait, as the next two assertions
    // show.
    OpenSmoothBursty throttler = RequestThrottler.create("t", 2, 500, 1);
    assertEquals(0.0, throttler.acquire());
    assertEquals(0.0, throttler.acquire());
    // the next permit is granted now and paid for by the one after it
    assertEquals("done", throttler.throttleIfRequired(() -> "done"));
    long start = System.nanoTime();
    // The wait is in microseconds (100_000 is 100 ms); the wall-clock check after it, in
    // nanoseconds, confirms the sleep really happened.
    assertTrue(throttler.acquire() > 100_000);
    assertTrue(System.nanoTime() - start > 100_000_000);
  }

  @Test
  void quotaControl() {
    // Suppresses the deprecation warning on this five-argument create call.
    @SuppressWarnings("deprecation")
    OpenSmoothBursty throttler = RequestThrottler.create("t", 3, 500, 1, 0);
    assertEquals(3, throttler.getCurrentQuota());
    throttler.setQuota(1);
    throttler.addQuota(5);
    // Trace: 1 plus 5 would be 6, but the quota is capped at the 3 it was created with.
    assertEquals(3, throttler.getCurrentQuota());
    throttler.resetQuota();
    assertFalse(throttler.hasQuota());
    // This first acquire on an empty store is not checked; the one after it must wait, because it
    // pays for this one.
    throttler.acquire();
    assertTrue(throttler.acquire() > 100_000);
  }

  @Test
  void restoreFrequencyIsReadInTheSettersUnit() {
    OpenSmoothBursty throttler = RequestThrottler.create("t", 1, 100, 1);
    throttler.setRestoreFrequency(250);
    assertEquals(250, throttler.getRestoreFrequency());
    throttler.setRestoreFrequency(0);
    // Zero does not keep the earlier 250: the frequency reads 100, the value the throttler was
    // created with.
    assertEquals(100, throttler.getRestoreFrequency());
  }

  @Test
  void expectedWaitIsCountedFromNow() throws InterruptedException {
    OpenSmoothBursty throttler = RequestThrottler.create("t", 3, 1000, 2);
    // The sleep lets permits build up, so the next acquire is served from the store and the
    // expected wait stays zero.
    Thread.sleep(300);
    throttler.acquire();
    assertEquals(0, throttler.getExpectedWaitTimeMillis());
    // 2 stored and 2 fresh permits: the next caller waits a second
    throttler.acquire(4);
    assertTrue(throttler.getExpectedWaitTimeMillis() > 500);
  }

  @Test
  void rateLimiterStartsWithNoStoredPermitsAndCapsThem() {
    OpenSmoothBursty limiter = RateLimiters.create("r", 2, 5);
    assertFalse(limiter.hasQuota());
    limiter.acquire();
    // As with the bursty create, the permit taken from an empty store makes the following caller
    // wait.
    assertTrue(limiter.acquire() > 100_000);
    limiter.addQuota(100);
    // Adding 100 leaves 10, the cap for these arguments.
    assertEquals(10, limiter.getCurrentQuota());
  }
}

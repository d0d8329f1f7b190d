/*
 * Smooth rate limiting built on two pieces of shared state: a count of stored permits and the time
 * the next permit becomes free. Before each reservation or rate change, resync credits permits for
 * the time that has passed since that free time, capped at maxPermits. A reservation spends stored
 * permits first and fresh ones after, pushing the free time forward by their combined cost.
 * Subclasses decide the cap, how fast stored permits accrue, and how much waiting each stored
 * permit costs.
 */
package com.zentatix.google.common.util.concurrent;

import com.google.common.annotations.GwtIncompatible;
import com.google.common.math.LongMath;

import java.util.concurrent.TimeUnit;

@GwtIncompatible
abstract class SmoothRateLimiter extends RateLimiter {

  /**
   * Permits saved up while idle, between 0 and maxPermits after resync; fractional values are
   * kept.
   */
  double storedPermits;

  double maxPermits;

  /**
   * Microseconds between permits at the steady rate: 5 permits per second gives 200000.
   */
  double stableIntervalMicros;

  private long nextFreeTicketMicros = 0L; // could be either in the past or future

  private SmoothRateLimiter(RateLimiter.Stopwatch stopwatch) {
    super(stopwatch);
  }

  @Override
  final void doSetRate(double permitsPerSecond, long nowMicros) {
    // Resync first so time already passed is credited at the old rate before the interval changes.
    resync(nowMicros);
    double stableIntervalMicros = (TimeUnit.SECONDS.toMicros(1L)) / permitsPerSecond;
    this.stableIntervalMicros = stableIntervalMicros;
    doSetRate(permitsPerSecond, stableIntervalMicros);
  }

  abstract void doSetRate(double permitsPerSecond, double stableIntervalMicros);

  @Override
  final double doGetRate() {
    return TimeUnit.SECONDS.toMicros(1L) / stableIntervalMicros;
  }

  @Override
  final long nextFreeTicketMicros() {
    return nextFreeTicketMicros;
  }

  @Override
  final long reserveEarliestAvailable(int requiredPermits, long nowMicros) {
    resync(nowMicros);
    // The caller waits only until the previous free time; the cost of its own permits is pushed
    // onto the next caller.
    long nextFree = nextFreeTicketMicros;
    double storedPermitsToUse = Math.min(requiredPermits, this.storedPermits);
    double freshPermits = requiredPermits - storedPermitsToUse;
    // Example for a bursty limiter: 1 stored, 3 required, interval 100000 µs gives 2 fresh
    // permits, a wait of 200000 µs and 0 stored afterwards.
    long waitMicros =
      storedPermitsToWaitTime(this.storedPermits, storedPermitsToUse)
          + (long) (freshPermits * stableIntervalMicros);

    // A saturating add caps at Long.MAX_VALUE instead of wrapping to a negative time.
    this.nextFreeTicketMicros = LongMath.saturatedAdd(nextFreeTicketMicros, waitMicros);
    this.storedPermits -= storedPermitsToUse;
    return nextFree;
  }

  abstract long storedPermitsToWaitTime(double storedPermits, double permitsToTake);

  abstract double coolDownIntervalMicros();

  /** Updates {@code storedPermits} and {@code nextFreeTicketMicros} based on the current time. */
  private void resync(long nowMicros) {

    if (nowMicros > nextFreeTicketMicros) {
      // Example: interval 100000 µs, free time 0, now 350000 gives 3.5 new permits, then capped at
      // maxPermits.
      double newPermits = (nowMicros - nextFreeTicketMicros) / coolDownIntervalMicros();
      storedPermits = Math.min(maxPermits, storedPermits + newPermits);
      // Moving the free time to now stops the same idle span from being credited twice.
      nextFreeTicketMicros = nowMicros;
    }
  }

  /**
   * Stored permits cost no waiting and accrue at the steady interval, so idle time allows a burst
   * of up to maxBurstSeconds of permits.
   */
  static class SmoothBursty extends SmoothRateLimiter {

    private double maxBurstSeconds;

    protected SmoothBursty(Stopwatch stopwatch, double maxBurstSeconds) {
      super(stopwatch);
      this.maxBurstSeconds = maxBurstSeconds;
    }

    @Override
    final void doSetRate(double permitsPerSecond, double stableIntervalMicros) {
      double oldMaxPermits = maxPermits;
      // Example: a 2 second burst at 5 permits per second allows 10 stored permits.
      maxPermits = maxBurstSeconds * permitsPerSecond;
      // Stored permits are rescaled to the new cap: 4 of 10 becomes 8 of 20; a previous cap of 0
      // gives 0, and an infinite one gives a full bucket.
      storedPermits =
          (oldMaxPermits == Double.POSITIVE_INFINITY)
              ? maxPermits
              : (oldMaxPermits == 0.0) ? 0.0 : storedPermits * maxPermits / oldMaxPermits;
    }

    @Override
    final long storedPermitsToWaitTime(double storedPermits, double permitsToTake) {
      return 0L;
    }

    @Override
    final double coolDownIntervalMicros() {
      return stableIntervalMicros;
    }
  }

  /**
   * Stored permits above a threshold cost extra waiting, climbing linearly to the cold interval at
   * maxPermits, so a limiter that has been idle ramps up instead of bursting.
   */
  static final class SmoothWarmingUp extends SmoothRateLimiter {

    private final long warmupMicros;

    /**
     * The slope of the line from the stable interval (when permits == 0), to the cold interval
     * (when permits == maxPermits)
     */
    private double slope;

    private double thresholdPermits;

    private double coldFactor;

    protected SmoothWarmingUp(Stopwatch stopwatch, long warmUpForThroughput, TimeUnit timeUnit, double coldFactor) {
      super(stopwatch);
      this.warmupMicros = timeUnit.toMicros(warmUpForThroughput);
      this.coldFactor = coldFactor;
    }

    @Override
    final void doSetRate(double permitsPerSecond, double stableIntervalMicros) {
      double oldMaxPermits = this.maxPermits;
      double coldIntervalMicros = stableIntervalMicros * coldFactor;
      // Example: warmup 2000000 µs, stable 200000 µs and coldFactor 3 give threshold 5, cold
      // interval 600000, maxPermits 5 + 4000000/800000 = 10 and slope 400000/5 = 80000.
      thresholdPermits = 0.5 * warmupMicros / stableIntervalMicros;
      maxPermits =
          thresholdPermits + 2.0 * warmupMicros / (stableIntervalMicros + coldIntervalMicros);
      // The slope of the line from the stable interval (when permits == 0), to the cold interval
      // (when permits == maxPermits)
      slope = (coldIntervalMicros - stableIntervalMicros) / (maxPermits - thresholdPermits);
      if (oldMaxPermits == Double.POSITIVE_INFINITY) {
        // if we don't special-case this, we would get storedPermits == NaN, below
        storedPermits = 0.0;
      } else {
        // A first rate setting fills the bucket to maxPermits, so the limiter starts cold.
        storedPermits =
            (oldMaxPermits == 0.0)
                ? maxPermits // initial state is cold
                : storedPermits * maxPermits / oldMaxPermits;
      }
    }

    @Override
    final long storedPermitsToWaitTime(double storedPermits, double permitsToTake) {
      // The wait is the area under the interval line for the permits taken, a trapezoid above the
      // threshold plus a rectangle below it.
      double availablePermitsAboveThreshold = storedPermits - thresholdPermits;
      long micros = 0L;
      // measuring the integral on the right part of the function (the climbing line)
      if (availablePermitsAboveThreshold > 0.0) {
        double permitsAboveThresholdToTake = Math.min(availablePermitsAboveThreshold, permitsToTake);
        // With the numbers above, taking 3 of 10 stored gives sides 600000 and 360000, so 3 ×
        // 960000 / 2 = 1440000 µs.
        double length =
            permitsToTime(availablePermitsAboveThreshold)
                + permitsToTime(availablePermitsAboveThreshold - permitsAboveThresholdToTake);
        micros = (long) (permitsAboveThresholdToTake * length / 2.0);
        permitsToTake -= permitsAboveThresholdToTake;
      }
      // measuring the integral on the left part of the function (the horizontal line)
      micros += (stableIntervalMicros * permitsToTake);
      return micros;
    }

    private double permitsToTime(double permits) {
      return stableIntervalMicros + permits * slope;
    }

    @Override
    final double coolDownIntervalMicros() {
      // Permits accrue at warmup over max: 2000000 / 10 = 200000 µs per permit, so a full bucket
      // refills over the warmup period.
      return warmupMicros / maxPermits;
    }
  }
}

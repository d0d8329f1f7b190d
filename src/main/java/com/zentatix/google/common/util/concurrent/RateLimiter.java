package com.zentatix.google.common.util.concurrent;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

/**
 * Base of the smooth limiters: one lock guards the rate and the reservations, and callers sleep
 * outside it until their reserved moment.
 */
public abstract class RateLimiter {

  final Stopwatch stopwatch;

  final Object mutex = new Object();

  RateLimiter(Stopwatch stopwatch) {
    this.stopwatch = stopwatch;
  }

  public final void setRate(double permitsPerSecond) {
    synchronized (mutex) {
      doSetRate(permitsPerSecond, stopwatch.readMicros());
    }
  }

  /**
   * @return time spent sleeping to enforce rate, in microseconds; 0 if not rate-limited
   */
  public double acquire() {
    return acquire(1);
  }

  /**
   * @return time spent sleeping to enforce rate, in microseconds; 0 if not rate-limited
   */
  public double acquire(int permits) {
    long waitMicros;
    synchronized (mutex) {
      long nowMicros = stopwatch.readMicros();
      waitMicros = Math.max(reserveEarliestAvailable(permits, nowMicros) - nowMicros, 0L);
    }
    stopwatch.sleepMicrosUninterruptibly(waitMicros);
    return waitMicros;
  }

  abstract void doSetRate(double permitsPerSecond, long nowMicros);

  abstract double doGetRate();

  abstract long nextFreeTicketMicros();

  abstract long reserveEarliestAvailable(int permits, long nowMicros);

  /** Elapsed microseconds since creation, read from the system timer. */
  static class Stopwatch {

    private final long startNanos = System.nanoTime();

    static Stopwatch createSystem() {
      return new Stopwatch();
    }

    long readMicros() {
      return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startNanos);
    }

    void sleepMicrosUninterruptibly(long micros) {
      Uninterruptibles.sleepUninterruptibly(micros, TimeUnit.MICROSECONDS);
    }
  }
}

/*
 * Adapts a bursty token-bucket rate limiter to the RequestThrottler interface, so callers can run
 * work through throttleIfRequired and can also read or overwrite the bucket directly. The quota
 * methods act on the inherited storedPermits field, and the writing ones hold the mutex lock while
 * doing so. The restore frequency maps to the limiter's rate as milliseconds per permit. Failures
 * inside a throttled call go to an exception handler, created lazily on first use, which decides
 * whether the call is retried after another permit is acquired.
 */
package com.zentatix.google.common.util.concurrent;

import com.zentatix.utils.RequestThrottler;
import com.zentatix.utils.ThrottleCallback;
import com.zentatix.utils.ThrottleExceptionHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSmoothBursty extends SmoothRateLimiter.SmoothBursty implements RequestThrottler {

  /**
   * Rate given at construction; setRestoreFrequency falls back to it for a period of zero or less.
   */
  private final double permitsPerSecond;

  private ThrottleExceptionHandler exceptionHandler;

  OpenSmoothBursty(RateLimiter.Stopwatch stopwatch,
      double permitsPerSecond,
      double maxBurstSeconds) {
    super(stopwatch, maxBurstSeconds);
    this.permitsPerSecond = permitsPerSecond;
    super.setRate(permitsPerSecond);
  }

  @Override
  public Logger getLogger() {
    return LoggerFactory.getLogger(getClass());
  }

  @Override
  public ThrottleExceptionHandler getExceptionHandler() {
    // Created only when none is set, so a handler set earlier is kept.
    if (exceptionHandler == null) {
      exceptionHandler = ThrottleExceptionHandler.createDefault();
    }
    return exceptionHandler;
  }

  @Override
  public void setExceptionHandler(ThrottleExceptionHandler throttleExceptionHandler) {
    this.exceptionHandler = throttleExceptionHandler;
  }

  @Override
  public boolean tryHandle(Exception ex) {
    ThrottleExceptionHandler handler;
    if ((handler = getExceptionHandler()) != null) {
      getLogger().trace("Using handler {}", handler.getClass());
      // True from the handler means the failed call should be retried.
      if (handler.handle(ex, this)) {
        getLogger().trace("retry");
        return true;
      }
    }
    getLogger().trace("x");
    return false;
  }

  @Override
  public int getCurrentQuota() {
    // Truncates toward zero, so 2.7 stored permits report as 2.
    return (int)super.storedPermits;
  }

  @Override
  public boolean hasQuota() {
    // Unlike getCurrentQuota, a fractional remainder such as 0.5 counts as quota here, and this
    // read takes no lock.
    if (storedPermits > 0) {
      return true;
    }
    return false;
  }

  @Override
  public void resetQuota() {
    synchronized (mutex) {
      super.storedPermits = 0;
    }
  }

  @Override
  public void addQuota(int additionalQuota) {
    synchronized (mutex) {
      // Capped at maxPermits: with a cap of 10 and 8 stored, adding 5 leaves 10.
      super.storedPermits = Math.min(maxPermits, super.storedPermits+additionalQuota);
    }
  }

  @Override
  public void setQuota(int quota) {
    synchronized (mutex) {
      // Not capped at maxPermits, unlike addQuota.
      super.storedPermits = quota;
    }
  }

  @Override
  public void cancel() {
    // Nothing
  }

  @Override
  public <E> E throttleIfRequired(ThrottleCallback<E> throttleCallback) {
    // Each pass takes a fresh permit, so a retried call is throttled again; the loop ends on
    // success, or when the handler declines and the exception is rethrown.
    while (true) {
      try {
        acquire();
        return throttleCallback.call();
      }
      catch (Exception e) {
        if (!tryHandle(e)) {
          throw e;
        }
      }
    }
  }

  @Override
  public long getRestoreFrequency() {
    // Interval between permits, rounded up to whole microseconds and then cut to milliseconds: 2
    // permits per second gives 500000 µs, or 500 ms.
    return TimeUnit.MICROSECONDS.toMillis((long)Math.ceil(super.stableIntervalMicros));
  }

  @Override
  public void setRestoreFrequency(long restorePeriod) {
    if (restorePeriod <= 0) {
      setRate(permitsPerSecond);
    }
    else {
      // The period is milliseconds per permit: 250 ms gives 4 permits per second.
      setRate(1000d/restorePeriod);
    }
  }

  @Override
  public long getSafetyMargin() {
    return 0;
  }

  @Override
  public void setSafetyMargin(long margin) {
    // Nothing
  }

  @Override
  public void close() {
    // Nothing
  }

  @Override
  public long getExpectedWaitTimeMillis() {
    // The next caller waits until the free time, so a time already passed means no wait.
    long waitMicros = super.nextFreeTicketMicros() - stopwatch.readMicros();
    // The conversion truncates, so 1999 µs of waiting reports as 1 ms.
    return TimeUnit.MILLISECONDS.convert(Math.max(0L, waitMicros), TimeUnit.MICROSECONDS);
  }
}

/*
 * Creates a bursty limiter on the system stopwatch with the given steady rate and burst window.
 */
package com.zentatix.google.common.util.concurrent;

public class RateLimiters  {

  public static OpenSmoothBursty create(String name, double permitsPerSecond, double maxBurstSeconds) {
    return new OpenSmoothBursty(RateLimiter.Stopwatch.createSystem(), permitsPerSecond, maxBurstSeconds);
  }
}

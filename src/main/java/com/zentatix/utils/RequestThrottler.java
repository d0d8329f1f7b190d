package com.zentatix.utils;

import com.zentatix.google.common.util.concurrent.OpenSmoothBursty;
import com.zentatix.google.common.util.concurrent.RateLimiters;

import org.slf4j.Logger;

/**
 * Defines logic for time-throttling client requests. 
 *
 */
public interface RequestThrottler extends AutoCloseable {
	
	/**
	 * @deprecated use the four parameter version with defaults for safety margin.
	 * @param label this throttler's identifier
	 * @param initialQuota maximum request allowance
	 * @param restoreFrequency when to restore quota (usually milliseconds)
	 * @param quotaRestored how much quota to restore
	 * @param safetyMargin ignored
	 * @return a request throttler that will meter out requests at the requested rate.
	 */
	@Deprecated
	static OpenSmoothBursty create(String label, int initialQuota, long restoreFrequency, int quotaRestored, int safetyMargin) {
		// safetyMargin is dropped; the result is the same as the four-argument call.
		return create(label, initialQuota, restoreFrequency, quotaRestored);
	}

	/**
	 * @param label this throttler's identifier
	 * @param initialQuota maximum request allowance
	 * @param restoreFrequency when to restore quota (usually milliseconds)
	 * @param quotaRestored how much quota to restore
	 * @return a request throttler that will meter out requests at the requested rate.
	 */
	static OpenSmoothBursty create(String label, int initialQuota, long restoreFrequency, int quotaRestored) {
		// aim for how we should throttle
		double quotaPerSecond = (quotaRestored * 1.0) / (restoreFrequency / 1000.0);
		
		// the initial quota expressed in seconds at that rate
		double initialQuotaSeconds = (initialQuota * 1.0) / quotaPerSecond;

		// restoreFrequency is read as milliseconds. Example: quotaRestored 5 every 2000 ms gives
		// 2.5 per second, and initialQuota 10 gives a 4.0 second window, i.e. 4.0 × 2.5 = 10
		// permits.
		OpenSmoothBursty smoothBursty = RateLimiters.create(label, quotaPerSecond, initialQuotaSeconds);
		// Supplies the initial allowance at once rather than letting it build up at the computed
		// rate.
		smoothBursty.addQuota(initialQuota);
		// gates requests
		return smoothBursty;
	}
	
	/**
	 * Return the logger to which throttler will write warn-level messages
	 * @return an <code>org.slf4j.Logger</code>
	 */
	Logger getLogger();

	/**
	 * Gets the number of requests currently available.
	 * @return number of quota
	 */
	int getCurrentQuota();

	/**
	 * True when a request could go ahead now without waiting.
	 */
	boolean hasQuota();

	/**
	 * Resets the quota to no available quota. So the next request made will have to wait
	 */
	void resetQuota();

	/**
	 * Adds to the current quota; implementations may cap the result.
	 */
	void addQuota(int quota);
	
	/**
	 * Sets the quota outright.
	 */
	void setQuota(int quota);

	/**
	 * Releases callers blocked waiting for quota.
	 */
	void cancel();


	/**
	 * Potentially block and wait (indefinitely) until {@link #hasQuota()} returns true. Then calls the given
	 * {@code callable} and (optionally) returns the result.
	 *
	 * @param callable A functional interface which is called when a quota has been acquired
	 * @param <E> The return type of this method, inferred from the invocation context.
	 * @return the return value delegated from the call to {@code callable.call()}
	 */
	<E> E throttleIfRequired(ThrottleCallback<E> callable);
	
	long getRestoreFrequency();
	
	/**
	 * The implementation never lets this drop below the frequency it was created with.
	 */
	void setRestoreFrequency(long restoreFrequency);

	long getSafetyMargin();

	void setSafetyMargin(long safetyMargin);

    /**
     * Redeclared without a checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();

	/**
	 * Acquires a single permit from this RateLimiter, blocking until the request can be granted. Tells the amount of
	 * time slept, if any.
	 *
	 * @return time spent sleeping to enforce rate, in microseconds; 0 if not rate-limited
	 */
	double acquire() throws InterruptedException;

	/**
	 * Acquires the given number of permits from this RateLimiter, blocking until the request can be granted. Tells the
	 * amount of time slept, if any.
	 *
	 * @param permits
	 *            the number of permits to acquire
	 * @return time spent sleeping to enforce rate, in microseconds; 0 if not rate-limited
	 */
    double acquire(int permits) throws InterruptedException;

    /**
     * Set an exception handler to be invoked synchronously when the request throttling fails.
     * @param handler the handler to use
     */
    void setExceptionHandler(ThrottleExceptionHandler handler);

    /**
     * @return the exception handler that has been set, or the default exception handler if no handler has been set.
     */
    ThrottleExceptionHandler getExceptionHandler();

    /**
	 * Called when a request fails to see if a handler has been set, and if so check if it thinks the request is retryable.
	 *
	 * @param exception The exception raised by the request.
	 * @return true if an exception handler has been set and it handles the this exception properly, false otherwise
	 */
	boolean tryHandle(Exception exception);

	/**
	 * @return zero (if quota available) or revised estimate
	 */
	long getExpectedWaitTimeMillis();

}

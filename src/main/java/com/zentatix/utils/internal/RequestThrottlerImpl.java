package com.zentatix.utils.internal;

import com.zentatix.utils.LoggingThread;
import com.zentatix.utils.RequestThrottler;
import com.zentatix.utils.ThrottleCallback;
import com.zentatix.utils.ThrottleExceptionHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages client request throttling. The underlying rate of the requests is managed with a 
 * crude leaky bucket model.
 * 
 *
 */
public class RequestThrottlerImpl implements RequestThrottler {
	
	/** Thread based logic for restoring quota. */
	private final class RestoreThread extends LoggingThread {
		private volatile boolean stopped;
        private RequestThrottlerImpl owner;

        public RestoreThread() {
			// Takes the throttler's label as thread name, which is why the constructor assigns
			// name first.
			super(RequestThrottlerImpl.this.name);
            this.owner = RequestThrottlerImpl.this;
            // Daemon, so an unclosed throttler never keeps the JVM alive.
            this.setDaemon(true);
        }

		/**
		 * Overridden to get the logger from the {@link RequestThrottlerImpl#name}
		 * and not by using the class name.
		 * @return {@inheritDoc}
         */
		@Override
		final protected Logger getLogger() {
			// Uncaught failures of this thread then go to the logger named by the throttler's
			// label.
			return owner.getLogger();
		}

		/** Runs until a stop is requested. */
		@Override
		final public void run() {			
			while (!stopped) {
				// wait for the restore frequency plus the safety margin
				try {
					// Both values are read each cycle, so setters take effect from the next sleep:
					// 1000 + 20 waits 1020 ms.
					Thread.sleep(owner.restoreFrequency + owner.safetyMargin);
				} catch (InterruptedException e) {
					// ignore
				}
				// Now determine whether there is a reason to really add quota...
				if (owner.quota.get() < owner.initialQuota) {
					// Adds the full quotaRestored whenever below initialQuota, so quota may end
					// above it: 8 + 5 gives 13 when initialQuota is 10.
					owner.quota.addAndGet(owner.quotaRestored);
				}
				// Wakes waiters every cycle, even without a top-up, so they recheck quota and
				// cancellation.
				synchronized (owner.lock) {	
					/* notify waiting threads in the synchronized block */
					owner.lock.notifyAll();
				}				
			}
		}

		/**
		 * Sets stopped whatever the argument; the loop ends after its current sleep.
		 */
		final public void requestStop(boolean stop) {
			this.stopped = true;
		}
	}

	private Object lock = new Object();
	private long lastUnrestoredRequest;
	private int initialQuota;
	private AtomicInteger quota = new AtomicInteger();
	/**
	 * Floor for setRestoreFrequency.
	 */
	private final long baseRestoreFrequency;
	private long restoreFrequency;
	private int quotaRestored;
	private boolean cancelled;
	private long safetyMargin = 20;
	private RestoreThread restoreThread;
	private ThrottleExceptionHandler exceptionHandler;

	private String name = getClass().getName();
	
	/**
	 * Creates a throttler with a default safety margin of 20 milliseconds.
	 * @param label this throttler's identifier
	 * @param initialQuota maximum request allowance
	 * @param restoreFrequency when to restore quota (usually milliseconds)
	 * @param quotaRestored how much quota to restore
	 */
	public RequestThrottlerImpl(String label, int initialQuota, long restoreFrequency, int quotaRestored) {
		this(label, initialQuota, restoreFrequency, quotaRestored, 20);
	}

	/**
	 * When this class is instantiated, the restore thread starts as soon as possible
	 * and writes to the logger named by the identifier parameter.
	 * 
	 * @param label this throttler's identifier
	 * @param initialQuota maximum request allowance
	 * @param restoreFrequency when to restore quota (usually milliseconds)
	 * @param quotaRestored how much quota to restore
	 * @param safetyMargin the number of milliseconds to add to the restore frequency delay for a restore
	 */
	public RequestThrottlerImpl(String label, int initialQuota, long restoreFrequency, int quotaRestored, long safetyMargin) {
		// Must come before creating RestoreThread, which reads name for its thread name.
		this.name = label;
		this.initialQuota = initialQuota;
		this.quota.set(this.initialQuota);
		this.baseRestoreFrequency = restoreFrequency;
		this.restoreFrequency = restoreFrequency;
		this.quotaRestored = quotaRestored;
		this.safetyMargin = safetyMargin;
		
		// start the key daemon thread which restores request quota
		restoreThread = new RestoreThread();
		// The first restore happens one restoreFrequency plus safetyMargin after construction.
		restoreThread.start();
	 }
	
	/**
	 * Creates a throttler with a default safety margin of 20 milliseconds.
	 * @param label this throttler's identifier
	 * @param initialQuota maximum request allowance
	 * @param restoreFrequency when to restore quota (usually milliseconds)
	 * @param quotaRestored how much quota to restore
	 */
	public RequestThrottlerImpl(String label, int initialQuota, int restoreFrequency, int quotaRestored) {
		// Same as the long overload, for callers passing an int frequency.
		this(label, initialQuota, restoreFrequency, quotaRestored, 20);
	}

	@Override
	public ThrottleExceptionHandler getExceptionHandler() {
		// Created once on first use and then cached.
		if (exceptionHandler == null) {
			exceptionHandler = ThrottleExceptionHandler.createDefault();
		}
		return exceptionHandler;
	}

	/** {@inheritDoc} */
	@Override
	public void setExceptionHandler(ThrottleExceptionHandler handler) {
		this.exceptionHandler = handler;
	}

	/** {@inheritDoc} */
	@Override
	public boolean tryHandle(Exception e) {
		ThrottleExceptionHandler handler;
		
		// The handler may throw, as the default one always does; the exception then leaves this
		// method.
		if ((handler = getExceptionHandler()) != null) {
			getLogger().trace("Using handler {}", handler.getClass());

			if (handler.handle(e, this)) {
				getLogger().trace("retry");
				return true;
			}
		}
		getLogger().trace("x");
		return false;
	}
	
	@Override
	public Logger getLogger() {
		return LoggerFactory.getLogger(name);
	}

	@Override
	public int getCurrentQuota() {
		return quota.get();
	}

	@Override
	public void addQuota(int amount) {
		// Capped at initialQuota: quota 8, amount 5, initialQuota 10 gives 10.
		quota.updateAndGet(q -> Math.min(q+amount, initialQuota));
	}
	
	@Override
	public void setQuota(int amount) {
		// Not capped, unlike addQuota.
		quota.set(amount);
	}
	
	@Override
	public long getSafetyMargin() {
		return safetyMargin;
	}

	@Override
	public void setSafetyMargin(long safetyMargin) {
		this.safetyMargin = safetyMargin;
	}

	public int getQuotaRestored() {
		return quotaRestored;
	}

	@Override
	public long getRestoreFrequency() {
		return restoreFrequency;
	}

	@Override
	public void setRestoreFrequency(long restoreFrequency) {
		// Cannot go below the constructor's value: base 1000, request 500, gives 1000.
		this.restoreFrequency = Math.max(baseRestoreFrequency, restoreFrequency);
	}

	@Override
	public void cancel() {
		// Set before notifying, so woken waiters see the cancellation.
		cancelled = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public long getLastUnrestoredRequest() {
		return lastUnrestoredRequest;
	}
	
	@Override
	public double acquire() throws InterruptedException {
		long start = System.currentTimeMillis();

		synchronized (lock) {
			while (!cancelled && quota.get() == 0) {
				// New quota or cancellation ends the wait; an interrupt ends the request.
				lock.wait();
			}

			// Decremented even when cancelled, before the exception is thrown.
			quota.decrementAndGet();
			if (cancelled) {
				throw new InterruptedException("Request cancelled");
			}
		}
		// Elapsed time in microseconds: a 500 ms wait returns 500000.
		return TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis() - start);
	}

	@Override
	public double acquire(int permits) throws InterruptedException {
		double total = 0.0;
		// Zero or negative permits return 0.0 without waiting.
		for (int i = 0; i < permits; ++i) {
			total +=acquire();
		}
		return total;
	}

	@Override
	public <E> E throttleIfRequired(ThrottleCallback<E> callback) {

		// allow flow through of requests unless initial quota empty 
		while (true) {
			synchronized (lock) {
				// Waits only while quota is exactly zero; a negative quota lets callers through.
				while (quota.get() == 0) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// interrupted while waiting; give up
						return null;
					}
					if (cancelled) {
						return null;
					}
				}
				// One unit is used per attempt, including each retry; taken under the lock, so two
				// callers cannot both take the last unit.
				quota.decrementAndGet();
			}
			if (cancelled) {
				return null;
			}
			try {
				return callback.call();
			} catch (Exception e) {
				// A retry goes back to waiting for quota; a refusal ends with null.
				if (tryHandle(e)) {
					continue;
				}
			}
			break;
		}
		return null;
	}

	@Override
	public void close() {
		if (restoreThread != null) {
			// Restoring stops after the current sleep; blocked callers are not released, cancel
			// does that.
			restoreThread.requestStop(true);
			restoreThread = null;
		}
	}

	@Override
	public void resetQuota() {
		quota.set(0);
	}

	@Override
	public boolean hasQuota() {
		// Zero or negative quota counts as none.
		if (quota.get() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public long getExpectedWaitTimeMillis() {
		if (getCurrentQuota() > 0) {
			return 0L;
		}
		// A fixed 1 ms whenever no quota is left, whatever the restore frequency.
		return 1L;
	}
}

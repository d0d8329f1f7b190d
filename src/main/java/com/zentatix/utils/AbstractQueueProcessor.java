/*
 * Runs a worker thread that drains a deque in batches and hands each batch to subclass hooks.
 * Producers call add or insert, which update counters and wake the worker under the queue's
 * monitor. The worker waits there for a full batch, a batchComplete signal or shutdown, takes its
 * items while still holding that lock, and then processes them outside it. Pausing blocks the
 * worker on a separate lock, and an idle counter, signalled on the IDLE monitor, tracks when the
 * worker is waiting. Failed items go back on the queue or to batchFailed, and cleanup runs when
 * the loop ends.
 */
package com.zentatix.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public abstract class AbstractQueueProcessor<Q> extends LoggingThread {

  /**
   * As bulk quantity, makes each iteration take the whole queue.
   */
  public static final int PROCESS_ALL = -1;

  /**
   * Monitor notified each time the worker becomes idle, so other threads can wait on it for
   * idleness.
   */
  public final Object IDLE = new Object();

  /**
   * Starts at 1 so the processor counts as idle before run starts; run lowers it when it starts,
   * and each wait raises it on entry and lowers it on exit.
   */
  private  AtomicInteger idleCount = new AtomicInteger(1);

  private final Object pauseLock = new Object();

  private boolean paused;

  private boolean completeOutstandingOnShutdown;

  private volatile boolean shutdownRequested;

  private Deque<Q> queue = new ConcurrentLinkedDeque<Q>();

  private int bulkProcessingQuantity = 1;

  /**
   * Set by batchComplete so the worker can proceed with fewer items than the bulk quantity; any
   * add or insert clears it.
   */
  private boolean batchDone = false;

  protected int emptyQuantity;

  /**
   * Compared with forcedInterval; run also sets it after each iteration.
   */
  private long lastAddedAt;

  /**
   * Milliseconds; null disables the forced pause.
   */
  private Long forcedInterval;

  private long totalBusyTime;

  protected int totalAdded;

  private long startTime;

  protected AtomicInteger produced = new AtomicInteger();

  protected double throughput;

  /**
   * Set by resetThroughput and consumed by the worker at its next batch, which restarts the count
   * and clock.
   */
  private boolean throughputReset;

  public AbstractQueueProcessor(String name, Deque<Q> queue) {
    this(name);
    this.queue = queue;
  }

  public AbstractQueueProcessor(String name) {
    super(name);
  }

  protected Deque<Q> getQueue() {
    return queue;
  }

  protected void idle(boolean b) {
    // Counter changes happen under IDLE, so a thread waiting on IDLE is woken by the increment.
    synchronized (IDLE) {
      if (b) {
        idleCount.incrementAndGet();
        IDLE.notifyAll();
      }
      else {
        idleCount.decrementAndGet();
      }
    }
  }

  public boolean isIdle() {
    if (idleCount.get() > 0) {
      return true;
    }
    return false;
  }

  public void setEmptyQuantity(int size) {
    // Negative sizes are stored as 0.
    this.emptyQuantity = Math.max(0, size);
  }

  public void pauseProcessing() {
    synchronized (pauseLock) {
      paused = true;
    }
  }

  public void resumeProcessing() {
    synchronized (pauseLock) {
      paused = false;
      pauseLock.notifyAll();
    }
  }

  protected boolean isTemporary(Exception e) {
    return true;
  }

  public int getQueueSize() {
    return queue.size();
  }

  public int getTotalProcessedCount() {
    return produced.get();
  }

  public void clear() {
    // Locking the queue keeps a clear from interleaving with the worker taking a batch.
    synchronized (queue) {
      queue.clear();
    }
  }

  public void setCompleteOutstandingOnShutdown(boolean completeOutstandingOnShutdown) {
    this.completeOutstandingOnShutdown = completeOutstandingOnShutdown;
  }

  public boolean isCompleteOutstandingOnShutdown() {
    return completeOutstandingOnShutdown;
  }

  public void setBulkProcessingQuantity(int bulkProcessingQuantity) {
    this.bulkProcessingQuantity = bulkProcessingQuantity;
  }

  public int getBulkProcessingQuantity() {
    return bulkProcessingQuantity;
  }

  public void setForcedInterval(Long forcedInterval) {
    this.forcedInterval = forcedInterval;
  }

  public void batchComplete() {
    synchronized (queue) {
      batchDone = true;
      queue.notifyAll();
    }
  }

  public void shutdown() {
    getLogger().debug("Shutdown Requested");
    shutdownRequested = true;
    // The flag is volatile so the worker sees it, and the notify wakes a worker waiting for items.
    synchronized (queue) {
      queue.notifyAll();
    }
  }

  public boolean isShutdown() {
    return shutdownRequested;
  }

  public void add(Q e) {
    synchronized (queue) {
      // A new item cancels an earlier batchComplete, so the worker again waits for a full batch.
      batchDone = false;
      totalAdded++;
      queue.offer(e);
      onItemAdded(e);
      queue.notifyAll();
    }
    // Written outside the lock; the first add also starts the throughput clock.
    lastAddedAt = System.currentTimeMillis();
    if (startTime == 0) {
      startTime = lastAddedAt;
    }
  }

  public void insert(Q item) {
    synchronized (queue) {
      batchDone = false;
      totalAdded++;
      // Goes to the head, so it is taken before items already queued.
      queue.offerFirst(item);
      onItemAdded(item);
      queue.notifyAll();
    }
    lastAddedAt = System.currentTimeMillis();
    if (startTime == 0) {
      startTime = lastAddedAt;
    }
  }

  public void add(Collection<Q> list) {
    synchronized (queue) {
      batchDone = false;
      totalAdded += list.size();
      queue.addAll(list);
      for (Q e : list) {
        onItemAdded(e);
      }
      queue.notifyAll();
    }
    lastAddedAt = System.currentTimeMillis();
    if (startTime == 0) {
      startTime = lastAddedAt;
    }
  }

  public void insert(Collection<Q> list) {
    // Copied to a list for index access; adding heads in reverse keeps the given order: [a, b, c]
    // into [x] gives [a, b, c, x].
    List<Q> temp = list.stream().collect(Collectors.toList());
    synchronized (queue) {
      batchDone = false;
      totalAdded += list.size();
      for (int i = temp.size()-1; i >= 0; i--) {
        Q obj = temp.get(i);
        queue.offerFirst(obj);
        onItemAdded(obj);
      }
      queue.notifyAll();
    }
    lastAddedAt = System.currentTimeMillis();
    if (startTime == 0) {
      startTime = lastAddedAt;
    }
  }

  protected long getRunTime() {
    // Whole seconds since the first add, or since the last throughput reset.
    return (System.currentTimeMillis()-startTime)/1000;
  }

  public double getThroughput() {
    // In the first second the divisor is 0, giving Infinity, or NaN when nothing was produced.
    return ((produced.doubleValue()*100)/getRunTime())/100;
  }

  public int getTotalAdded() {
    return totalAdded;
  }

  public void resetThroughput() {
    throughputReset = true;
  }

  public void resetProgress() {
    totalAdded = 0;
    // A zero start time lets the next add restart the clock.
    startTime = 0;
    produced.set(0);
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  protected abstract void process(Q next);

  protected void process(Collection<Q> next) {
    // Items are processed in order; an exception stops the rest and fails the whole batch in run.
    for (Q q : next) {
      process(q);
    }
  }

  protected void batchFailed(List<Q> batch, Exception e) {
   // do nothing
  }

  @Override
  public void run() {

    // Offsets the counter's starting value of 1 so the running worker counts as busy.
    idle(false);
    try {

      List<Q> temp;

      // After shutdown the loop continues only while outstanding items remain and completing them
      // is enabled.
      while (!shutdownRequested || (isCompleteOutstandingOnShutdown() && !getQueue().isEmpty())) {

        synchronized (pauseLock) {

          while (paused) {

            try {
              idle(true);
              pauseLock.wait();
            }
            catch (InterruptedException e) {
              // ignore
            }
            finally {
              idle(false);
            }
          }
        }

        long workStartAt;

        synchronized (queue) {

          // Example: bulk 10 with 3 queued waits until batchComplete or more items arrive; for
          // PROCESS_ALL the minimum is 1, so any item wakes it.
          while (!shutdownRequested &&
              (
                  !batchDone || queue.isEmpty()
              )
              &&
              getQueue().size() < Math.max(1, getBulkProcessingQuantity())) {

            try {

              getLogger().debug("Wait for work. Batch complete: {}, bulk qty: {}", batchDone, getBulkProcessingQuantity());
              idle(true);
              queue.wait();
            }
            catch (InterruptedException e) {

              getLogger().debug("Wait interrupted");
            }
            finally {

              idle(false);
            }
          }

          // Breaking here discards remaining items unless completion is enabled and items remain.
          if (shutdownRequested) {

            if (isCompleteOutstandingOnShutdown() && !queue.isEmpty()) {
              if (queue.size() % 100 == 0) {
                getLogger().debug("Shutting down, " + queue.size() + " items left");
              }
            }
            else {
              if (!queue.isEmpty()) {
                getLogger().debug("Shutting down, discarding " + queue.size() + " items");
              }
              break;
            }
          }

          if (forcedInterval != null) {

            // Sleeps the full interval while holding the queue lock, so add and insert block
            // meanwhile: with 5000 ms and a last add 2000 ms ago, it sleeps 5000 ms.
            if (System.currentTimeMillis()-lastAddedAt < forcedInterval) {
              try {
                getLogger().trace("Forcing interval {}s", forcedInterval/1000);
                Thread.sleep(forcedInterval);
              }
              catch (InterruptedException e) {
                // ignore
              }
            }
          }

          workStartAt = System.currentTimeMillis();
          getLogger().trace("Work start at {}", workStartAt);
          if (throughputReset) {
            produced.set(0);
            startTime = System.currentTimeMillis();
            throughputReset = false;
          }

          if (getBulkProcessingQuantity() == PROCESS_ALL) {
            temp = new ArrayList<>(queue.size());
            temp.addAll(queue);
            queue.clear();
          }
          else {

            temp = new ArrayList<>(getBulkProcessingQuantity());
            // Unprocessable items go to itemNotProcessed, and the i-- stops them counting toward
            // the batch; the loop ends early when the queue empties.
            for (int i = 0; i < getBulkProcessingQuantity(); i++) {
              if (queue.isEmpty()) {
                break;
              }
              Q q = queue.poll();
              if (isProcessable(q)) {
                temp.add(q);
              }
              else {
                itemNotProcessed(q);
                i--;
              }
            }
          }
        }

        // Single-item path: a failure goes back on the tail and skips onException and isTemporary.
        if (temp.size() == 1 && getBulkProcessingQuantity() == 1) {

          Q q = temp.get(0);
          try {
            process(q);
            produced.incrementAndGet();
            onItemCompleted(q);
          }
          catch (Exception e) {
            getLogger().warn("Processing failed for item " + q, e);
            queue.offer(q);
          }
        }
        else {

          try {
            if (!temp.isEmpty()) {
              process(temp);
              produced.addAndGet(temp.size());
            }
            // Runs even for an empty batch, which happens when unprocessable items emptied the
            // queue.
            onItemsCompleted(temp);
          }
          catch (Exception e) {

            getLogger().warn("Processing failed", e);
            onException(e);
            // The default isTemporary returns true, so a failing batch is requeued at the tail and
            // retried.
            if (isTemporary(e)) {
              queue.addAll(temp);
            }
            else {
              batchFailed(temp, e);
            }
          }

          // Once a signalled batch has drained, later items wait for a full batch again.
          if (batchDone && queue.isEmpty()) {
            batchDone = false;
          }
        }
        // Resetting this makes forcedInterval also space out back-to-back iterations.
        lastAddedAt = System.currentTimeMillis();
        long workEndAt = System.currentTimeMillis();
        totalBusyTime += workEndAt-workStartAt;
        getLogger().trace("Work start at {}", workStartAt);
        getLogger().trace("time taken: {}", totalBusyTime);
        onIterationComplete();
      }
      // Runs only on a normal loop exit, while the finally block also runs when an error escapes.
      onComplete();
    }
    finally {
      cleanup();
      onShutdownComplete();
    }
  }

  protected boolean isProcessable(Q q) {
    return true;
  }

  protected void itemNotProcessed(Q q) {
    // throw away by default
  }

  protected abstract void cleanup();

  protected void onComplete() {
    // do nothing
  }

  public long getTotalBusyTimeSinceCreation() {
    return totalBusyTime;
  }

  protected void onException(Exception e) {
    // do nothing
  }

  protected void onItemAdded(Q e) {
    // do nothing
  }

  protected void onItemCompleted(Q e) {
    // do nothing
  }

  /**
   * Default reports each item to onItemCompleted, in order.
   */
  protected void onItemsCompleted(Collection<Q> c) {
    for (Q q : c) {
      onItemCompleted(q);
    }
  }

  protected void onIterationComplete() {
    // do nothing
  }

  protected void onShutdownComplete() {
    // do nothing
  }
}

/*
 * Drives a recording subclass of AbstractQueueProcessor through its worker thread. It checks the
 * order of add and insert, pause and resume, bulk batching, shutdown with and without outstanding
 * work, refused items and failure handling. Recorder puts each processed batch in a blocking
 * queue. The test thread either polls that queue with a timeout or drains it after shutdown and
 * join, so it reads results only once the worker has produced them. awaitWaiting spins until the
 * worker parks, which is how a test knows the worker has reached a blocking point before it
 * asserts that nothing was processed.
 */
package com.zentatix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AbstractQueueProcessorTest {

  /** Records each batch it processes; items named in failOnce fail on their first try. */
  static class Recorder extends AbstractQueueProcessor<String> {

    /**
     * Each batch is copied before it is stored here, so the collection the processor passes in
     * cannot later change what the test sees.
     */
    final BlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
    final List<String> refused = new CopyOnWriteArrayList<>();
    final List<List<String>> failed = new CopyOnWriteArrayList<>();
    /**
     * A concurrent set, because the constructor fills it on the test thread and the worker removes
     * from it.
     */
    final Set<String> failOnce = ConcurrentHashMap.newKeySet();
    /**
     * Defaults to true, so a failed batch is retried unless a test turns this off.
     */
    volatile boolean temporary = true;
    /**
     * Set by |=, so one true reading of isIdle from inside process stays recorded.
     */
    volatile boolean idleWhileProcessing;
    volatile boolean cleanedUp;

    Recorder(String... failOnce) {
      super("recorder");
      this.failOnce.addAll(List.of(failOnce));
    }

    @Override
    protected void process(String item) {
      // Single items go through the batch method, so both paths share the failure and recording
      // logic.
      process(List.of(item));
    }

    @Override
    protected void process(Collection<String> batch) {
      idleWhileProcessing |= isIdle();
      for (String item : batch) {
        // remove is true only the first time an item is seen, so the retry of the same item
        // succeeds.
        if (failOnce.remove(item)) {
          throw new IllegalStateException(item);
        }
      }
      batches.add(new ArrayList<>(batch));
    }

    @Override
    protected boolean isProcessable(String item) {
      // Items starting with "refused" are never processed; they are handed to itemNotProcessed.
      return !item.startsWith("refused");
    }

    @Override
    protected void itemNotProcessed(String item) {
      refused.add(item);
    }

    @Override
    protected boolean isTemporary(Exception e) {
      return temporary;
    }

    @Override
    protected void batchFailed(List<String> batch, Exception e) {
      failed.add(batch);
    }

    @Override
    protected void cleanup() {
      cleanedUp = true;
    }

    List<List<String>> shutdownAndJoin() throws InterruptedException {
      // join comes before the drain, so every batch the worker finished is already in the queue.
      shutdown();
      join();
      List<List<String>> done = new ArrayList<>();
      batches.drainTo(done);
      return done;
    }
  }

  private static void awaitWaiting(Thread thread) {
    // Relies on the processor being a Thread. If the thread never parks, this loop never ends.
    while (thread.getState() != Thread.State.WAITING) {
      Thread.onSpinWait();
    }
  }

  @Test
  void processesItemsInQueueOrderOnceResumed() throws InterruptedException {
    Recorder recorder = new Recorder();
    recorder.setCompleteOutstandingOnShutdown(true);
    // Paused before start, so the items queued below pile up untouched.
    recorder.pauseProcessing();
    recorder.start();
    awaitWaiting(recorder);
    assertTrue(recorder.isIdle());
    recorder.add("c");
    recorder.add(List.of("d", "e"));
    recorder.insert("b");
    // Trace: add gives c,d,e; insert b gives b,c,d,e; inserting x,a places both ahead as a block,
    // giving x,a,b,c,d,e.
    recorder.insert(List.of("x", "a"));
    assertTrue(recorder.batches.isEmpty());
    recorder.resumeProcessing();
    // With no bulk quantity set, each item is processed as its own batch.
    assertEquals(List.of(List.of("x"), List.of("a"), List.of("b"), List.of("c"), List.of("d"), List.of("e")),
        recorder.shutdownAndJoin());
    // isIdle never reported true while an item was being processed.
    assertFalse(recorder.idleWhileProcessing);
    assertEquals(6, recorder.getTotalProcessedCount());
    assertTrue(recorder.cleanedUp);
  }

  @Test
  void bulkQuantityWaitsForAFullOrCompletedBatch() throws InterruptedException {
    Recorder recorder = new Recorder();
    recorder.setBulkProcessingQuantity(3);
    recorder.add(List.of("a", "b"));
    recorder.start();
    awaitWaiting(recorder);
    // Two items are fewer than the bulk quantity of 3, so the worker waits instead of processing
    // them.
    assertTrue(recorder.batches.isEmpty());
    // batchComplete releases the partial batch of two.
    recorder.batchComplete();
    assertEquals(List.of("a", "b"), recorder.batches.poll(2, TimeUnit.SECONDS));
    // Three items fill a batch, so they are processed without a batchComplete.
    recorder.add(List.of("c", "d", "e"));
    assertEquals(List.of("c", "d", "e"), recorder.batches.poll(2, TimeUnit.SECONDS));
    recorder.shutdownAndJoin();
    assertEquals(5, recorder.getTotalProcessedCount());

    Recorder all = new Recorder();
    // PROCESS_ALL takes everything queued, so the four items come out as one batch.
    all.setBulkProcessingQuantity(AbstractQueueProcessor.PROCESS_ALL);
    all.setCompleteOutstandingOnShutdown(true);
    all.add(List.of("a", "b", "c", "d"));
    all.start();
    assertEquals(List.of(List.of("a", "b", "c", "d")), all.shutdownAndJoin());
  }

  @Test
  void shutdownDiscardsQueuedItemsUnlessToldToCompleteThem() throws InterruptedException {
    for (boolean complete : new boolean[] {false, true}) {
      Recorder recorder = new Recorder();
      recorder.setBulkProcessingQuantity(3);
      recorder.setCompleteOutstandingOnShutdown(complete);
      recorder.add(List.of("a", "b"));
      recorder.start();
      // The two items are under the bulk quantity; shutdown drops them unless told to complete
      // them, and cleanup runs either way.
      assertEquals(complete ? List.of(List.of("a", "b")) : List.of(), recorder.shutdownAndJoin());
      assertTrue(recorder.cleanedUp);
    }
  }

  @Test
  void refusedAndFailedItems() throws InterruptedException {
    Recorder single = new Recorder("failing");
    single.setCompleteOutstandingOnShutdown(true);
    // "refused" is skipped, "failing" throws once and returns to the tail, so "b" is processed
    // before the retry.
    single.add(List.of("refused", "failing", "b"));
    single.start();
    // the failing item goes back to the tail
    assertEquals(List.of(List.of("b"), List.of("failing")), single.shutdownAndJoin());
    assertEquals(List.of("refused"), single.refused);

    // a failed batch is retried when the failure is temporary, else handed to batchFailed
    for (boolean temporary : new boolean[] {true, false}) {
      Recorder batch = new Recorder("failing");
      batch.temporary = temporary;
      batch.setBulkProcessingQuantity(2);
      batch.setCompleteOutstandingOnShutdown(true);
      batch.add(List.of("failing", "b"));
      batch.start();
      List<List<String>> whole = List.of(List.of("failing", "b"));
      // A temporary failure retries the whole batch, recorded once; a permanent one goes only to
      // batchFailed.
      assertEquals(temporary ? whole : List.of(), batch.shutdownAndJoin());
      assertEquals(temporary ? List.of() : whole, batch.failed);
    }
  }
}

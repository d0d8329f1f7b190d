/*
 * Runs a throttler over four squaring calls, printing each result as it is let through. It then
 * starts an anonymous queue processor, queues three strings, shuts it down with outstanding work
 * completed, and waits for its thread, so all three strings are printed.
 */
package example;

import com.zentatix.utils.AbstractQueueProcessor;
import com.zentatix.utils.RequestThrottler;

import java.util.List;

/** The README's example: a throttler's calls, then a queue processor's items. */
public class Example {

  public static void main(String[] args) throws InterruptedException {
    // 2 calls at once, then 2 per second
    try (RequestThrottler throttler = RequestThrottler.create("example", 2, 1000, 2)) {
      for (int i = 1; i <= 4; i++) {
        // A copy that stays unchanged, so the lambda can capture it.
        int n = i;
        System.out.println("call " + n + ": " + throttler.throttleIfRequired(() -> n * n));
      }
    }

    AbstractQueueProcessor<String> printer = new AbstractQueueProcessor<String>("printer") {
      @Override
      protected void process(String item) {
        System.out.println("processed " + item);
      }

      @Override
      protected void cleanup() {
        System.out.println("cleaned up");
      }
    };
    // Without this, items still queued at shutdown are dropped unprocessed.
    printer.setCompleteOutstandingOnShutdown(true);
    printer.start();
    printer.add(List.of("a", "b", "c"));
    printer.shutdown();
    // join waits for the worker thread to finish its queue and cleanup.
    printer.join();
  }
}

package de.galbevo.firstspirit.client.nio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QueueWorkerTest {

  @Test
  public void failingElementDoesNotStopLaterProcessing() {
    final List<String> processed = new ArrayList<>();
    // Runnable::run processes each element on the calling thread, so a processor failure surfaces
    // from add itself.
    final QueueWorker<String> worker = new QueueWorker<>(Runnable::run, element -> {
      if ("bad".equals(element)) {
        throw new IllegalStateException(element);
      }
      processed.add(element);
    }, "test");
    try {
      worker.add("bad");
    } catch (final IllegalStateException expected) {
      // the processor failure reaches the caller of the direct executor
    }
    // The worker must still process elements added after a failed one.
    worker.add("good");
    assertEquals(List.of("good"), processed);
  }
}

package de.galbevo.firstspirit.server.search.pipeline;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class PipelineControlTest {

  /** Output that the last stage returns before it finishes reaches the caller. */
  @Test
  public void resultsOfAFinishingStageAreReturned() {
    // The first stage returns "a" and then "b". The last stage has no batches of its own, so the
    // control can only return what is passed on to it.
    final PipelineControl<String> control = new PipelineControl<>(Arrays.<PipelineStage<String>>asList(
        new BatchStage<>(Arrays.asList("a"), Arrays.asList("b")), new BatchStage<String>()));
    control.start(Collections.<String>emptyList());

    assertEquals(Arrays.asList("a", "b"), readAll(control));
  }

  private static <T> List<T> readAll(final PipelineStage<T> stage) {
    final List<T> result = new ArrayList<>();
    // At most 100 reads, so the test ends even if null never comes.
    for (int i = 0; i < 100; i++) {
      final Collection<T> read = stage.read(10, 200);
      if (read == null) {
        break;
      }
      result.addAll(read);
    }
    return result;
  }

  /**
   * Returns its batches one per read, then null; start adds the given data as a further batch.
   */
  private static class BatchStage<T> implements PipelineStage<T> {
    private final LinkedList<Collection<T>> _batches = new LinkedList<>();
    private boolean _running;

    @SafeVarargs
    BatchStage(final Collection<T>... batches) {
      _batches.addAll(Arrays.asList(batches));
    }

    @Override
    public boolean isRunning() {
      return _running;
    }

    @Override
    public Collection<T> read(final int maxN, final long maxT) {
      // isRunning turns false only on this read. A stage can hand out its last batch while it
      // still counts as running.
      if (_batches.isEmpty()) {
        _running = false;
        return null;
      }
      return new ArrayList<>(_batches.removeFirst());
    }

    @Override
    public void start(final Collection<T> data) {
      // Empty data adds no batch, so starting with an empty list only marks the stage as running.
      if (!data.isEmpty()) {
        _batches.add(new ArrayList<>(data));
      }
      _running = true;
    }
  }
}

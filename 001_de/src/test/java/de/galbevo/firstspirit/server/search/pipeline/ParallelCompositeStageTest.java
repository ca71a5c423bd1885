package de.galbevo.firstspirit.server.search.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.junit.Test;

public class ParallelCompositeStageTest {

  /** A stage started again after its first batch ran to the end reads the new batch. */
  @Test
  @SuppressWarnings("unchecked")
  public void restartedStageReadsTheNewBatch() {
    final ParallelCompositeStage<String> stage = new ParallelCompositeStage<>(Comparator.<String>naturalOrder(), new EchoStage());
    stage.start(Collections.singletonList("x"));
    assertEquals(Collections.singletonList("x"), stage.read(10, 200));
    // null after the one batch marks the stage as run to the end, so the start below must reset
    // that state.
    assertNull(stage.read(10, 200));

    stage.start(Collections.singletonList("y"));
    assertEquals(Collections.singletonList("y"), stage.read(10, 200));
  }

  /** Returns the data it was started with in one read, then null. */
  private static class EchoStage implements PipelineStage<String> {
    private Collection<String> _data;

    @Override
    public boolean isRunning() {
      return _data != null;
    }

    @Override
    public Collection<String> read(final int maxN, final long maxT) {
      // Clearing _data makes isRunning false, so one read ends the stage.
      final Collection<String> result = _data;
      _data = null;
      return result;
    }

    @Override
    public void start(final Collection<String> data) {
      // Keeps a copy, so later changes to the caller's collection don't reach the next read.
      _data = new ArrayList<>(data);
    }
  }
}

package de.galbevo.firstspirit.server.search;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.Test;

public class SearchProcessTest {

  private final LinkedList<Runnable> _tasks = new LinkedList<>();

  /** More results than the buffer holds are all delivered, the rest after the buffer is polled. */
  @Test
  public void resultsBeyondTheBufferAreDelivered() {
    // 100 more results than the buffer holds, so the last 100 only arrive once the buffer has been
    // polled.
    final int count = SearchProcess.MAX_RESULTS + 100;
    // submit only queues the task and runs nothing in the background, so the loop below drives the
    // whole process in the test thread in a fixed order.
    final SearchProcess process = new SearchProcess(1L, null, Collections.<PipelineStage<SearchResultDTO>>singletonList(new SourceStage(count))) {
      @Override
      protected Future<?> submit(final Runnable task) {
        _tasks.add(task);
        // The future never completes; the test needs only the queued task.
        return new CompletableFuture<Void>();
      }
    };

    final List<SearchResultDTO> results = new ArrayList<>();
    // Runs every queued task first and polls after, because polling can queue more work; the loop
    // stops once the process no longer runs.
    do {
      while (!_tasks.isEmpty()) {
        _tasks.removeFirst().run();
      }
      results.addAll(process.pollResults());
    } while (process.isRunning());

    assertEquals(count, results.size());
  }

  /** Hands out the given number of results, at most maxN per read. */
  private static class SourceStage implements PipelineStage<SearchResultDTO> {
    private int _left;

    SourceStage(final int count) {
      _left = count;
    }

    @Override
    public boolean isRunning() {
      return _left > 0;
    }

    @Override
    public Collection<SearchResultDTO> read(final int maxN, final long maxT) {
      final Collection<SearchResultDTO> result = new ArrayList<>();
      while (_left > 0 && result.size() < maxN) {
        result.add(new SearchResultDTO());
        _left--;
      }
      return result;
    }

    @Override
    public void start(final Collection<SearchResultDTO> data) {
    }
  }
}

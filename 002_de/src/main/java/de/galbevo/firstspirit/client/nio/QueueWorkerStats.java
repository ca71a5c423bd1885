/*
 * Keeps statistics for a queue worker: a backlog counter, ten-second sliding windows of add and
 * processing-start timestamps, and processing durations in milliseconds keyed by finish time.
 * elementAdd raises the backlog and records a timestamp, and processStart lowers it and returns
 * the start time that processEnd needs to record the elapsed time. Every recorder and rate getter
 * first drops samples older than the window.
 */
package de.galbevo.firstspirit.client.nio;

import java.util.Deque;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class QueueWorkerStats {

  private static final long INTERVAL = TimeUnit.SECONDS.toNanos(10);
  /**
   * Six ten-second windows make a minute, so a window holding 4 samples reports a rate of 24 per
   * minute.
   */
  private static final long RATE_FACTOR = TimeUnit.SECONDS.toNanos(60) / INTERVAL;

  private final AtomicInteger _backlog = new AtomicInteger();
  private final Deque<Long> _addRate = new ConcurrentLinkedDeque<>();
  private final Deque<Long> _processingRate = new ConcurrentLinkedDeque<>();
  /**
   * Keyed by finish nanoTime so old entries can be cut off by key, with the duration as the value.
   */
  private final NavigableMap<Long, Long> _processingTime = new ConcurrentSkipListMap<>();
  private final AtomicLong _counter = new AtomicLong();

  QueueWorkerStats() {
  }

  public void clear() {
    _backlog.set(0);
    _addRate.clear();
    _processingRate.clear();
    _processingTime.clear();
    _counter.set(0);
  }

  public long getBacklog() {
    return _backlog.get();
  }

  public long getAddRate() {
    removeSamples(System.nanoTime() - INTERVAL, _addRate);
    return RATE_FACTOR * _addRate.size();
  }

  public long getProcessRate() {
    removeSamples(System.nanoTime() - INTERVAL, _processingRate);
    return RATE_FACTOR * _processingRate.size();
  }

  public long getProcessTime() {
    removeSamples(System.nanoTime() - INTERVAL, _processingTime.navigableKeySet());
    OptionalDouble average = _processingTime.values().stream()
      .mapToLong(value -> value)
      .average();
    // An empty window gives an average of 0.
    return Math.round(average.orElse(0));
  }

  public long getProcessCounter() {
    return _counter.get();
  }

  void elementAdd() {
    long time = System.nanoTime();
    _backlog.incrementAndGet();
    _addRate.add(time);
    removeSamples(time - INTERVAL, _addRate);
  }

  long processStart() {
    long time = System.nanoTime();
    _backlog.decrementAndGet();
    _processingRate.add(time);
    removeSamples(time - INTERVAL, _processingRate);
    return time;
  }

  void processEnd(final long startTime) {
    long time = System.nanoTime();
    _processingTime.put(time, TimeUnit.NANOSECONDS.toMillis(time - startTime));
    _counter.incrementAndGet();
    removeSamples(time - INTERVAL, _processingTime.navigableKeySet());
  }

  private static void removeSamples(final long olderThan, final Deque<Long> samples) {
    Long first;
    // Stops at the first sample still inside the window, because samples are appended in time
    // order.
    while ((first = samples.peekFirst()) != null && first < olderThan) {
      samples.removeFirstOccurrence(first);
    }
  }

  private static void removeSamples(final long olderThan, final NavigableSet<Long> samples) {
    // headSet excludes the cutoff itself, so a sample exactly at the cutoff is kept.
    samples.headSet(olderThan).clear();
  }
}

package de.galbevo.firstspirit.report.tracking;

import java.util.Collection;

/**
 * The implementation of a tracking that does nothing.
 */
public class NullTrackerImpl implements Tracker, HitBuffer.FlushBufferCallback {

  /**
   * Does nothing, just returns <code>true</code>.
   *
   * @inheritDoc
   */
  @Override
  public boolean send(final Hit hit) {
    // Always reports success, so callers never retry or log a failure.
    return true;
  }

  @Override
  public void flush() {
  }

  @Override
  public void flush(final Collection<Hit> elements) {
  }
}

package de.galbevo.firstspirit.report.tracking;

/**
 * Interface for simple tracking objects. All possible tracking types are emitted with one simple
 * <code>send</code> method by just providing the corresponding hit.
 */
public interface Tracker {

  /**
   * Track the specified hit.
   *
   * @param hit  The hit to track.
   *
   * @return <code>true</code> on success, otherwise <code>false</code>.
   */
  boolean send(Hit hit);

  /**
   * Flushes all collected hits.
   */
  void flush();
}

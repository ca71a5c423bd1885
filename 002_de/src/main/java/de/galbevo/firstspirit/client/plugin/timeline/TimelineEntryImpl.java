/*
 * Stores a timestamp and an optional revision set through setters, orders entries by timestamp,
 * and compares equality on both fields.
 */
package de.galbevo.firstspirit.client.plugin.timeline;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.storage.Revision;

import java.util.Date;

/**
 * Simple {@link TimelineEntry} implementation, ordered by timestamp.
 */
public class TimelineEntryImpl implements TimelineEntry {

  private Date _timestamp;
  private Revision _revision;

  @Override
  public Date getTimestamp() {
    return _timestamp;
  }

  public void setTimestamp(Date timestamp) {
    _timestamp = timestamp;
  }

  @Override
  public Revision getRevision() {
    return _revision;
  }

  public void setRevision(Revision revision) {
    _revision = revision;
  }

  /**
   * Ordering ignores the revision, so two entries with equal timestamps compare as 0 even when
   * equals is false, and a sorted set keeps only one of them. A null timestamp on either side
   * causes an exception here.
   */
  @Override
  public int compareTo(TimelineEntry o) {
    return _timestamp.compareTo(o.getTimestamp());
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof TimelineEntryImpl
           && _timestamp.equals(((TimelineEntryImpl)obj).getTimestamp())
           && NullSafe.equal(_revision, ((TimelineEntryImpl)obj).getRevision());
  }

  @Override
  public int hashCode() {
    // A null revision contributes the constant 3 in place of a revision hash, so equal entries
    // with no revision still hash alike.
    return 0x13 ^ _timestamp.hashCode() ^ (_revision != null ? _revision.hashCode() : 3);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[timestamp=" + _timestamp + ", revision:" + _revision + ']';
  }
}

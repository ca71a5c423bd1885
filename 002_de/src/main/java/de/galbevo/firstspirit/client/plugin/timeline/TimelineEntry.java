/*
 * Defines a point on a timeline with a timestamp and an optional revision, plus a builder-style
 * Factory that produces TimelineEntryImpl instances. The static create shortcuts set one of the
 * two values, while builder() allows both to be set before create().
 */
package de.galbevo.firstspirit.client.plugin.timeline;

import de.galbevo.firstspirit.storage.Revision;

import java.util.Date;

/**
 * Very simple interface for objects that are aligned on a timeline.
 */
public interface TimelineEntry extends Comparable<TimelineEntry> {

  Date getTimestamp();

  Revision getRevision();

  /**
   * Each Factory instance holds mutable builder state, so calling create() twice on it yields two
   * separate entries with the same values.
   */
  public static class Factory {

    private Date _timestamp;
    private Revision _revision;
    
    public static Factory builder() {
      return new Factory();
    }
    
    public static TimelineEntry create(Date timestamp) {
      return new Factory().timestamp(timestamp).create();
    }
    
    public static TimelineEntry create(Revision revision) {
      return new Factory().revision(revision).create();
    }

    public Factory timestamp(Date timestamp) {
      _timestamp = timestamp;
      return this;
    }
    
    public Factory revision(Revision revision) {
      _revision = revision;
      return this;
    }
    
    /**
     * A revision takes precedence: its commit or creation time becomes the timestamp, and any
     * timestamp set on the builder is ignored. With neither value set, it throws
     * IllegalStateException.
     */
    public TimelineEntry create() {

      TimelineEntryImpl entry = new TimelineEntryImpl();
      if (_revision != null) {
        entry.setRevision(_revision);
        entry.setTimestamp(new Date(_revision.getCommitOrCreationTime()));
      } else if (_timestamp != null) {
        entry.setTimestamp(_timestamp);
      } else {
        throw new IllegalStateException("either revision or timestamp must be specified");
      }
      return entry;
    }
  }

}

/*
 * Mutable carrier for one revision entry: its ids, creation time, editor id and name, comment and
 * state, written through setters and read back through getters. Equality and hashing depend on _id
 * alone, so two entries with the same id compare equal even if every other field differs.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.storage.Revision;

/**
 * Data collector for contents of revision entries in the repository.
 */
public class RevisionEntryDTO implements ArchiveTransferable {
  private static final long serialVersionUID = 1L;

  private long _id;
  private long _archiveId;
  private long _revisionId;
  private long _creationTime;
  private long _editorId;
  private String _editor;
  private String _comment;
  private Revision.State _state;

  public long getId() {
    return _id;
  }

  public void setId(final long id) {
    this._id = id;
  }

  public long getArchiveId() {
    return _archiveId;
  }

  public void setArchiveId(final long archiveId) {
    this._archiveId = archiveId;
  }

  public long getRevisionId() {
    return _revisionId;
  }

  public void setRevisionId(final long revisionId) {
    this._revisionId = revisionId;
  }

  public long getCreationTime() {
    return _creationTime;
  }

  public void setCreationTime(final long creationTime) {
    this._creationTime = creationTime;
  }

  public long getEditorId() {
    return _editorId;
  }

  public void setEditorId(final long userId) {
    this._editorId = userId;
  }

  public String getEditor() {
    return _editor;
  }

  public void setEditor(final String editor) {
    this._editor = editor;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(final String comment) {
    this._comment = comment;
  }

  public Revision.State getState() {
    return _state;
  }
  public void setState(final Revision.State state) {
    this._state = state;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XOR of its high and low halves, matching equals, which
    // also looks only at _id. Example: id 5 hashes to 5.
    return (int) (_id ^ (_id >>> 32));
  }
  @Override
  public boolean equals(final Object obj) {
    // Uses instanceof, so a subclass instance with the same id is also equal. Entries whose setId
    // was never called all carry the default id 0 and are therefore equal to one another.
    return obj == this || (obj instanceof RevisionEntryDTO && this._id == ((RevisionEntryDTO)obj).getId());
  }
}

/*
 * Stores one archived revision record (creation time, editor, comment, state) as a Berkeley DB DPL
 * entity and converts it to and from RevisionEntryDTO. The DTO constructor and updateTransferable
 * copy the same eight fields in opposite directions. Equality and hashing use _id only.
 */
package de.galbevo.firstspirit.storage.archive;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import de.galbevo.firstspirit.manager.RevisionEntryDTO;
import de.galbevo.storage.Revision;

import java.io.Serializable;

@Entity
public class RevisionEntry implements Serializable, ArchiveEntity<RevisionEntryDTO> {

  private static final long serialVersionUID = 0L;

  /**
   * Assigned from the RevisionEntry sequence when an entity with a zero id is stored, so equals
   * treats all unsaved entries as equal.
   */
  @PrimaryKey(sequence = "RevisionEntry")
  private long _id;

  /**
   * Entries are found by archive and removed along with their Archive.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = Archive.class, onRelatedEntityDelete = DeleteAction.CASCADE)
  private long _archiveId;

  /**
   * Secondary index for finding archive entries by revision id; many entries may share one.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private long _revisionId;

  private long _creationTime;

  private long _editorId;

  private String _editor;

  private String _comment;

  private Revision.State _state;

  RevisionEntry() {
    // for serialization
  }

  RevisionEntry(final RevisionEntryDTO dto) {
    _id = dto.getId();
    _archiveId = dto.getArchiveId();
    _revisionId = dto.getRevisionId();
    _creationTime = dto.getCreationTime();
    _editorId = dto.getEditorId();
    _editor = dto.getEditor();
    _comment = dto.getComment();
    _state = dto.getState();
  }

  @Override
  public RevisionEntryDTO toTransferable() {
    final RevisionEntryDTO dto = new RevisionEntryDTO();
    updateTransferable(dto);
    return dto;
  }

  @Override
  public void updateTransferable(final RevisionEntryDTO obj) {
    obj.setId(_id);
    obj.setArchiveId(_archiveId);
    obj.setRevisionId(_revisionId);
    obj.setCreationTime(_creationTime);
    obj.setEditorId(_editorId);
    obj.setEditor(_editor);
    obj.setComment(_comment);
    obj.setState(_state);
  }

  @Override
  public int hashCode() {
    // The same fold as Long.hashCode: the upper and lower 32 bits are XORed.
    return (int) (_id ^ (_id >>> 32));
  }

  @Override
  public boolean equals(final Object obj) {
    return obj == this || obj instanceof RevisionEntry && _id == ((RevisionEntry) obj)._id;
  }
}

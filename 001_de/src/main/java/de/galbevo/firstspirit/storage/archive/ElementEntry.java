/*
 * Stores one archived element as a Berkeley DB Java Edition DPL entity and converts it to and from
 * ElementEntryDTO. The constructor copies every DTO field in, and toTransferable and
 * updateTransferable copy the same ten fields back out. Identity rests on the primary key _id
 * alone.
 */
package de.galbevo.firstspirit.storage.archive;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.ElementEntryDTO;

import java.io.Serializable;

@Entity
public class ElementEntry implements Serializable, ArchiveEntity<ElementEntryDTO> {

  private static final long serialVersionUID = 0L;

  /**
   * The DPL assigns the id from the sequence named ElementEntry when an entity with a zero id is
   * stored.
   */
  @PrimaryKey(sequence = "ElementEntry")
  private long _id;

  /**
   * Lets entries be queried by archive; deleting the related Archive deletes its entries too.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = Archive.class, onRelatedEntityDelete = DeleteAction.CASCADE)
  private long _archiveId;

  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private long _elementId;

  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private String _elementUid;

  private de.galbevo.firstspirit.manager.ElementEntry.Type _type;
  private Store.Type _storeType;
  private String _nodeTag;
  private String _parentPath;
  private String _uidPath;
  private long[] _revisionIds;

  ElementEntry() {
    // for serialization
  }

  ElementEntry(final ElementEntryDTO dto) {
    _id = dto.getId();
    _archiveId = dto.getArchiveId();
    _elementId = dto.getElementId();
    _elementUid = dto.getElementUid();
    _type = dto.getType();
    _storeType = dto.getStoreType();
    _nodeTag = dto.getNodeTag();
    _parentPath = dto.getParentPath();
    _uidPath = dto.getUidPath();
    _revisionIds = dto.getRevisionIds();
  }

  @Override
  public ElementEntryDTO toTransferable() {
    final ElementEntryDTO dto = new ElementEntryDTO();
    updateTransferable(dto);
    return dto;
  }

  @Override
  public void updateTransferable(final ElementEntryDTO obj) {
    obj.setId(_id);
    obj.setArchiveId(_archiveId);
    obj.setElementId(_elementId);
    obj.setElementUid(_elementUid);
    obj.setType(_type);
    obj.setStoreType(_storeType);
    obj.setNodeTag(_nodeTag);
    obj.setParentPath(_parentPath);
    obj.setUidPath(_uidPath);
    obj.setRevisionIds(_revisionIds);
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int the same way Long.hashCode does; for example, id 0x100000002
    // gives 1 ^ 2 = 3.
    return (int) (_id ^ (_id >>> 32));
  }

  @Override
  public boolean equals(final Object obj) {
    // Two entries that both still have id 0 compare equal, whatever their other fields hold.
    return obj == this || obj instanceof ElementEntry && _id == ((ElementEntry) obj)._id;
  }
}

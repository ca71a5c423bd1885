/*
 * Mutable bean that carries one element entry of an archive: its own id, the archive and element
 * ids, the element uid, the entry kind, the store type, a node tag, parent and uid paths, and
 * revision ids. Each field stays at its Java default until its setter is called. Identity rests
 * only on _id, so equals and hashCode ignore every other field.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.access.store.Store;

/**
 * DTO for an {@link ElementEntry}.
 */
public class ElementEntryDTO implements ArchiveTransferable
{
  private static final long serialVersionUID = 1L;

  private long _id;
  private long _archiveId;
  private long _elementId;
  private String _elementUid;
  private ElementEntry.Type _type;
  private Store.Type _storeType;

  // store-type specific information

  private String _nodeTag;
  private String _parentPath;

  private String _uidPath;
  /**
   * The setter keeps the caller's array reference and the getter hands that same reference back.
   */
  private long[] _revisionIds;

  public long getId()
  {
    return _id;
  }

  public void setId(final long id)
  {
    _id = id;
  }

  public long getArchiveId()
  {
    return _archiveId;
  }

  public void setArchiveId(final long archiveId)
  {
    _archiveId = archiveId;
  }

  public long getElementId()
  {
    return _elementId;
  }

  public void setElementId(final long elementId)
  {
    _elementId = elementId;
  }

  public String getElementUid()
  {
    return _elementUid;
  }

  public void setElementUid(final String elementUid)
  {
    _elementUid = elementUid;
  }

  public ElementEntry.Type getType()
  {
    return _type;
  }

  public void setType(final ElementEntry.Type type)
  {
    _type = type;
  }

  public Store.Type getStoreType()
  {
    return _storeType;
  }

  public void setStoreType(final Store.Type storeType)
  {
    _storeType = storeType;
  }

  public String getNodeTag()
  {
    return _nodeTag;
  }

  public void setNodeTag(final String nodeTag)
  {
    _nodeTag = nodeTag;
  }

  public String getParentPath()
  {
    return _parentPath;
  }

  public void setParentPath(final String parentPath)
  {
    _parentPath = parentPath;
  }

  public String getUidPath()
  {
    return _uidPath;
  }

  public void setUidPath(final String uidPath)
  {
    _uidPath = uidPath;
  }

  public long[] getRevisionIds()
  {
    return _revisionIds;
  }

  public void setRevisionIds(final long[] revisionIds)
  {
    _revisionIds = revisionIds;
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit id into an int by XOR of its high and low halves, as Long.hashCode does;
    // for example, id 0x100000002 gives 1 ^ 2 = 3.
    return (int) (_id ^ (_id >>> 32));
  }

  @Override
  public boolean equals(final Object obj)
    {
      // True for the same reference or for any ElementEntryDTO with the same id. Two entries whose
      // id was never set both hold 0, so they compare equal.
      return
        (obj == this) ||
        ((obj instanceof ElementEntryDTO) && (_id == ((ElementEntryDTO) obj).getId()));
    }
}

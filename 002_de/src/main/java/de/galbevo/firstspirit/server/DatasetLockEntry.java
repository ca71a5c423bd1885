/*
 * Lock entry of type DATASET that identifies a row by project, schema uid, entity type name and
 * entity id, and also records the session and user holding the lock.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.util.NullSafe;

public class DatasetLockEntry implements LockEntry
{
  private static final long serialVersionUID = 1L;

  private long _projectId;
  private String _schemaUid;
  private String _entityTypeName;
  private long _entityId;
  private long _sessionId;
  private long _userId;

  public DatasetLockEntry(long projectId, String schemaUid, String entityTypeName, long entityId, long sessionId, long userId)
  {
    _projectId = projectId;
    _schemaUid = schemaUid;
    _entityTypeName = entityTypeName;
    _entityId = entityId;
    _sessionId = sessionId;
    _userId = userId;
  }

  public long getSessionId()
  {
    return _sessionId;
  }

  public long getUserId()
  {
    return _userId;
  }

  public long getObjectId()
  {
    return _entityId;
  }

  public long getProjectId()
  {
    return _projectId;
  }

  public LockManager.LockType getObjectType()
  {
    return LockManager.LockType.DATASET;
  }

  public String getSchemaUid()
  {
    return _schemaUid;
  }

  public String getEntityTypeName()
  {
    return _entityTypeName;
  }

  /**
   * Session and user are ignored, so entries for the same row from different sessions are equal;
   * entity type and schema uid are compared null-safely.
   */
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    else if (o instanceof DatasetLockEntry)
    {
      DatasetLockEntry other = (DatasetLockEntry) o;
      if (_entityId != other._entityId)
      {
        return false;
      }
      if (_projectId != other._projectId)
      {
        return false;
      }
      return NullSafe.equal(_entityTypeName, other._entityTypeName) &&
        NullSafe.equal(_schemaUid, other._schemaUid);
    }
    else
    {
      return false;
    }
  }

  /**
   * Hashes only the project and entity ids, which equal entries always share; e.g. project 1 with
   * entity 2 gives 31*1+2 = 33.
   */
  public int hashCode()
  {
    int result = (int)(_projectId ^ (_projectId >>> 32));
    result = 31 * result + (int)(_entityId ^ (_entityId >>> 32));
    return result;
  }

  public String toString()
  {
    return _entityTypeName + '#' + _entityId;
  }
}

package de.galbevo.firstspirit.acl.bdb;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import de.galbevo.firstspirit.acl.File;

/**
 * @exclude
 * The persistent class <code>acl.bdb.FileEntity</code> represents a {@link File} as an entity in Berkeley DB.
 */
@Entity(version=4)
public class FileEntity
{
  /**
   * The path is the primary key, so storing a second entity with the same path replaces the first.
   */
  @PrimaryKey
  private String _path;

  private long _length;
  private long _lastModified;
  private long _crc32;
  private long _elementId;
  private String _elementUid;
  private String _elementTag;

  /**
   * Each file refers to one Acl by id. Deleting an Acl that files still reference is aborted
   * rather than cascaded.
   */
  @SecondaryKey(relate=Relationship.MANY_TO_ONE,
    relatedEntity= AclEntity.class,
    onRelatedEntityDelete= DeleteAction.ABORT)
  private long _acl;

  /**
   * A boxed Long so that "no last update" can be stored as null, which keeps such files out of
   * this secondary index.
   */
  @SecondaryKey(relate=Relationship.MANY_TO_ONE)
  private Long _lastUpdate;


  /**
   * Konvertiert einen File in die Dekorator-Klasse <code>acl.bdb.FileEntity</code>.
   *
   * @param file The instance of {@link de.galbevo.firstspirit.acl.File}, that convert to the <code>acl.bdb.FileEntity</code> decorator class.
   * @return The <code>acl.bdb.FileEntity</code> decorator class for the ACL file.
   */
  static FileEntity fromFile(File file)
  {
    FileEntity dpl = new FileEntity();
    dpl._path = file.getPath();
    dpl._length = file.getLength();
    dpl._lastModified = file.getLastModified();
    dpl._crc32 = file.getCrc32();
    dpl._elementId = file.getElementId();
    dpl._elementUid = file.getElementUid();
    dpl._elementTag = file.getElementTag();
    dpl._acl = file.getAcl();
    // The loop-free -1 check below is the only mapping between the primitive sentinel and null.
    long lastUpdate = file.getLastUpdate();
    // -1 marks a missing last update and is stored as null
    if (lastUpdate != -1L) {
      dpl._lastUpdate = lastUpdate;
    } else {
      dpl._lastUpdate = null;
    }
    return dpl;
  }


  String getPath()
  {
    return _path;
  }


  long getAcl()
  {
    return _acl;
  }


  long getElementId()
  {
    return _elementId;
  }


  void setPath(String path)
  {
    _path = path;
  }


  void setLength(long length)
  {
    _length = length;
  }


  void setLastModified(long lastModified)
  {
    _lastModified = lastModified;
  }


  void setCrc32(long crc32)
  {
    _crc32 = crc32;
  }


  void setElementId(long elementId)
  {
    _elementId = elementId;
  }


  void setElementUid(String elementUid)
  {
    _elementUid = elementUid;
  }


  void setElementTag(String elementTag)
  {
    _elementTag = elementTag;
  }


  void setAcl(long acl)
  {
    _acl = acl;
  }


  /**
   * Sets only the index value; unlike fromFile, no -1 to null mapping happens here.
   */
  void touchLastUpdate(long lastUpdate)
  {
    this._lastUpdate = lastUpdate;
  }

  File toFile() {
    final File file = new File();
    file.setPath(_path);
    file.setLength(_length);
    file.setLastModified(_lastModified);
    file.setCrc32(_crc32);
    file.setElementId(_elementId);
    file.setElementUid(_elementUid);
    file.setElementTag(_elementTag);
    file.setAcl(_acl);
    // Passes the boxed value through, so a stored null reaches File.touchLastUpdate as null.
    file.touchLastUpdate(_lastUpdate);
    return file;
  }
}

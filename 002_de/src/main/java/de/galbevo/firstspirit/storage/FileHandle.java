/*
 * Identifies a stored file by its type bytes, id, revision id and size, and gives that identity
 * value semantics. Both constructors copy the type into a byte array. equals, hashCode and
 * compareTo all use that array together with the three numbers, so the ordering agrees with
 * equality. Comparison sorts by id first, then by type, revision and size, comparing type bytes as
 * unsigned values.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Uniquely qualifies a file across revisions.
 *
 */
public class FileHandle implements Serializable, Comparable<FileHandle>
{

  private static final long serialVersionUID = 0x1L;


  private final byte[] _type;
  private final long _id;
  private final long _revisionId;
  private final long _size;
  /**
   * Lazily cached hash, where -1 marks it as not yet computed; a hash that happens to equal -1 is
   * therefore recomputed on every call.
   */
  private int _hash;


  public FileHandle(File file, long size)
  {
    _id = file.getId();
    _revisionId = file.getRevisionId();
    _type = new byte[file.getType().getLength()];
    file.getType().toByteArray(_type, 0);
    _size = size;
    _hash = -1;
  }


  public FileHandle(de.galbevo.storage.Type type, long id, long revisionId, long size)
  {
    _type = new byte[type.getLength()];
    type.toByteArray(_type, 0);
    _id = id;
    _revisionId = revisionId;
    _size = size;
    _hash = -1;
  }


  public de.galbevo.storage.Type getType()
  {
    return de.galbevo.storage.Type.createType(_type, 0, _type.length);
  }


  /**
   * Returns the internal array itself, so a caller that changes it changes this handle's equality,
   * its order and any hash not yet cached.
   */
  public byte[] getTypeBytes()
  {
    return _type;
  }


  public long getId()
  {
    return _id;
  }


  public long getRevisionId()
  {
    return _revisionId;
  }


  public long getSize()
  {
    return _size;
  }


  @Override
  public int hashCode()
  {
    if (_hash == -1)
    {
      _hash = new HashCodeBuilder().append(_type).append(_id).append(_revisionId).append(_size).toHashCode();
    }

    return _hash;
  }


  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof FileHandle)
    {
      FileHandle f = (FileHandle)obj;
      return f.getId() == _id && f.getRevisionId() == _revisionId && f.getSize() == _size && Arrays.equals(f.getTypeBytes(), _type);
    }
    return false;
  }


  public boolean sameType(FileHandle fileHandle)
  {
    return Arrays.equals(_type, fileHandle._type);
  }


  /**
   * Compares with relational operators rather than subtraction, whose result could overflow for
   * values far apart.
   */
  public static int compareLongs(long a, long b)
  {
    return a == b ? 0 : a > b ? 1 : -1;
  }


  public static int compareBytes(byte[] a, byte[] b, int start, int end)
  {
    for (int i = start; i < end; ++i)
    {
      byte ai = a[i];
      byte bi = b[i];

      if (ai != bi)
      {
        // Masking with 0xFF compares bytes as unsigned: 0x80 (signed -128) against 0x01 gives 128
        // > 1, so the result is 1.
        return (ai & 0xFF) > (bi & 0xFF) ? 1 : -1;
      }
    }

    return 0;
  }


  public static int compareTypeBytes(byte[] a, byte[] b)
  {
    // Both arrays need at least four bytes, or compareBytes throws ArrayIndexOutOfBoundsException.
    // The first four bytes decide before length does: {0,0,0,1} against {0,0,0,1,5} ties on them,
    // then returns -1 for the shorter array.
    int result = compareBytes(a, b, 0, 4);
    if (result != 0)
    {
      return result;
    }

    if (a.length != b.length)
    {
      return a.length > b.length ? 1 : -1;
    }

    // Bytes after the fourth are compared only when the lengths are equal.
    if (a.length > 4)
    {
      result = compareBytes(a, b, 4, a.length);
    }

    return result;
  }


  @Override
  public int compareTo(FileHandle f)
  {
    int result = compareLongs(_id, f.getId());
    if (result != 0)
    {
      return result;
    }

    result = compareTypeBytes(_type, f.getTypeBytes());
    if (result != 0)
    {
      return result;
    }

    result = compareLongs(_revisionId, f.getRevisionId());
    if (result != 0)
    {
      return result;
    }

    result = compareLongs(_size, f.getSize());
    if (result != 0)
    {
      return result;
    }

    return 0;
  }


  public String toDebugString()
  {
    return "{id=" + getId() + ", revision=" + getRevisionId() + ", type=" + getType().toDebugString() + '}';
  }


}

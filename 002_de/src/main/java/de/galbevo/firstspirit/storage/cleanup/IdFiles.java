/*
 * Collects the file handles of one id, grouped into deques by base type, and tracks how many
 * handles it holds and whether the id is a fixed one. The first add or remove binds the id, after
 * that any handle with another id is rejected, and clear() unbinds it for reuse. Emptied deques
 * are dropped from the map, so isEmpty() and a size of zero agree.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class IdFiles {
  /**
   * Shared by every instance and returned for absent base types, so callers must not add to what
   * getBaseTypeFiles returns.
   */
  private final static Deque<FileHandle> EMPTY_DEQUE = new ArrayDeque<FileHandle>();

  private final HashMap<Type, Deque<FileHandle>> _baseType2Files = new HashMap<Type, Deque<FileHandle>>();

  private long _id = -1;
  private int _size = 0;
  private boolean _fixedId = false;

  public long getId() {
    return _id;
  }

  public boolean isFixedId() {
    return _fixedId;
  }

  public int getSize() {
    return _size;
  }

  public void clear() {
    _baseType2Files.clear();
    _id = -1;
    _size = 0;
    _fixedId = false;
  }

  public boolean isEmpty() {
    return _baseType2Files.isEmpty();
  }

  public void add(final FileHandle file) {
    checkSetId(file);

    final Deque<FileHandle> files = getFiles(file.getType(), true);
    // ArrayDeque.add either returns true or throws, so the size grows by one for each handle
    // added.
    if (files.add(file)) {
      ++_size;
    }
  }

  public void remove(final FileHandle file) {
    checkSetId(file);

    final Deque<FileHandle> files = getFiles(file.getType(), false);
    if (files != null) {
      if (files.remove(file)) {
        --_size;
      }

      if (files.isEmpty()) {
        _baseType2Files.remove(file.getType().getBaseType());
      }
    }
  }

  /**
   * Walks the deque of lastFile's base type from its tail and removes handles that have lastFile's
   * id and pass sameType, stopping at the first one that fails. For a deque [a, b, c] where only b
   * and c match, it returns [b, c] in their original order and leaves [a].
   */
  public Deque<FileHandle> removeLastFileRevisions(FileHandle lastFile) {
    final Deque<FileHandle> revisions = new ArrayDeque<FileHandle>();
    final Deque<FileHandle> files = getFiles(lastFile.getType(), false);

    if (files != null) {
      for (Iterator<FileHandle> iterator = files.descendingIterator(); iterator.hasNext(); ) {
        final FileHandle fh = iterator.next();
        if (fh.getId() == lastFile.getId() && fh.sameType(lastFile)) {
          iterator.remove();
          --_size;
          if (files.isEmpty()) {
            _baseType2Files.remove(fh.getType().getBaseType());
          }
          revisions.addFirst(fh);
        } else {
          break;
        }
      }
    }
    return revisions;
  }

  private Deque<FileHandle> getFiles(final Type type, boolean create) {
    Deque<FileHandle> files = _baseType2Files.get(type.getBaseType());
    if (files == null && create) {
      files = new ArrayDeque<FileHandle>();
      _baseType2Files.put(type.getBaseType(), files);
    }
    return files;
  }

  /**
   * Returns the map's live key set, which changes as handles are added or removed.
   */
  public Set<Type> getBaseTypes() {
    return _baseType2Files.keySet();
  }

  public Deque<FileHandle> getBaseTypeFiles(Type type) {
    final Deque<FileHandle> files = _baseType2Files.get(type.getBaseType());
    if (files != null) {
      return files;
    }
    return EMPTY_DEQUE;
  }

  public Collection<Deque<FileHandle>> getFiles() {
    return _baseType2Files.values();
  }

  /**
   * The value -1 means unbound, so the first handle's id is taken and checked against
   * File.ALL_FIXED_IDS; a later mismatch throws IllegalArgumentException.
   */
  private void checkSetId(final FileHandle file) {
    if (_id == -1) {
      _id = file.getId();

      for (final Long fixedId : File.ALL_FIXED_IDS) {
        if (_id == fixedId) {
          _fixedId = true;
          break;
        }
      }
    } else if (_id != file.getId()) {
      throw new IllegalArgumentException("Wrong file id: " + file.getId() + ", current id is " + _id);
    }
  }
}

/*
 * Records how a node's child list changed between revisions (children added, removed, or moved
 * from one index to another) and writes this to a binary stream and reads it back. Callers fill
 * the three collections through the add methods. save writes a release flag and then three
 * sections, each tagged with a one-byte flag and holding only node ids, plus the old and new index
 * for moves. The nested PersistenceUtil reads the sections in the same order and turns ids back
 * into element infos through a caller-supplied map. importChangeDetail rewrites every stored
 * element info with its node id translated through a mapping.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChildrenChangeDetailImpl extends RevisionChangeDetailImpl implements ChildrenChangeDetail {

  private static final long serialVersionUID = 0L;

  /**
   * Shared loader with no state of its own, used to rebuild instances from the format written by
   * save.
   */
  static final RevisionChangePersistenceUtil<ChildrenChangeDetailImpl> PERSISTENCE_UTIL = new PersistenceUtil();

  /**
   * One-byte markers that come before each section in the stream; save writes their low byte, and
   * load compares the byte it reads, cast back to a char.
   */
  private static final char ADDED_FLAG     = 'a';
  private static final char REMOVED_FLAG   = 'r';
  private static final char REORDERED_FLAG = 'o';

  /**
   * Set once at construction and written first by save, so load must read it before any section.
   */
  private final boolean                                      _release;
  private final List<BasicElementInfo>                       _addedElements;
  private final List<BasicElementInfo>                       _removedElements;
  /**
   * Keyed by element info, so reordering the same element twice keeps only the last old/new index
   * pair.
   */
  private       Map<BasicElementInfo, Pair<Integer, Integer>> _reorderedElements;

  public ChildrenChangeDetailImpl(final boolean release) {
    _release = release;
    _addedElements = new ArrayList<BasicElementInfo>();
    _removedElements = new ArrayList<BasicElementInfo>();
    _reorderedElements = new HashMap<BasicElementInfo, Pair<Integer, Integer>>();
  }

  public ChangeType getChangeType() {
    return ChangeType.CHILDREN;
  }

  public boolean isRelease() {
    return _release;
  }

  /**
   * Null infos are ignored; load relies on this by passing null for ids missing from its map, so
   * those ids drop out without notice.
   */
  public void addAddedElement(final BasicElementInfo elementInfo) {
    if (elementInfo != null) {
      _addedElements.add(elementInfo);
    }
  }

  public List<BasicElementInfo> getAddedElements() {
    return Collections.unmodifiableList(_addedElements);
  }

  public void addRemovedElement(final BasicElementInfo elementInfo) {
    if (elementInfo != null) {
      _removedElements.add(elementInfo);
    }
  }

  public List<BasicElementInfo> getRemovedElements() {
    return Collections.unmodifiableList(_removedElements);
  }

  /**
   * The pair holds oldIndex then newIndex, and save writes them in that order.
   */
  public void addReorderedElement(final BasicElementInfo elementInfo, final int oldIndex, final int newIndex) {
    if (elementInfo != null) {
      _reorderedElements.put(elementInfo, Pair.create(oldIndex, newIndex));
    }
  }

  public Map<BasicElementInfo, Pair<Integer, Integer>> getReorderedElements() {
    return Collections.unmodifiableMap(_reorderedElements);
  }

  @Override
  public void save(final DataOutput out) throws IOException {
    out.writeBoolean(_release);

    out.writeByte(ADDED_FLAG);
    saveElements(getAddedElements(), out);

    out.writeByte(REMOVED_FLAG);
    saveElements(getRemovedElements(), out);

    out.writeByte(REORDERED_FLAG);
    final Map<BasicElementInfo, Pair<Integer, Integer>> elementInfo2PositionChange = getReorderedElements();
    // Entries come out in HashMap iteration order, so they are written in no particular order;
    // each entry takes one long id and two ints.
    out.writeInt(elementInfo2PositionChange.size());
    for (Map.Entry<BasicElementInfo, Pair<Integer, Integer>> entry : elementInfo2PositionChange.entrySet()) {
      out.writeLong(entry.getKey().getNodeId());
      out.writeInt(entry.getValue().getKey());
      out.writeInt(entry.getValue().getValue());
    }
  }

  @Override
  public Collection<BasicElementInfo> getElements() {
    // An element found in more than one collection appears once, as decided by BasicElementInfo's
    // equality.
    final Set<BasicElementInfo> elements = new HashSet<BasicElementInfo>();
    elements.addAll(getAddedElements());
    elements.addAll(getRemovedElements());
    elements.addAll(getReorderedElements().keySet());
    return elements;
  }

  /**
   * @param idMapping a map mapping old ids to corresponding node ids in the current store.
   */
  @Override
  public void importChangeDetail(final Dict<Long, Long> idMapping) {
    // The copies are built before clearing because getAddedElements returns a view of
    // _addedElements, and clearing first would leave nothing to copy. Each copy keeps every field
    // except the node id, which is looked up in idMapping.
    final List<BasicElementInfo> addedElements = new ArrayList<BasicElementInfo>();
    for (BasicElementInfo info : getAddedElements()) {
      addedElements.add(new BasicElementInfoImpl(info.getStoreType(), info.getNodeTag(), idMapping.get(info.getNodeId()), info.getUid(), info.getRevisionId()));
    }

    _addedElements.clear();
    _addedElements.addAll(addedElements);

    final List<BasicElementInfo> removedElements = new ArrayList<BasicElementInfo>();
    for (BasicElementInfo info : getRemovedElements()) {
      removedElements.add(new BasicElementInfoImpl(info.getStoreType(), info.getNodeTag(), idMapping.get(info.getNodeId()), info.getUid(), info.getRevisionId()));
    }
    _removedElements.clear();
    _removedElements.addAll(removedElements);

    final Map<BasicElementInfo, Pair<Integer, Integer>> reorderedElements = new HashMap<BasicElementInfo, Pair<Integer, Integer>>();
    for (Map.Entry<BasicElementInfo, Pair<Integer, Integer>> info2IndexEntry : getReorderedElements().entrySet()) {
      final BasicElementInfo info = info2IndexEntry.getKey();
      // The old/new index pair is reused as is; only the key's node id is remapped.
      reorderedElements.put(new BasicElementInfoImpl(info.getStoreType(), info.getNodeTag(), idMapping.get(info.getNodeId()), info.getUid(), info.getRevisionId()), info2IndexEntry.getValue());
    }
    _reorderedElements.clear();
    _reorderedElements.putAll(reorderedElements);
  }

  // ====================================  Helper methods  ====================================

  private void saveElements(final List<BasicElementInfo> elements, final DataOutput out) throws IOException {
    // Only node ids are stored, as a count followed by one long per element; for example, two
    // elements take 4 + 8 + 8 = 20 bytes.
    out.writeInt(elements.size());
    for (BasicElementInfo elementInfo : elements) {
      out.writeLong(elementInfo.getNodeId());
    }
  }

  private static final class PersistenceUtil implements RevisionChangePersistenceUtil<ChildrenChangeDetailImpl> {

    @Override
    public ChildrenChangeDetailImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
      final boolean release = in.readBoolean();
      final ChildrenChangeDetailImpl childrenChange = new ChildrenChangeDetailImpl(release);

      // Each section is read only if its flag byte matches. save always writes all three sections
      // in the order added, removed, reordered, so a stream from save passes every check.
      char flag = (char)in.readByte();
      if (ADDED_FLAG == flag) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
          final long id = in.readLong();
          final BasicElementInfo elementInfo = elementInfos.get(id);
          childrenChange.addAddedElement(elementInfo);
        }
      }
      flag = (char)in.readByte();
      if (REMOVED_FLAG == flag) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
          final long id = in.readLong();
          final BasicElementInfo elementInfo = elementInfos.get(id);
          childrenChange.addRemovedElement(elementInfo);
        }
      }
      flag = (char)in.readByte();
      if (REORDERED_FLAG == flag) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
          final long id = in.readLong();
          final BasicElementInfo elementInfo = elementInfos.get(id);
          // The old position is read before the new one, matching the order save writes them.
          final int oldPos = in.readInt();
          final int newPos = in.readInt();
          childrenChange.addReorderedElement(elementInfo, oldPos, newPos);
        }
      }
      return childrenChange;
    }
  }
}

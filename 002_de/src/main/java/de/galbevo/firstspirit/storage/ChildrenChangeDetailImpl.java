/*
 * Records how the children of an element changed, as lists of added and removed elements plus a
 * map of moved elements to their old and new positions, and writes or reads that record in a fixed
 * binary layout. Callers fill it through the add methods, which drop null elements. save writes
 * the release flag and three flagged sections, and the nested loader reads them back in the same
 * order, looking node ids up in a map of known element infos. importChangeDetail swaps every
 * element for a copy with a remapped node id.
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
   * Shared loader instance; it is the read side of save and must change together with it.
   */
  static final RevisionChangePersistenceUtil<ChildrenChangeDetailImpl> PERSISTENCE_UTIL = new ChildrenChangeDetailImpl.PersistenceUtil();

  /**
   * Section markers written as single bytes before each block; the loader expects them in the
   * order added, removed, reordered.
   */
  private static final char ADDED_FLAG = 'a';
  private static final char REMOVED_FLAG = 'r';
  private static final char REORDERED_FLAG = 'o';

  private final boolean _release;
  private final List<BasicElementInfo> _addedElements;
  private final List<BasicElementInfo> _removedElements;
  // we lose the information, if a child element has moved multiple times
  private Map<BasicElementInfo, Pair<Integer, Integer>> _reorderedElements;

  public ChildrenChangeDetailImpl(boolean release) {
    super();
    _release = release;
    _addedElements = new ArrayList<BasicElementInfo>();
    _removedElements = new ArrayList<BasicElementInfo>();
    _reorderedElements = new HashMap<BasicElementInfo, Pair<Integer, Integer>>();
  }

  @Override
  public ChangeType getChangeType() {
    // Fixed type; this class only describes CHILDREN changes.
    return ChangeType.CHILDREN;
  }

  public boolean isRelease() {
    return _release;
  }

  public void addAddedElement(final BasicElementInfo elementInfo) {
    if (elementInfo == null) {
      return;
    }
    this._addedElements.add(elementInfo);
  }

  @Override
  public List<BasicElementInfo> getAddedElements() {
    return Collections.unmodifiableList(_addedElements);
  }

  public void addRemovedElement(final BasicElementInfo elementInfo) {
    if (elementInfo == null) {
      return;
    }
    this._removedElements.add(elementInfo);
  }

  @Override
  public List<BasicElementInfo> getRemovedElements() {
    return Collections.unmodifiableList(_removedElements);
  }

  public void addReorderedElement(final BasicElementInfo elementInfo, int oldIndex, int newIndex) {
    if (elementInfo == null) {
      return;
    }
    // A second call for the same element replaces its pair, e.g. (2,5) followed by (5,1) leaves
    // only (5,1).
    this._reorderedElements.put(elementInfo, Pair.create(oldIndex, newIndex));
  }

  @Override
  public Map<BasicElementInfo, Pair<Integer, Integer>> getReorderedElements() {
    return Collections.unmodifiableMap(_reorderedElements);
  }

  /**
   * {@inheritDoc}
   * <p>In addition to the superclass, also write the information, whether the change was a release.</p>
   */
  @Override
  public void save(DataOutput out) throws IOException {
    // Layout: boolean release, then 'a' with an int count and one long node id per added element,
    // 'r' likewise for removed ones, and 'o' with a count and, per entry, a long id and two ints
    // for old and new position.
    out.writeBoolean(_release);

    out.writeByte(ADDED_FLAG);
    saveElements(getAddedElements(), out);

    out.writeByte(REMOVED_FLAG);
    saveElements(getRemovedElements(), out);

    out.writeByte(REORDERED_FLAG);
    Map<BasicElementInfo, Pair<Integer, Integer>> elementInfo2PositionChange = getReorderedElements();
    out.writeInt(elementInfo2PositionChange.size());
    for (Map.Entry<BasicElementInfo, Pair<Integer, Integer>> entry : elementInfo2PositionChange.entrySet()) {
      out.writeLong(entry.getKey().getNodeId());
      out.writeInt(entry.getValue().getKey());
      out.writeInt(entry.getValue().getValue());
    }

  }

  @Override
  public Collection<BasicElementInfo> getElements() {
    // A fresh, modifiable set, so an element that was both removed and re-added, or also moved,
    // appears only once.
    Set<BasicElementInfo> elements = new HashSet<BasicElementInfo>();
    elements.addAll(getAddedElements());
    elements.addAll(getRemovedElements());
    elements.addAll(getReorderedElements().keySet());
    return elements;
  }

  @Override
  public void importChangeDetail(Dict<Long, Long> idMapping) {
    // New lists are built from the unmodifiable views first and only then copied into the fields,
    // since clearing a list while iterating its view would break the loop.
    List<BasicElementInfo> addedElements = new ArrayList<BasicElementInfo>();
    for (BasicElementInfo info : getAddedElements()) {
      // Copies keep store type, tag, uid and revision id; only the node id goes through idMapping.
      addedElements.add(new BasicElementInfoImpl(info.getStoreType(), info.getNodeTag(), idMapping.get(info.getNodeId()), info.getUid(), info.getRevisionId()));
    }
    _addedElements.clear();
    _addedElements.addAll(addedElements);

    List<BasicElementInfo> removedElements = new ArrayList<BasicElementInfo>();
    for (BasicElementInfo info : getRemovedElements()) {
      removedElements.add(new BasicElementInfoImpl(info.getStoreType(), info.getNodeTag(), idMapping.get(info.getNodeId()), info.getUid(), info.getRevisionId()));
    }
    _removedElements.clear();
    _removedElements.addAll(removedElements);

    Map<BasicElementInfo, Pair<Integer, Integer>> reorderedElements = new HashMap<BasicElementInfo, Pair<Integer, Integer>>();
    for (Map.Entry<BasicElementInfo, Pair<Integer, Integer>> info2IndexEntry : getReorderedElements().entrySet()) {
      BasicElementInfo info = info2IndexEntry.getKey();
      reorderedElements.put(new BasicElementInfoImpl(info.getStoreType(), info.getNodeTag(), idMapping.get(info.getNodeId()), info.getUid(), info.getRevisionId()), info2IndexEntry.getValue());
    }
    _reorderedElements.clear();
    _reorderedElements.putAll(reorderedElements);
  }

  private void saveElements(final List<BasicElementInfo> elements, final DataOutput out) throws IOException {
    // The count equals the list size, which already excludes nulls because the add methods reject
    // them.
    out.writeInt(elements.size());
    for (BasicElementInfo elementInfo : elements) {
      out.writeLong(elementInfo.getNodeId());
    }
  }

  private static final class PersistenceUtil implements RevisionChangePersistenceUtil<ChildrenChangeDetailImpl> {

    @Override
    public ChildrenChangeDetailImpl load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
      final boolean release = in.readBoolean();
      final ChildrenChangeDetailImpl childrenChange = new ChildrenChangeDetailImpl(release);

      char flag = (char) in.readByte();
      if (ADDED_FLAG == flag) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
          final long id = in.readLong();
          // Ids missing from elementInfos give null, which addAddedElement silently drops, so the
          // loaded list can be shorter than count.
          final BasicElementInfo elementInfo = elementInfos.get(id);
          childrenChange.addAddedElement(elementInfo);
        }
      }
      flag = (char) in.readByte();
      if (REMOVED_FLAG == flag) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
          final long id = in.readLong();
          final BasicElementInfo elementInfo = elementInfos.get(id);
          childrenChange.addRemovedElement(elementInfo);
        }
      }
      flag = (char) in.readByte();
      if (REORDERED_FLAG == flag) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
          final long id = in.readLong();
          final BasicElementInfo elementInfo = elementInfos.get(id);
          // Both positions are read even when the element is unknown, keeping the stream aligned
          // for the next entry.
          final int oldPos = in.readInt();
          final int newPos = in.readInt();
          childrenChange.addReorderedElement(elementInfo, oldPos, newPos);
        }
      }

      return childrenChange;
    }

  }
}

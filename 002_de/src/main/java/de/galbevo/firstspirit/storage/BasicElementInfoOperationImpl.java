package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operation whose element set is the regular elements plus subclass-supplied additional ones,
 * persisted as a single list of node ids.
 */
public abstract class BasicElementInfoOperationImpl extends RevisionOperationImpl<BasicElementInfo> {
  private static final long serialVersionUID = 0L;

  public BasicElementInfoOperationImpl(RevisionOperation.OperationType type) {
    super(type);
  }

  public abstract List<BasicElementInfo> getAdditionalElements();

  /**
   * {@inheritDoc}
   * <p/>Overridden to add the elements that represents a release.
   *
   * @return a set containing the elements that were part of this operation
   */
  @SuppressWarnings("unchecked")
  @Override
  public final Collection<BasicElementInfo> getElements() {
    // The set merges both groups, so an element that is both regular and additional appears once.
    final Set<BasicElementInfo> elements = new HashSet<BasicElementInfo>(super.getElements());
    elements.addAll(getAdditionalElements());
    return Collections.unmodifiableSet(elements);
  }

  @Override
  public void importOperation(Dict<Long, Long> idMapping) {
    // Remaps ids for both regular and additional elements, because getElements() includes both.
    for (BasicElementInfo elementInfo : getElements()) {
      ((BasicElementInfoImpl) elementInfo).setNewNodeId(idMapping);
    }
  }

  /**
   * {@inheritDoc}
   * <p/>Overridden to save the nodeIDs of the added elements in addition to the normal, related elements.
   *
   * @param out the stream to scribble onto
   */
  @Override
  public void save(DataOutput out) throws IOException {
    final List<BasicElementInfo> additionalElements = getAdditionalElements();
    final Collection<BasicElementInfo> elements = super.getElements();
    // Additional ids are written first; the reader splits the list by position, so this order must
    // match loadElements and its additionalCount.
    out.writeInt(elements.size() + additionalElements.size());

    for (BasicElementInfo additionalElement : additionalElements) {
      out.writeLong(additionalElement.getNodeId());
    }

    for (BasicElementInfo elementInfo : elements) {
      out.writeLong(elementInfo.getNodeId());
    }

  }


  public static class BasicElementInfoPersistanceUtil {

      /**
       * @param additionalCount warning this number has to be figured out by using {@link BasicElementInfoOperationImpl#getAdditionalElements()} and {@link List#size()}
       */
      public List<BasicElementInfoImpl> loadElements(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos, RevisionOperationImpl operation, int additionalCount) throws IOException {
        // The first additionalCount ids go back as additional elements, the rest are re-added to
        // the operation. Example: count 3, additionalCount 1 gives one additional element and two
        // regular ones. Ids missing from elementInfos are skipped but still take their position.
        final int count = in.readInt();
        final List<BasicElementInfoImpl> additionalElements = new ArrayList<BasicElementInfoImpl>();
        for (int i = 0; i < count; i++) {
          final BasicElementInfoImpl info = elementInfos.get(in.readLong());
          if (info != null) {
              if (i < additionalCount) {
                  additionalElements.add(info);
              } else {
                  operation.addElement(info);
              }
          }
        }

        return additionalElements;
      }
  }
}

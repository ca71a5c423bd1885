package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link CreateOperation}.
 */
public class CreateOperationImpl extends RevisionOperationImpl<BasicElementInfo> implements CreateOperation {

  private static final long serialVersionUID = 0;
  
  /**
   * Class identifier written when saving.
   */
  static final int CID_CREATE = 49;

  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();
    
  /**
   * The root created element (if multiple get created you can go further down)
   */
  private BasicElementInfoImpl _createRootElement;
    
  /**
   * Parent node on which the root created element was attached.
   */
  private BasicElementInfoImpl _parent;

  /**
   * Default Constructor.
   */
  public CreateOperationImpl() {
    super(OperationType.CREATE);
  }

  @Override
  public BasicElementInfo getCreatedElement() {
    return _createRootElement;
  }

  @Override
  public BasicElementInfo getParent() {
    return _parent;
  }

  /**
   * Sets the parent on which the creation occurred.
   *
   * @param parent The parent element
   */
  public void setParent(BasicElementInfoImpl parent) {
    _parent = parent;
  }

  /**
   * Sets the root created element.
   *
   * @param createdElement rooted created object
   */
  public void setCreatedRootElement(BasicElementInfoImpl createdElement) {
    _createRootElement = createdElement;
  }

  /**
   * Adds another created element as part of the tree created from the root
   * node and the parent.
   *
   * @param createdElement The created element.
   */
  public void addCreatedElement(BasicElementInfo createdElement) {
    addElement(createdElement);
  }

  @Override
  public Collection<BasicElementInfo> getElements() {
    // A copy that adds the root and parent; either one is left out when unset.
    Set<BasicElementInfo> elements = new HashSet<BasicElementInfo>(super.getElements());
    if (_createRootElement != null) {
      elements.add(_createRootElement);
    }
    if (_parent != null) {
      elements.add(_parent);
    }
    return Collections.unmodifiableSet(elements);
  }

  @Override
  public void importOperation(final Dict<Long, Long> idMapping) {
    // Covers the root and the parent as well, because it goes through the overriding getElements.
    // Each element must be a BasicElementInfoImpl or the cast fails.
    for (final BasicElementInfo elementInfo : getElements()) {
      ((BasicElementInfoImpl)elementInfo).setNewNodeId(idMapping);
    }
  }

  @Override
  public void save(final DataOutput out) throws IOException {
    // Without a root nothing at all is written, not even the class identifier. A missing parent
    // is written as id -1, which the loader skips, leaving the parent unset.
    if (_createRootElement == null) return;
    out.writeByte(CID_CREATE); // class identifier
    Collection<BasicElementInfo> elements = super.getElements();
    // Example: three child elements give a count of 5, written as root id, parent id and then the
    // three child ids.
    out.writeInt(elements.size() + 2); // number of elements including created and parent and the children of the created nodes.
    // WARN: the order matters on loading: the created element comes first, the parent element second.
    out.writeLong(_createRootElement.getNodeId()); // created element id
    out.writeLong(_parent != null ? _parent.getNodeId() : -1); // parent id
    for (final BasicElementInfo elementInfo : elements) {
      out.writeLong(elementInfo.getNodeId());
    }
  }

  private static final class PersistenceUtil implements RevisionActionPersistanceUtil<CreateOperationImpl> {
    public CreateOperationImpl load(DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
      CreateOperationImpl deleteAction = new CreateOperationImpl();
      in.readByte();
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        // Ids that cannot be found in elementInfos are skipped. Position still decides the role,
        // so a missing root leaves the root unset and does not shift the other ids into its place.
        final BasicElementInfoImpl info = elementInfos.get(in.readLong());
        if (info != null) {
          switch (i) {
            case 0: deleteAction.setCreatedRootElement(info); break;
            case 1: deleteAction.setParent(info); break;
            default: deleteAction.addCreatedElement(info);
          }          
        }
      }
      return deleteAction;
    }
  }

}

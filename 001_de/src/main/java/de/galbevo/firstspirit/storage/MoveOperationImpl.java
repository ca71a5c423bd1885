/*
 * Records a move operation as three element references: the moved element, its source parent and
 * its target parent. Each reference is saved as a flag character followed by a node id, with -1
 * for a missing reference. The nested loader reads three flag-id pairs, resolves each id through
 * the supplied element map and passes the element to the setter named by its flag. getElements
 * gathers the distinct references, and importOperation remaps their node ids from them.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the {@link MoveOperation} interface.
 */
public class MoveOperationImpl extends RevisionOperationImpl<BasicElementInfo> implements MoveOperation {
	private static final long serialVersionUID = 0L;

  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

  /**
   * Flag characters written as single bytes before each id. The loader dispatches on the flag, so
   * it does not depend on the order in which save writes the pairs.
   */
  private static final char SOURCE_PARENT_FLAG = 's';
  private static final char TARGET_PARENT_FLAG = 't';
  private static final char MOVED_ELEMENT_FLAG = 'm';


  private BasicElementInfo _movedElement;
	private BasicElementInfo _sourceParent;
	private BasicElementInfo _targetParent;

	public MoveOperationImpl() {
    super(OperationType.MOVE);
  }

	@Override
  public BasicElementInfo getMovedElement() {
		return _movedElement;
	}

	public void setMovedElement(final BasicElementInfo movedElement) {
		_movedElement = movedElement;
	}

    public BasicElementInfo getSourceParent() {
		return _sourceParent;
	}

	public void setTargetParentElement(final BasicElementInfo targetParent) {
		_targetParent = targetParent;
	}

	@Override
  public BasicElementInfo getTargetParent() {
		return _targetParent;
	}

	public void setSourceParentElement(final BasicElementInfo sourceParent) {
		_sourceParent = sourceParent;
	}

	@Override
	public Collection<BasicElementInfo> getElements() {
		// Being a set, the null references collapse into one null entry and equal elements appear
		// only once; callers must skip the null, as importOperation does.
		final Set<BasicElementInfo> elements = new HashSet<>();
		elements.add(_movedElement);
		elements.add(_targetParent);
		elements.add(_sourceParent);
		return elements;
	}

	/**
	 * Each element is cast to BasicElementInfoImpl, so an element of another kind fails here; a
	 * null slot is skipped.
	 */
	@Override
	public void importOperation(final Dict<Long, Long> idMapping) {
		for (BasicElementInfo elementInfo : getElements()) {
			if (elementInfo != null) {
				((BasicElementInfoImpl)elementInfo).setNewNodeId(idMapping);
			}
		}
	}
	
  /**
   * {@inheritDoc}
   */
  @Override
  public void save(final DataOutput out) throws IOException {
    out.writeByte(SOURCE_PARENT_FLAG);
    out.writeLong((_sourceParent != null) ? _sourceParent.getNodeId() : -1);
    out.writeByte(TARGET_PARENT_FLAG);
    out.writeLong((_targetParent != null) ? _targetParent.getNodeId() : -1);
    out.writeByte(MOVED_ELEMENT_FLAG);
    out.writeLong((_movedElement != null) ? _movedElement.getNodeId() : -1);
  }

  private static final class PersistenceUtil implements RevisionActionPersistanceUtil<MoveOperationImpl> {
    @Override
    public MoveOperationImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
      final MoveOperationImpl moveAction = new MoveOperationImpl();
      // Exactly three pairs are read. Within each call the flag byte is read before its id,
      // because Java evaluates arguments from left to right.
      handleFlag((char) in.readByte(), in.readLong(), moveAction, elementInfos);
      handleFlag((char) in.readByte(), in.readLong(), moveAction, elementInfos);
      handleFlag((char) in.readByte(), in.readLong(), moveAction, elementInfos);
      return moveAction;
    }

    private void handleFlag(final char flag, final long id, final MoveOperationImpl moveAction, final Map<Long, BasicElementInfoImpl> elementInfos) {
      final BasicElementInfo elementInfo = elementInfos.get(id);
      // An id with no entry in the map, such as -1 when no element has that id, leaves the
      // reference null.
      if (elementInfo == null) {
        return;
      }
      // An unrecognized flag is ignored, so that reference stays unset.
      switch (flag) {
        case SOURCE_PARENT_FLAG: moveAction.setSourceParentElement(elementInfo); break;
        case TARGET_PARENT_FLAG: moveAction.setTargetParentElement(elementInfo); break;
        case MOVED_ELEMENT_FLAG: moveAction.setMovedElement(elementInfo); break;
      }
    }
  }

}

/*
 * Records a create operation: the root of the created elements, its parent, and further created
 * elements kept by the superclass, and stores them as a flat list of node ids. getElements merges
 * the root and the parent into the superclass elements, and importOperation remaps node ids for
 * all of them. save writes a marker byte, a count, the root id, the parent id and then the added
 * ids. The nested loader reads them back by position and looks each id up in a supplied map.
 */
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

public class CreateOperationImpl extends RevisionOperationImpl<BasicElementInfo> implements
		CreateOperation {

	private static final long serialVersionUID = 0;

	/**
	 * Shared loader that rebuilds operations from the layout written by save.
	 */
	static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

	/**
	 * Root of the created elements; while it is null, save writes nothing at all.
	 */
	private BasicElementInfoImpl _createRootElement;
	private BasicElementInfoImpl _parent;


	public CreateOperationImpl() {
		super(OperationType.CREATE);
	}

	/**
	 * {@inheritDoc}
	 */
	public BasicElementInfo getCreatedElement() {
		return _createRootElement;
	}

	/**
	 * {@inheritDoc}
	 */
	public BasicElementInfo getParent() {
		return _parent;
	}

	public void setParent(BasicElementInfoImpl parent) {
		_parent = parent;
	}

	public void setCreatedRootElement(final BasicElementInfoImpl createdElement) {
		_createRootElement = createdElement;
	}

	public void addCreatedElement(final BasicElementInfo createdElement) {
		addElement(createdElement);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<BasicElementInfo> getElements() {
		// Adds the root and the parent to the elements from the superclass; either one is left
		// out when unset.
		Set<BasicElementInfo> elements = new HashSet<>(super.getElements());
		if (_createRootElement != null) {
			elements.add(_createRootElement);
		}
		if (_parent != null) {
			elements.add(_parent);
		}
		return Collections.unmodifiableSet(elements);
	}

	@Override
	public void importOperation(Dict<Long, Long> idMapping) {
		// Uses the overriding getElements, so the root and the parent are remapped along with the
		// added elements; the cast means only BasicElementInfoImpl instances may be held here.
		for (final BasicElementInfo elementInfo : getElements()) {
			((BasicElementInfoImpl)elementInfo).setNewNodeId(idMapping);
		}
	}

	@Override
	public void save(DataOutput out) throws IOException {
		// Without a root, not even the marker byte is written, so the caller's stream gets no
		// entry for this operation.
		if (_createRootElement == null) {
			return;
		}
		out.writeByte((byte)'1');
		// Takes the superclass elements rather than the override, so the root and the parent are
		// written once, in their fixed slots, and not again among the added ids.
		final Collection<BasicElementInfo> elements = super.getElements();
		// The count includes the root and the parent, so the loader sees the element ids as the
		// first two entries, then the added ones. A missing parent is written as id -1.
		out.writeInt(elements.size() + 2);
		out.writeLong(_createRootElement.getNodeId());
		out.writeLong(_parent != null ? _parent.getNodeId() : -1);
		for (final BasicElementInfo elementInfo: elements) {
			out.writeLong(elementInfo.getNodeId());
		}
	}

	final static private class PersistenceUtil implements RevisionActionPersistanceUtil<CreateOperationImpl> {
		@Override
		public CreateOperationImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
			final CreateOperationImpl deleteAction = new CreateOperationImpl();
			// Skips the marker byte written by save.
			in.readByte();
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Ids missing from the map are skipped, but i still advances, so slots 0 and 1
				// keep their root and parent meaning; a parent written as -1 with no map entry
				// leaves the parent null.
				final BasicElementInfoImpl info = elementInfos.get(in.readLong());
				if (info != null) {
					switch (i) {
					case 0:
						deleteAction.setCreatedRootElement(info);
						break;
					case 1:
						deleteAction.setParent(info);
						break;
					default:
						deleteAction.addCreatedElement(info);
					}
				}
			}
			return deleteAction;
		}
	}


}

/*
 * Keeps one extra element for a release-type revision operation and exposes it both directly and
 * as a list. Subclasses decide how released elements are added and store them through
 * setAdditionalElement.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReleaseOperationImpl extends BasicElementInfoOperationImpl {
	private static final long serialVersionUID = 0L;
	private BasicElementInfoImpl _additionalElement;

	/**
	 * Constructs a new object with the given type.
	 *
	 * @param type the operation type of this object
	 */
	public AbstractReleaseOperationImpl(final RevisionOperation.OperationType type) {
		super(type);
	}

	public abstract void addReleasedElement(BasicElementInfoImpl additionalElement);

	@Override
	final BasicElementInfoImpl getAdditionalElement() {
		return _additionalElement;
	}

	@Override
	public final List<BasicElementInfo> getAdditionalElements() {
		// The list is created with room for one entry and always holds exactly one, so a field
		// that was never set gives a one-element list containing null, not an empty list.
		final ArrayList<BasicElementInfo> result = new ArrayList<BasicElementInfo>(1);
		result.add(_additionalElement);
		return result;
	}

	protected void setAdditionalElement(final BasicElementInfoImpl additionalElement) {
		_additionalElement = additionalElement;
	}

}

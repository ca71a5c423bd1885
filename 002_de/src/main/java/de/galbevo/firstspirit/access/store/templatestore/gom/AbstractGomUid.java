package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

/**
 * Base of GOM elements that refer to an element by its uid (attribute <code>uid</code>).
 */
public abstract class AbstractGomUid extends AbstractGomElement {

	private static final long serialVersionUID = 1L;

	private String _uid;

	@GomDoc(description = "The uid of the referenced element.", since = "5.2")
	@Mandatory
	public String getUid() {
		return _uid;
	}

	public void setUid(final String uid) {
		_uid = uid;
	}

	@Override
	public String toString() {
		// A missing uid prints as "uid=null", so the output always shows which element is
		// incomplete.
		return getGomElementTag() + "[uid=" + _uid + ']';
	}
}

/*
 * Holds one reference name that points at a content-store node, written under the CONTENT tag. The
 * name is parsed through ReferenceName.valueOf in the string constructor or set directly. getUid
 * and name turn it back into a string, and getUidType pairs it with the content UID type so the
 * reference can be looked up. verify rejects a missing name, while validate performs no store
 * lookup here.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.common.text.ReferenceName;

/**
 * Name referencing a content node
 *
 */
@GomDoc(description = "Name referencing a content node.", since = "4.2")
public class GomContentReferenceEntry extends AbstractGomElement implements GomCheckable, GomUidProviding, GomUidTypeProviding {

	private static final long serialVersionUID = 0;
	public final static String TAG = "CONTENT";


	private de.galbevo.firstspirit.common.text.ReferenceName _name;


	/**
	 * Minimal constructor.
	 */
	public GomContentReferenceEntry(String name) {
		_name = ReferenceName.valueOf(name);
	}

	/**
	 * Empty constructor for Gom instantiation.
	 */
	public GomContentReferenceEntry() {
	}


	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * The actual reference name.
	 */
	@Mandatory
	@GomDoc(description = "The actual reference name.", since = "4.2")
	public ReferenceName getName() {
		return _name;
	}

	/**
	 * set {@link #getName()}
	 */
	public void setName(ReferenceName _name) {
		this._name = _name;
	}

	@Override
	public IDProvider.UidType getUidType() {
		return Content2.UID_TYPE;
	}

	@Override
	public String getUid() {
		// The name must be set, since getName() is dereferenced directly and a null name raises a
		// NullPointerException.
		return getName().toString();
	}


	@Override
	public int hashCode() {
		// Only the name feeds the hash, so entries that are equal by name also hash alike, which
		// keeps this consistent with equals.
		return 11 + 31 * Objects.hashCode(_name);
	}

	@Override
	public boolean equals(Object o) {
		// A subclass instance with the same name never compares equal, because the runtime classes
		// must match exactly.
		return o == this
				|| (o != null && o.getClass() == getClass() && _name.equals(((GomContentReferenceEntry) o)._name));
	}


	@Override
	public void verify() throws IllegalStateException {
		if (getName() == null) {
			throw new IllegalStateException("The reference name must be set.");
		}
	}

	@Override
	public void validate(Context context) throws GomValidationError {
	}


	// non gom

	/**
	 * @return the {@link #getName()} as {@link String}
	 */
	public String name() {
		return getName().toString();
	}

}

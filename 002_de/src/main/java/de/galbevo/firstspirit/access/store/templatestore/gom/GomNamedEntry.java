/*
 * Models a list entry identified by its name, which also serves as its uid. With no default tag,
 * the tag comes from the two-argument constructor. verify throws when the name is unset, while
 * validate accepts every state.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

/**
 * List entry that has a name.
 *
 * @since 4.0
 */
@GomDoc(description = "List entry that has a name.", since = "4.0")
public class GomNamedEntry extends AbstractGomElement implements
	GomCheckable,
	GomUidProviding {
	private static final long serialVersionUID = 1L;

	private String _name;

	public GomNamedEntry(String tag, String name) {
		setGomElementTag(tag);

		_name = name;
	}

	public GomNamedEntry() {
		// empty.
	}

	@Override
	protected String getDefaultTag() {
		// Null, so an entry built with the no-argument constructor has no tag unless one is set.
		return null;
	}

	@GomDoc(description = "The name.", since = "3.0")
	@Mandatory
	public String getName() {
		return _name;
	}

	@Override
	public String getUid() {
		// Renaming the entry therefore changes its uid.
		return getName();
	}

	/**
	 * Sets the name.
	 */
	public void setName(String name) {
		this._name = name;
	}

	@Override
	public void validate(final Context context) throws GomValidationError {
	}

	@Override
	public void verify() throws IllegalStateException {
		if (getName() == null) {
			throw new IllegalStateException("The name must be set.");
		}
	}
}

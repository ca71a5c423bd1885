/*
 * Describes a table view under the tag VIEW by a view name and a foreign key attribute name, both
 * of which verify requires. Equality and the hash code depend on the key alone, so two views with
 * different names but the same key count as equal and collapse to one in hash-based collections.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;

/**
 * View table view definition parameterized with a name and foreign key attribute name.
 *
 * @since 3.1
 */
@GomDoc(description = "View table view definition parameterized with a name and foreign key attribute name.",
		since = "3.1")
public class GomTableView extends AbstractGomLangInfoProvider {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "VIEW";
	private String _name;
	private String _key;

	public GomTableView() {
	}

    public GomTableView(final String name, final String key) {
        super();
        this._name = name;
        this._key = key;
    }

    @Override
	protected String getDefaultTag() {
		return TAG;
	}

	@GomDoc(description = "The view's name.", since = "4.0")
	@Mandatory
	public String getName() {
		return _name;
	}

	public void setName(final String name) {
		this._name = name;
	}

	@GomDoc(description = "The foreign key attribute name.", since = "4.0")
	@Mandatory
	public String getKey() {
		return _key;
	}

	public void setKey(final String key) {
		this._key = key;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof GomTableView) {
			final GomTableView other = (GomTableView)obj;
			// The name is not compared, so only the foreign key decides equality.
			return Objects.equal(getKey(), other.getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
        // The hash is built from the key alone, which keeps it consistent with equals.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(7);
        hashCodeBuilder.append(getKey());
		return hashCodeBuilder.toHashCode();
	}

	@Override
	public void verify() throws IllegalStateException {
		// The name is checked before the key, so when both are missing the error reports the
		// missing name.
		if (getName() == null) {
			throw new IllegalStateException("Must provide a name!");
		}
		if (getKey() == null) {
			throw new IllegalStateException("Must provide a foreign key!");
		}
	}

}

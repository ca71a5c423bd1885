package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.HashCodeBuilder;

/**
 * A generic parameter (CMS_PARAM).
 *
 * @since FirstSpirit 2.0
 */
@GomDoc(
        description = "Container for CMS_PARAM definitions.",
        since = "2.0")
public class GomGenericParam extends AbstractGomElement implements GomCheckable {

    private static final long serialVersionUID = 1L;

    private String _name;

    private String _value;

    private String _default;

    private String _hidden;

    private String _label;

    @Override
    protected String getDefaultTag() {
        // A null default tag means this element is written under whatever tag its container
        // assigns.
        return null;
    }

    /**
     * Returns the name of the parameter.
     *
     * @return The name of the parameter.
     */
    @GomDoc(
            description = "The name of the parameter.",
            since = "2.0")
    @Mandatory
    public String getName() {
        return _name;
    }

    /**
     * Sets the name of the parameter.
     *
     * @param name The name to use.
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Returns the default designation, or "0" if none is set.
     *
     * @return The default designation, never <code>null</code>.
     */
    public String getDefaultNotNull() {
        // A null value is normalised to "0" so that a missing value and an explicit "0" compare
        // equal in equals() and hashCode().
        return this._default == null ? "0" : this._default;
    }

    /**
     * Returns whether the parameter is designed to act as default.
     *
     * @return If to act as default.
     */
    @GomDoc(
            description = "Designate the param to act as default.",
            since = "2.0")
    public String getDefault() {
        return this._default;
    }

    /**
     * Sets whether the parameter should act as default.
     *
     * @param dflt If to act as default.
     */
    public void setDefault(String dflt) {
        this._default = dflt;
    }

    /**
     * Returns the hidden designation, or "0" if none is set.
     *
     * @return The hidden designation, never <code>null</code>.
     */
    public String getHiddenNotNull() {
        return this._hidden == null ? "0" : this._hidden;
    }

    /**
     * Returns whether the parameter should be hidden.
     *
     * @return If to be hidden.
     */
    @GomDoc(
            description = "Designate the param to be hidden.",
            since = "2.0")
    public String getHidden() {
        return this._hidden;
    }

    /**
     * Sets whether the parameter should be hidden.
     *
     * @param hidden If to hide.
     */
    public void setHidden(String hidden) {
        this._hidden = hidden;
    }

    /**
     * Returns the parameters value.
     *
     * @return The parameters value.
     */
    @GomDoc(
            description = "The value bound to the param.",
            since = "2.0")
    public String getValue() {
        return _value;
    }

    /**
     * Sets the parameters value.
     *
     * @param value The value to use.
     */
    public void setValue(String value) {
        this._value = value;
    }

    /**
     * Returns the parameters label.
     *
     * @return The label to use.
     */
    @GomDoc(
            description = "The label to be used.",
            since = "2.0")
    public String getLabel() {
        return _label;
    }

    /**
     * Sets the parameters label.
     *
     * @param label The label to use.
     */
    public void setLabel(String label) {
        this._label = label;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof GomGenericParam) {
            final GomGenericParam other = (GomGenericParam) obj;
            // Default and hidden are compared through their not-null forms, so unset equals "0".
            // Name, value and label are compared null-safely. This must stay consistent with
            // hashCode().
            return match(getName(), other.getName()) && match(getValue(), other.getValue()) && match(getLabel(), other.getLabel()) && match(getDefaultNotNull(), other.getDefaultNotNull())
                    && match(getHiddenNotNull(), other.getHiddenNotNull());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // This uses the same five fields and the same "0" normalisation as equals(), so equal
        // parameters hash equally.
        return new HashCodeBuilder(7).append(getName()).append(getValue()).append(getLabel()).append(getDefaultNotNull()).append(getHiddenNotNull()).toHashCode();
    }

    private boolean match(final String s1, final String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equals(s2);
    }

    @Override
    public void verify() throws IllegalStateException {
        // Only the name is required; value, label, default and hidden may all be null.
        if (getName() == null) {
            throw new IllegalStateException("Must provide name for a parameter!");
        }
    }

	@Override
	public void validate(Context context) throws GomValidationError {
		// nothing todo here
	}
}

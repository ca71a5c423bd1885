/*
 * Holds a named set of generic parameters for an inline link editor configuration. Each
 * setCms_Param call appends one parameter, and getParams filters them by name without regard to
 * case. Equality and hash code depend only on the parameters, not on the name, while verify only
 * requires the name.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.HashCodeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Container for configurations of inline editors.
 */
public class GomInplaceLinkConfig extends AbstractGomElement implements GomCheckable {

    private static final long serialVersionUID = 1L;

    private String _name;

    private List<GomGenericParam> _cmsParams;

    @Override
    protected String getDefaultTag() {
        return null;
    }

    /**
     * The name of the configuration.
     */
    @GomDoc(
            description = "The name of the configuration.",
            since       = "2.0"
    )
    @Mandatory
    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        this._name = name;
    }

    /** @deprecated use {@link #getParams(String...)} instead. */
    @GomDoc(
            description = "Link configuration parameter.",
            since       = "2.0"
    )
    @Deprecated
    public GomGenericParam getCms_Param() {
        // Returns null no matter how many parameters were added through the setter.
        return null;
    }

    /** Adds parameter, used to build link configuration. */
    public void setCms_Param(final GomGenericParam param) {
        // The list is created with the first parameter, so null means none were added; duplicates
        // are kept, in call order.
        if (_cmsParams == null) {
            _cmsParams = new ArrayList<>();
        }
        _cmsParams.add(param);
    }

    /** Used to collect the parameters from given names. */
    public List<GomGenericParam> getParams(final String...names) {
        if (_cmsParams == null) {
            // With no parameters the result is an empty list, whatever names are asked for.
            return Collections.emptyList();
        }
        final ArrayList<GomGenericParam> params = new ArrayList<>();
        for (final GomGenericParam param : _cmsParams) {
            if (acceptsParam(param.getName(), names)) {
                params.add(param);
            }
        }
        return params;
    }

    /** Used to check whether <code>paramName</code> is a suitable configuration parameter name. */
    private boolean acceptsParam(final String paramName, final String...names) {
        // No names, or a null array, accepts every parameter; for example getParams() returns all
        // of them in insertion order.
        if (names == null || names.length == 0) {
            return true;
        }
        for (final String name : names) {
            // Names match without regard to case, so a parameter named Target is returned for
            // getParams("target").
            if (paramName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof GomInplaceLinkConfig) {
            final GomInplaceLinkConfig other = (GomInplaceLinkConfig) o;
            // getParams() with no names yields all of the other object's parameters, or an empty
            // list if it has none.
            final List<GomGenericParam> params = other.getParams();
            // Sizes must match and each own parameter must be contained in the other list, so
            // order does not matter. When this object has no parameters the result is false,
            // unless the identity check above already returned true.
            if (_cmsParams == null || _cmsParams.size() != params.size()) {
                return false;
            }
            for (final GomGenericParam param : _cmsParams) {
                if (!params.contains(param)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing a HashSet copy makes the result independent of parameter order, in line with
        // equals, which also ignores order.
        return new HashCodeBuilder(7).append(_cmsParams == null ? null : new HashSet<>(_cmsParams)).toHashCode();
    }

    @Override
    public void verify() throws IllegalStateException {
        if (getName() == null) {
            throw new IllegalStateException("Must provide a name for inner link configurations!");
        }
    }

    @Override
    public void validate(final Context context) throws GomValidationError {
    }

}

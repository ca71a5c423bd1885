/*
 * Stores a named activity with a list of allowed and a list of forbidden entries. equals and
 * hashCode both use all three fields.
 */
package de.galbevo.firstspirit.acl;

import de.galbevo.common.util.HashCodeBuilder;

import java.io.Serializable;
import java.util.List;

/**
 * ACL-Aktivität
 */
public class Activity implements Serializable {

    private static final long serialVersionUID = -383025644029848519L;

    private String _name;

    private List<String> _allowed;

    private List<String> _forbidden;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public List<String> getAllowed() {
        return _allowed;
    }

    public void setAllowed(List<String> allowed) {
        _allowed = allowed;
    }

    public List<String> getForbidden() {
        return _forbidden;
    }

    public void setForbidden(List<String> forbidden) {
        _forbidden = forbidden;
    }

    @Override
    public int hashCode() {
        // Appends name, allowed and forbidden in the same order that equals compares them.
        return new HashCodeBuilder().append(_name).append(_allowed).append(_forbidden).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Activity) {
            Activity activity = (Activity) obj;
            // The receiver's three fields must be non-null, because equals is called on them
            // directly. List equality requires the same elements in the same order.
            return _name.equals(activity.getName()) && _allowed.equals(activity.getAllowed())
                    && _forbidden.equals(activity.getForbidden());
        }

        return false;
    }
}

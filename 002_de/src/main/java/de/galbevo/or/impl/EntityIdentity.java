/*
 * Pairs an identifier with a gid as a value object. Equality needs both fields to match, and the
 * hash uses only the gid, which is consistent with that equality.
 */
package de.galbevo.or.impl;

import de.galbevo.common.util.Objects;

import java.io.Serializable;
import java.util.UUID;

public class EntityIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    public IdentifierImpl identifier;
    public UUID gid;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        final EntityIdentity that = (EntityIdentity) other;

        // The double negations cancel out, so this is true only when both the gids and the
        // identifiers are equal, with nulls allowed.
        return !(!Objects.equal(gid, that.gid)) && !(!Objects.equal(identifier, that.identifier));
    }

    @Override
    public int hashCode() {
        return gid != null ? gid.hashCode() : 0;
    }
}

/*
 * Command carrying an entity identifier and a map of values, passed to a CommandHandler by double
 * dispatch through accept; equality and hashing depend on the identifier alone, so two commands
 * for the same identifier with different values are equal.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Identifier;

import java.util.Collections;
import java.util.Map;

public class ReleaseCommand extends AbstractCommand {
    private static final long serialVersionUID = 0L;

    private final Identifier _identifier;
    private final Map<String, Object> _changes;

    ReleaseCommand(final Identifier identifier, final Map<String, Object> values) {
        _identifier = identifier;
        _changes = values;
    }

    public Identifier getIdentifier() {
        return _identifier;
    }

    public Map<String, Object> getValues() {
        // Read-only view over the map passed to the constructor, so later changes to that map
        // still show through here.
        return Collections.unmodifiableMap(_changes);
    }

    @Override
    public void accept(final CommandHandler handler) throws ORException {
        handler.handle(this);
    }

    @Override
    public int getSortOrder() {
        return 80;
    }

    @Override
    public int hashCode() {
        // Shift binds tighter than XOR, so the identifier hash is shifted left by 16 bits before
        // being combined with the constant; equal identifiers therefore give equal hashes, as
        // equals requires.
        return 0x3a7a3cdd ^ _identifier.hashCode() << 16;
    }

    @Override
    public boolean equals(final Object o) {
        return (this == o) || (o != null) && o instanceof ReleaseCommand && _identifier.equals(((ReleaseCommand) o)._identifier);
    }

    @Override
    public String toString() {
        return "Release command: " + _identifier;
    }
}

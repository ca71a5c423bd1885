/*
 * Command that carries only an identifier and is passed to a CommandHandler through accept; two
 * instances are equal when their identifiers are equal, and the hash follows the identifier hash,
 * so equal commands hash alike.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Identifier;

public class ReleaseN2MRelationCommand extends AbstractCommand {
    private static final long serialVersionUID = 1L;

    private final Identifier _identifier;

    ReleaseN2MRelationCommand(final Identifier identifier) {
        _identifier = identifier;
    }

    @Override
    public void accept(final CommandHandler handler) throws ORException {
        handler.handle(this);
    }

    @Override
    public int getSortOrder() {
        // Fixed order key, higher than the 80 of ReleaseCommand and the 40 of
        // RemoveN2MRelationCommand.
        return 90;
    }

    public Identifier getIdentifier() {
        return _identifier;
    }

    @Override
    public int hashCode() {
        return _identifier.hashCode() + 91731;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || o instanceof ReleaseN2MRelationCommand && _identifier.equals(((ReleaseN2MRelationCommand) o)._identifier);
    }

    @Override
    public String toString() {
        return super.toString() + '{' + _identifier + '}';
    }
}

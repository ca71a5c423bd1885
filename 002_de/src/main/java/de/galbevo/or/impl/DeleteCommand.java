/*
 * A command that deletes one entity, identified by its Identifier, and that can also carry changed
 * system values. Visiting it dispatches to the handler's DeleteCommand overload, and its sort
 * order is 50.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Identifier;

import java.util.Map;

public class DeleteCommand extends AbstractCommand {

    private static final long serialVersionUID = 0L;

    private final Identifier _identifier;
    private final Map<String, Object> _changedSystemValues;

    DeleteCommand(Identifier identifier, Map<String, Object> changedValues) {
        super();

        _identifier = identifier;
        _changedSystemValues = changedValues;
    }

    public Identifier getIdentifier() {
        return _identifier;
    }

    /**
     * @return changed system attributes
     */
    public Map<String, Object> getChangedSystemValues() {
        return _changedSystemValues;
    }

    public void accept(CommandHandler handler) throws ORException {
        handler.handle(this);
    }

    public int getSortOrder() {
        return 50;
    }

    @Override
    public String toString() {
        return "Delete command: " + _identifier;
    }

    @Override
    public int hashCode() {
        // The identifier's hash is shifted 16 bits left and XORed with a fixed constant, so the
        // low 16 bits of the result come from the constant alone.
        return 0xf9d49341 ^ (_identifier.hashCode() << 16);
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the identifier. Two deletes of the same entity with different
        // system values are equal.
        return this == o || o != null && o instanceof DeleteCommand && _identifier.equals(((DeleteCommand) o)._identifier);
    }
}

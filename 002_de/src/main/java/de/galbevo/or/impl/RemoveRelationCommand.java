/*
 * Records the removal of a named foreign-key relation from a source entity as a command that a
 * CommandHandler processes through accept. It can also carry a child entity to delete along with
 * the relation. The source is kept only as an identifier and is looked up in a session on demand.
 * The target and the cascade child are transient references, so serialization does not write them.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Identifier;

public class RemoveRelationCommand extends RelationCommand {
    private static final long serialVersionUID = 0L;
    private final Identifier _sourceId;
    private final String _foreignKeyName;
    private final transient EntityImpl _target;
    private final transient EntityImpl _childForCascadingDelete;
    private final boolean _isCascadingDelete;

    RemoveRelationCommand(final Identifier source, final String foreignKeyName, final EntityImpl childForCascadingDelete, final EntityImpl target) {
        _sourceId = source;
        _foreignKeyName = foreignKeyName;
        _target = target;
        _childForCascadingDelete = childForCascadingDelete;
        // The cascade flag is fixed at construction: passing a non-null child makes this a
        // cascading delete.
        _isCascadingDelete = _childForCascadingDelete != null;
    }

    public Identifier getIdentifier() {
        return _sourceId;
    }

    public String getForeignKeyName() {
        return _foreignKeyName;
    }

    public EntityImpl getChildForCascadingDelete() {
        return _childForCascadingDelete;
    }

    public boolean isCascadingDelete() {
        return _isCascadingDelete;
    }

    @Override
    public EntityImpl getSource(final SessionImpl session) {
        // Looks the live entity up on every call, so the result depends on the session passed in.
        return session.find(_sourceId);
    }

    @Override
    public EntityImpl getTarget(final SessionImpl session) {
        return _target;
    }

    @Override
    public int hashCode() {
        // Shift binds tighter than XOR, so this computes sourceHash ^ (keyHash << 12). It uses the
        // same two fields as equals, so equal commands hash alike.
        return _sourceId.hashCode() ^ _foreignKeyName.hashCode() << 12;
    }

    @Override
    public boolean equals(final Object o) {
        // Requires the exact class, so a subclass instance never compares equal. The target and
        // cascade child are ignored, so two removals of the same key from the same source are
        // equal.
        return o == this ||
                o != null && o.getClass() == RemoveRelationCommand.class &&
                        equals((RemoveRelationCommand) o);
    }

    public boolean equals(final RemoveRelationCommand o) {
        return _sourceId.equals(o._sourceId) && _foreignKeyName.equals(o._foreignKeyName);
    }

    @Override
    public void accept(final CommandHandler handler) throws ORException {
        handler.handle(this);
    }

    @Override
    public int getSortOrder() {
        return 40;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("RemoveRelationCommand: ");
        builder.append(_sourceId).append(" -> ").append(_foreignKeyName);
        // The target may be null, in which case the text ends at the key name, e.g.
        // "RemoveRelationCommand: id -> fk".
        if(_target != null) {
            builder.append(" -> ").append(_target.getIdentifier());
        }
        return builder.toString();
    }


}

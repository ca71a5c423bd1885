/*
 * Pairs two RemoveRelationCommand objects with a table name; the source is the first command's
 * source and the target is the second command's source. Equality treats the pair as unordered and
 * ignores the table name, and handlers receive the command through double dispatch in accept.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;

import java.util.ArrayList;
import java.util.List;

public class RemoveN2MRelationCommand extends RelationCommand {
    private static final long serialVersionUID = 0L;

    private final String _tableName;
    private final List<RemoveRelationCommand> _commands;

    RemoveN2MRelationCommand(final String tableName, final RemoveRelationCommand command1, final RemoveRelationCommand command2) throws ORException {
        _tableName = tableName;
        _commands = new ArrayList<RemoveRelationCommand>(2);
        _commands.add(command1);
        _commands.add(command2);
    }

    public String getTableName() {
        return _tableName;
    }

    public List<RemoveRelationCommand> getCommands() {
        // The internal list is returned as is, so changes made through it alter this command, its
        // hash and its equality.
        return _commands;
    }

    @Override
    public void accept(final CommandHandler handler) throws ORException {
        handler.handle(this);
    }

    @Override
    public EntityImpl getSource(SessionImpl session) {
        return _commands.get(0).getSource(session);
    }

    @Override
    public EntityImpl getTarget(SessionImpl session) {
        return _commands.get(1).getSource(session);
    }

    @Override
    public int getSortOrder() {
        return 40;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(256);
        buffer.append("RemoveN2MRelationCommand: ");
        // Null entries are skipped, and every appended command is followed by ", ", including the
        // last one.
        for (Command command : _commands) {
            if (command != null) {
                buffer.append(command);
                buffer.append(", ");
            }
        }
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        // XOR is symmetric, so a command built with its two parts swapped hashes the same,
        // matching the order-free equals.
        return ((_commands.get(0).hashCode()) ^ (_commands.get(1).hashCode()));
    }

    @Override
    public boolean equals(final Object o) {
        // Exact class comparison means an instance of a subclass never equals this one.
        return (o == this) || (o != null) && (o.getClass() == RemoveN2MRelationCommand.class) && equals((RemoveN2MRelationCommand) o);
    }

    private boolean equals(final RemoveN2MRelationCommand o) {
        return (_commands.get(0).equals(o._commands.get(0))) && (_commands.get(1).equals(o._commands.get(1))) ||
                (_commands.get(0).equals(o._commands.get(1))) && (_commands.get(1).equals(o._commands.get(0)));
    }
}

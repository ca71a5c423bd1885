/*
 * Joins two relation creations on the same link table into one n-to-m relation command. The two
 * commands are sorted when the object is built, and source and target are the targets of the first
 * and second command in that order. equals accepts the pair in either order, and the XOR hash
 * gives the same value for both orders.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateN2MRelationCommand extends RelationCommand
{
    private static final long serialVersionUID = 0L;

    private final List<CreateRelationCommand> _commands;

    CreateN2MRelationCommand(final CreateRelationCommand command1, final CreateRelationCommand command2) throws ORException
    {
        // Commands on different tables are rejected with ORException.
        if (!(command1.getTableName().equals(command2.getTableName())))
        {
            throw new ORException("The two commands (" + command1 + ", " + command2 + ") are not compatible");
        }

        this._commands = new ArrayList<CreateRelationCommand>(2);
        _commands.add(command1);
        _commands.add(command2);
        // Both commands share SORT_ORDER_CREATE_RELATION, so their hashCode decides the order. For
        // example, with hashes 9 and 4, the command whose hash is 4 comes first.
        Collections.sort(_commands);
    }

    public List<CreateRelationCommand> getCommands()
    {
        return _commands;
    }

    public void accept(CommandHandler commandProcessor) throws ORException
    {
        commandProcessor.handle(this);
    }

    public EntityImpl getSource(final SessionImpl session)
    {
        return _commands.get(0).getTarget(session);
    }

    public EntityImpl getTarget(final SessionImpl session)
    {
        return _commands.get(1).getTarget(session);
    }

    public String toString()
    {
        final StringBuilder buffer = new StringBuilder(256);

        buffer.append("Create N2M relation command: ");
        for (final Command command : _commands) {
            if (command != null) {
                buffer.append(command).append(", ");
            }
        }
        return buffer.toString();
    }

    /**
     * Two n-to-m commands are ordered by their first commands only; any other command is ordered
     * by sort order alone.
     */
    public int compareTo(final Command o)
    {
        if (o instanceof CreateN2MRelationCommand)
        {
            return _commands.get(0).compareTo(((CreateN2MRelationCommand) o)._commands.get(0));
        }
        return compare(this.getSortOrder(), o.getSortOrder());
    }

    public int hashCode()
    {
        return _commands.get(0).hashCode() ^ _commands.get(1).hashCode();
    }

    public boolean equals( final Object o )
    {
        return o == this || (o != null
                && o.getClass() == CreateN2MRelationCommand.class
                && equals( (CreateN2MRelationCommand) o ));
    }

    public int getSortOrder()
    {
        return SORT_ORDER_CREATE_N_TO_M_RELATION;
    }

    private boolean equals(final CreateN2MRelationCommand o)
    {
        return (_commands.get(0).equals(o._commands.get(0)) && _commands.get(1).equals(o._commands.get(1)))
                ||
                (_commands.get(0).equals(o._commands.get(1)) && _commands.get(1).equals(o._commands.get(0)));
    }
}

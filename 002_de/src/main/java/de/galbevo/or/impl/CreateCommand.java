/*
 * Command to insert a new entity of a named type, carrying a numeric id and the attribute values
 * by name; it sorts with SORT_ORDER_CREATE and calls the handler's create overload.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;

import java.util.Map;

public class CreateCommand extends AbstractCommand
{
	private static final long serialVersionUID = 0L;

	private final int _id;
	private final String _entityTypeName;
	private final Map<String,Object> _values;

	/* package */ CreateCommand(final String entityTypename, final int id, final Map<String, Object> values)
	{
		this._entityTypeName = entityTypename;
		this._id = id;
		// The map is kept by reference, so later changes made by the caller show up in the
		// command.
		this._values = values;
	}

	public int getId() {
		return _id;
	}

	public String getEntityTypeName() {
		return _entityTypeName;
	}
	
	public Map<String,Object> getValues() {
		return _values;
	}

	public void accept(CommandHandler commandProcessor) throws ORException
	{
		commandProcessor.handle(this);
	}

	public int getSortOrder() {
		return Command.SORT_ORDER_CREATE;
	}

	public String toString()
	{
		return "Create command: " + _entityTypeName;
	}
}

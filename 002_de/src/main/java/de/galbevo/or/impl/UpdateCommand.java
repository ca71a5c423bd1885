package de.galbevo.or.impl;

import de.galbevo.or.ORException;

import java.util.Collections;
import java.util.Map;

/**
 * Class implementing an Update Command.
 *
 */
public class UpdateCommand
		extends AbstractCommand
{
	/**
	 * Update of one entity's simple values; equality and hash use only the identifier and the
	 * system flag.
	 */
	private static final long				serialVersionUID	= 0L;

	private final boolean					_systemUpdate;
	private final IdentifierImpl			_identifier;
	private final Map<String, Object>		_changes;

	UpdateCommand(final IdentifierImpl identifier, final Map<String, Object> changes)
	{
		this(identifier, changes, false);
	}

	/**
	 * Constructor.
	 */
	UpdateCommand(final IdentifierImpl identifier, final Map<String, Object> changes, final boolean systemUpdate)
	{
		_identifier = identifier;
		_changes = changes;
		_systemUpdate = systemUpdate;
	}

	/**
	 * Checks whether this UpdateCommand is a System Update.
	 *
	 * @return true, if this UpdateCommand is a System Update, otherwise false.
	 */
	public boolean isSystemUpdate()
	{
		return _systemUpdate;
	}

	/**
	 * Returns the {@link IdentifierImpl} pointing to the entity to update.
	 *
	 * @return Identifier.
	 */
	public IdentifierImpl getIdentifier()
	{
		return _identifier;
	}

	/**
	 * Returns all changed values.
	 *
	 * @return Map<String, Object> Changed values.
	 */
	public Map<String, Object> getValues()
	{
		// The view is read-only, but the map is the one passed in, so changes to it by its creator
		// still show through.
		return Collections.unmodifiableMap(_changes);
	}

	/**
	 * Forwards the command to the given CommandHandler.
	 *
	 * @param handler
	 *            CommandHandler to handle the command.
	 */
	@Override
	public void accept(final CommandHandler handler) throws ORException
	{
		handler.handle(this);
	}

	/**
	 * Returns the sort order.
	 *
	 * @return int Sort order.
	 */
	@Override
	public int getSortOrder()
	{
		if (_systemUpdate)
		{
			// System updates sort after ordinary ones, 20 against 10.
			return 20;
		}
		return 10;
	}

	/**
	 * Overwrites method from Object. Returns String representation for this
	 * class.
	 *
	 * @return String Descriptive String.
	 */
	@Override
	public String toString()
	{
		return "Update command (system - " + _systemUpdate + "): " + _identifier;
	}

	/**
	 * Overrides the hashCode method.
	 *
	 * @return int Hashcode.
	 */
	@Override
	public int hashCode()
	{
		// Because + binds tighter than ^, the flag constant is added to the shifted hash before
		// the xor.
		return 0x375582AC ^ (_identifier.hashCode() << 16) + (_systemUpdate ? 98172 : 198230);
	}

	/**
	 * Overrides the equals method.
	 *
	 * @param o
	 *            Object to compare.
	 *
	 * @return boolean true, if both objects are equal, otherwise false.
	 */
	@Override
	public boolean equals(final Object o)
	{
		return o == this || o instanceof UpdateCommand && equalTo((UpdateCommand) o);
	}

	/**
	 * Compares the given UpdateCommand with this instance.
	 *
	 * @param o
	 *            UpdateCommand to compare to.
	 *
	 * @return boolean true, if both objects are equal, otherwise false.
	 */
	private boolean equalTo(final UpdateCommand o)
	{
		// only the system flag and the identifier are compared, not the changes
		return _systemUpdate == o._systemUpdate && _identifier.equals(o._identifier);
	}
}

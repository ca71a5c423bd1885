package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.FKAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the relation commands of one session's changes and turns changed entities plus these
 * relations into a command list. The three relation sets cancel each other: adding a relation that
 * was just removed (or the reverse) drops the pending command instead of queuing both.
 */
class Transaction
{
	/**
	 * the session, the transaction is created for
	 */
	private final SessionImpl					_session;

	/**
	 * set of command to create relations to be done after this Transaction
	 */
	private final Set<RelationCommand>			_createRelationCommands;
	/**
	 * set of command to remove relations to be done after this Transaction
	 */
	private final Set<RemoveRelationCommand>	_removeRelationCommands;
	/**
	 * set of command to remove n2m references to be done after this Transaction
	 */
	private final Set<RemoveN2MRelationCommand>	_removeN2MRelationCommands;

	/**
	 * Creates a transaction for the given session.
	 */
	Transaction(final SessionImpl session)
	{
		this._session = session;
		this._createRelationCommands = new HashSet<>();
		this._removeRelationCommands = new HashSet<>();
		this._removeN2MRelationCommands = new HashSet<>();
	}


	/**
	 * Checks the set of commands against <code>null</code> and size  > 0
	 * @return <code>true</code> if any of the command sets is not <code>null</code> and contains at least one element, in other cases <code>false</code>
	 */
	boolean hasChanged()
	{
		if ((_createRelationCommands != null) && (_createRelationCommands.size() > 0)) {
			return true;
		}

		if ((_removeRelationCommands != null) && (_removeRelationCommands.size() > 0)) {
			return true;
		}

		if ((_removeN2MRelationCommands != null) && (_removeN2MRelationCommands.size() > 0)) {
			return true;
		}

		return false;
	}

	void createDeleteReferenceCommand(final EntityAttribute entityAttribute, final EntityImpl parent, final EntityImpl child, final AbstractSession.Reason reason) throws ORException
	{
		// Only the owning side of a one-to-one key, or any key that is not one-to-one, queues a
		// command; the other side of a one-to-one hands the work to its opposed attribute further
		// down.
		if (entityAttribute.isMainAttribute() || !entityAttribute.getForeignKey().isOneToOne())
		{
			if (child != null)
			{
				final CreateRelationCommand command = _createRelationCommand(entityAttribute, parent, child);

				// try to remove create command or create a remove command
				if (!_createRelationCommands.remove(command))
				{
					RemoveRelationCommand removeCommand;
					final ForeignKey fk = entityAttribute.getForeignKey();

					// An aggregate held by value records the child as the third argument unless
					// the reference is merely being overwritten, so the child is handled with the
					// relation only on a real removal.
					if ((reason != AbstractSession.Reason.OVERWRITE_OLD_REFERENCE) && entityAttribute.isAggregateByValue())
					{
						removeCommand = new RemoveRelationCommand(parent.getIdentifier(), fk.getName(), child, child);
					}
					else
					{
						removeCommand = new RemoveRelationCommand(parent.getIdentifier(), fk.getName(), null, child);
					}

					_removeRelationCommands.add(removeCommand);
				}
			}
		}
		else
		{
			// On delete the owning side's own removal covers the relation, so the inverse side
			// queues nothing.
			if (reason == AbstractSession.Reason.DELETE)
			{
				return;
			}

			final FKAttribute opposedAttribute = entityAttribute.getOpposedAttribute();
			if ((child != null) && (opposedAttribute instanceof EntityAttribute))
			{
				final EntityAttribute opposedEntityAttr = (EntityAttribute) opposedAttribute;
				// The recursive call swaps parent and child, so it runs on the owning side; it is
				// skipped when the child held no persistent parent, since there is then no stored
				// relation to remove.
				final Entity persistentParent = child.getPersistentValue(opposedEntityAttr);
				if (persistentParent != null)
				{
					createDeleteReferenceCommand(opposedEntityAttr, child, parent, reason);
				}
			}
		}
	}

	void createAddReferenceCommand(final EntityAttribute entityAttribute, final EntityImpl parent, final EntityImpl child) throws ORException
	{
		if (entityAttribute.isMainAttribute() || !entityAttribute.getForeignKey().isOneToOne())
		{
			// try to remove delete command or create a create command
			final ForeignKey fk = entityAttribute.getForeignKey();
			// Built with null entities only as a lookup key for a pending remove of the same
			// identifier and key name, which relies on RemoveRelationCommand equality ignoring
			// those two arguments.
			final RemoveRelationCommand command = new RemoveRelationCommand(parent.getIdentifier(), fk.getName(), null, null);

			// attribute was filled before with null value but now filled with another value
			// second condition is for attributes with transient values during one transaction (create and assign)
			final Entity persistendChild = parent.getPersistentValue(entityAttribute);
			// The remove call runs first and always takes effect, so a pending removal is dropped
			// even when a create is then queued because the persistent child differs from the new
			// one.
			if (!_removeRelationCommands.remove(command) || (persistendChild != child))
			{
				_createRelationCommands.add(_createRelationCommand(entityAttribute, parent, child));
			}
		}
	}

	void createDeleteReferenceCommand(final ListAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException
	{
		if (child != null)
		{
			// Child and parent are swapped against the entity case: for a list the foreign key
			// lives on the child row.
			final CreateRelationCommand command = _createRelationCommand(attribute, child, parent);

			// try to remove create command or create a remove command
			if (!_createRelationCommands.remove(command))
			{
				RemoveRelationCommand removeCommand;
				final ForeignKey fk = attribute.getForeignKey();
				if (attribute.isAggregateByValue())
				{
					removeCommand = new RemoveRelationCommand(child.getIdentifier(), fk.getName(), child, parent);
				}
				else
				{
					removeCommand = new RemoveRelationCommand(child.getIdentifier(), fk.getName(), null, parent);
				}
				_removeRelationCommands.add(removeCommand);
			}
		}
	}

	void createAddReferenceCommand(final ListAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException
	{
		// A new child has no stored row and so no pending removal to cancel; it always gets a
		// create command.
		if (child.getState() != Entity.PersistentState.NEW)
		{
			// try to remove delete command or create a create command
			final ForeignKey fk = attribute.getForeignKey();
			final RemoveRelationCommand command = new RemoveRelationCommand(child.getIdentifier(), fk.getName(), null, null);
			if (_removeRelationCommands.remove(command))
			{
				return;
			}
		}

		_createRelationCommands.add(_createRelationCommand(attribute, child, parent));
	}

	void createDeleteN2MReferenceCommand(final AggregateAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException
	{
		if (child != null)
		{
			final RelationCommand command = _createN2MRelationCommand(attribute, parent, child);
			if (!_createRelationCommands.remove(command))
			{
				final RemoveN2MRelationCommand removeN2MRelationCommand = _createDeleteN2MReferenceCommand(attribute, parent, child);
				_removeN2MRelationCommands.add(removeN2MRelationCommand);
			}
		}
	}

	void createAddN2MReferenceCommand(final AggregateAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException
	{
		// A pending n2m removal can only exist when both ends were already persistent; otherwise a
		// create is always queued.
		if ((child.getState() != Entity.PersistentState.NEW) && (parent.getState() != Entity.PersistentState.NEW))
		{
			// try to remove delete command or create a create command
			final RemoveN2MRelationCommand command = _createDeleteN2MReferenceCommand(attribute, parent, child);
			if (_removeN2MRelationCommands.remove(command))
			{
				return;
			}
		}

		_createRelationCommands.add(_createN2MRelationCommand(attribute, parent, child));
	}

	Set<RelationCommand> getCreateRelationCommands()
	{
		return _createRelationCommands;
	}

	Set<RemoveRelationCommand> getRemoveRelationCommands()
	{
		return _removeRelationCommands;
	}

	/**
	 * Entity commands come first, then creates, removes and n2m removes; the order of entities
	 * follows the session's changed set, and the order within each relation set is that of a
	 * HashSet.
	 */
	List<Command> createCommands() throws ORException
	{
		final List<Command> commands = new ArrayList<Command>();

		// create commands for all changed entities
		final Set<EntityImpl> entities = _session.getChangedEntities();
		for (final EntityImpl entity : entities)
		{
			switch (entity.getState())
			{
				case NEW:
				{
					commands.add(createCreateCommand(entity, _session.getLocalId(entity)));
					break;
				}

				case CHANGING:
				{
					final UpdateCommand updateCommand = createUpdateCommand(entity);
					if (updateCommand != null)
					{
						commands.add(updateCommand);
					}
					break;
				}

				case RELEASING:
				{
					// A released entity still gets an n2m release command even when no release
					// command is needed for its own row.
					if (!entity.isReleased() || entity.needToBeUpdated())
					{
						commands.add(new ReleaseCommand(entity.getIdentifier(), getChangedSimpleValues(entity)));
					}
					commands.add(new ReleaseN2MRelationCommand(entity.getIdentifier()));
					break;
				}

				case DELETING:
				{
					commands.add(new DeleteCommand(entity.getIdentifier(), getChangedSimpleValues(entity)));
					break;

				}

				// Other states produce no entity command; their relations still come from the sets
				// below.
				default:
				{
					break;
				}
			}
		}

		commands.addAll(_createRelationCommands);
		commands.addAll(_removeRelationCommands);
		commands.addAll(_removeN2MRelationCommands);

		return commands;
	}


	/**
	 * Returns all changed simple values.
	 *
	 * @return Map<String, Object> Values.
	 */
	private Map<String, Object> getChangedSimpleValues(final EntityImpl entity)
	{
		final Map<String, Object> changedValues = entity.getChangedValues();
		// An empty map is returned as is, not copied, so callers must not modify it.
		if (changedValues.size() == 0)
		{
			return changedValues;
		}

		final EntityType entityType = entity.getEntityType();
		final Map<String, Object> changedSimpleValues = new HashMap<>(changedValues.size());
		for (final Map.Entry<String, Object> change : changedValues.entrySet())
		{
			final Attribute<?> attribute = entityType.getAttribute(change.getKey());
			if (attribute instanceof SimpleAttribute)
			{
				changedSimpleValues.put(change.getKey(), change.getValue());
			}
		}

		return changedSimpleValues;
	}

	//---------------------------------------------------------------------------------------------
	// private implementation
	//---------------------------------------------------------------------------------------------
	/**
	 * Generates and returns a Create Command.
	 *
	 * @param id
	 *            Id for the created Item.
	 *
	 * @return CreateCommand Create Command for the given Entity.
	 */
	private CreateCommand createCreateCommand(final EntityImpl entity, final int id) throws ORException
	{
		return new CreateCommand(entity.getEntityType().getName(), id, getChangedValues(entity));
	}

	/**
	 * Generates an Update Command.
	 *
	 * @return UpdateCommand Update Command or <code>null</code>.
	 */
	private UpdateCommand createUpdateCommand(final EntityImpl entity) throws ORException
	{
		final Map<String, Object> simpleValues = getChangedValues(entity);

		// An update with no simple changes is still issued when a change was propagated to this
		// entity, and skipped otherwise.
		if (simpleValues.size() == 0 && !entity.isChangePropagated())
		{
			return null;
		}

		return new UpdateCommand(entity.getIdentifier(), simpleValues);
	}

	/**
	 * Returns all simple values that have been changed.
	 *
	 * @return Map with all changed simple values.
	 */
	private Map<String, Object> getChangedValues(final EntityImpl entity) throws ORException
	{
		final Set<Map.Entry<String, Object>> entries = entity.getChangedValues().entrySet();
		final Map<String, Object> values = new HashMap<>(entries.size());
		final EntityTypeImpl entityType = entity.getEntityType();

		// keep simple values only, Null.INSTANCE becomes null
		for (final Map.Entry<String, Object> entry : entries)
		{
			final String name = entry.getKey();
			if (entityType.getAttribute(name) instanceof SimpleAttribute)
			{
				final Object value = entry.getValue();
				// Null.INSTANCE marks an explicit null in the changed values and is turned into a
				// real null for the command.
				values.put(name, value == Null.INSTANCE ? null : value);
			}
		}

		return values;
	}

	private CreateRelationCommand _createRelationCommand(final FKAttribute attribute, final EntityImpl from, final EntityImpl to) throws ORException
	{
		return new CreateRelationCommand(_session, attribute.getForeignKey(), from, to);
	}

	/**
	 * Creates a create relation command for the given attribute and entities.
	 *
	 * @param attribute
	 *            AggregateAttribute for which the create command should be generated.
	 * @param parent
	 *            Entity containing attribute.
	 * @param child
	 *            Child Entity.
	 */
	private RelationCommand _createN2MRelationCommand(final AggregateAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException
	{
		// create command from connection table to source entity
		final Table relationTable = attribute.getRelationTable();
		final ForeignKey fk1 = relationTable.getForeignKeyToTable(attribute, false);
		final CreateRelationCommand command1 = CreateRelationCommand.create_N2M_relationCommand(fk1, parent, relationTable);

		// create command from connection table to target entity
		final ForeignKey fk2 = relationTable.getForeignKeyToTable(attribute, true);
		final CreateRelationCommand command2 = CreateRelationCommand.create_N2M_relationCommand(fk2, child, relationTable);

		return new CreateN2MRelationCommand(command1, command2);
	}

	private RemoveN2MRelationCommand _createDeleteN2MReferenceCommand(final AggregateAttribute attribute, final EntityImpl parent, final EntityImpl child) throws ORException
	{
		final Table relationTable = attribute.getRelationTable();
		final String tableName = relationTable.getName();

		final ForeignKey fk1 = relationTable.getForeignKeyToTable(attribute, false);
		final RemoveRelationCommand command1 = new RemoveRelationCommand(parent.getIdentifier(), fk1.getName(), null, null);

		final ForeignKey fk2 = relationTable.getForeignKeyToTable(attribute, true);
		final RemoveRelationCommand command2 = new RemoveRelationCommand(child.getIdentifier(), fk2.getName(), null, null);

		return new RemoveN2MRelationCommand(tableName, command1, command2);
	}


	/**
	 * Removes every pending relation command touching the entity and returns the other entities
	 * those commands touched, without the entity itself or null ends.
	 */
	Collection<EntityImpl> rollbackRelationCommands(final EntityImpl entity)
	{
		final Collection<EntityImpl> result = new HashSet<>();
		rollbackCommandsAndCollectedRelatedEntities(entity, _createRelationCommands, result);
		rollbackCommandsAndCollectedRelatedEntities(entity, _removeRelationCommands, result);
		rollbackCommandsAndCollectedRelatedEntities(entity, _removeN2MRelationCommands, result);
		// remove the entity itself from collected entities
		result.remove(entity);
		result.remove(null);
		return result;
	}

	private void rollbackCommandsAndCollectedRelatedEntities(final EntityImpl entity, final Set<? extends RelationCommand> commands, final Collection<EntityImpl> sink)
	{
		final Iterator<? extends RelationCommand> it = commands.iterator();
		while (it.hasNext())
		{
			final RelationCommand command = it.next();
			final EntityImpl from = command.getSource(_session);
			final EntityImpl to = command.getTarget(_session);
			if (entity.equals(from) || entity.equals(to))
			{
				sink.add(from);
				sink.add(to);
				// Removal goes through the iterator because the set is modified while it is
				// walked.
				it.remove();
			}
		}
	}
}

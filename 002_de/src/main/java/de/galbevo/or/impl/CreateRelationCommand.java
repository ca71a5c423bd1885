/*
 * Records a foreign-key relation to create from a source entity to a target entity in a table.
 * Each side is stored as its persistent identifier, or as the session's local integer id while the
 * entity is still new. Handlers later turn these ids back into identifiers through a local-id map,
 * or into entities through the session. Equality and hash use the target id, the foreign-key name
 * and the source id, but not the table name.
 */
package de.galbevo.or.impl;

import de.galbevo.common.util.Objects;
import de.galbevo.or.ORException;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.Table;

import java.io.Serializable;
import java.util.Map;

public class CreateRelationCommand extends RelationCommand
{
	private static final long serialVersionUID = 0L;

	private final Serializable _sourceId;
	private final Serializable _targetId;
	private final String       _tableName;
	private final String       _foreignKeyName;

	/**
	 * n-to-m side: there is no source, the session comes from the target, and the given relation
	 * table is used.
	 */
	static CreateRelationCommand create_N2M_relationCommand(final ForeignKey foreignKey,
	                                                        final EntityImpl target,
	                                                        final Table relationTable)
	{
		return new CreateRelationCommand((SessionImpl)target.getSession(), foreignKey, null, target, relationTable);
	}

	CreateRelationCommand(final SessionImpl session,
	                      final ForeignKey foreignKey,
	                      final EntityImpl source,
	                      final EntityImpl target)
	{
		// Uses the source entity's own table, so a source is required here.
		this(session, foreignKey, source, target, source.getEntityType().getTable());
	}

	CreateRelationCommand(final SessionImpl session,
	                      final ForeignKey foreignKey,
	                      final EntityImpl source,
	                      final EntityImpl target,
	                      final Table sourceTable)
	{
		_sourceId = getId(session, source);
		// A null target id raises IllegalStateException below, while a null source is stored as
		// null.
		_targetId = getId(session, target);

		// for an n2m table this must not be null

		if (_targetId == null)
			throw new IllegalStateException();

		this._tableName = sourceTable.getName();
		this._foreignKeyName = foreignKey.getName();
	}

	private static Serializable getId(final SessionImpl session, final EntityImpl source)
	{
		if (source == null)
		{
			return null;
		}

		// For example, a NEW entity whose local id is 3 is stored as Integer 3; any other state
		// stores getIdentifier().
		return source.getState() != Entity.PersistentState.NEW ? source.getIdentifier() : Integer.valueOf(session.getLocalId(source));
	}

	public String getTableName()
	{
		return _tableName;
	}

	IdentifierImpl getSourceIdentifier(final Map<Integer, IdentifierImpl> id2identifier)
	{
		return resolveIdentifier(_sourceId, id2identifier);
	}

	Identifier getTargetIdentifier(final Map<Integer, IdentifierImpl> id2identifier)
	{
		return resolveIdentifier(_targetId, id2identifier);
	}

	/**
	 * A stored identifier is returned as is, and a local Integer id is looked up in the map. A
	 * local id missing from the map yields null, and a null id throws.
	 */
	private static IdentifierImpl resolveIdentifier(final Serializable id, final Map<Integer, IdentifierImpl> id2identifier)
	{
		if (id == null)
		{
			throw new IllegalStateException("");
		}
		else if (id instanceof IdentifierImpl)
		{
			return (IdentifierImpl) id;
		}
		else
		{
			return id2identifier.get((Integer)id);
		}
	}

	public EntityImpl getSource(final SessionImpl session)
	{
		return resolveEntity(_sourceId, session);
	}

	public EntityImpl getTarget(final SessionImpl session)
	{
		return resolveEntity(_targetId, session);
	}

	/**
	 * Returns null for a null id or any other id type.
	 */
	private EntityImpl resolveEntity(final Serializable id, final SessionImpl session)
	{
		if (id instanceof IdentifierImpl)
		{
			return session.find((IdentifierImpl)id);
		}
		else if (id instanceof Integer)
		{
			return session.getEntityForLocalId((Integer)id);
		}

		return null;
	}

	public String getForeignKeyName()
	{
		return _foreignKeyName;
	}

	public int hashCode()
	{
		// The two 12-bit shifts move the key hash 24 bits, so a key hash of 1 contributes
		// 0x01000000. The source hash is XORed in only when a source exists.
		int code = _targetId.hashCode() ^ (_foreignKeyName.hashCode() << 12 << 12);
		if( _sourceId != null )
			code = _sourceId.hashCode() ^ code;
		return code;
	}

	public boolean equals( final Object o )
	{
		return o == this || (o != null
                && o.getClass() == CreateRelationCommand.class
                && equals( (CreateRelationCommand) o ));
	}

	private boolean equals(final CreateRelationCommand o)
	{
		// The source id may be null, so it is compared through Objects.equal.
		return _targetId.equals(o._targetId) && _foreignKeyName.equals(o._foreignKeyName) && Objects.equal(_sourceId,
		                                                                                                   o._sourceId);
	}

	public String toString()
	{
        return "CreateRelationCommand{" + _tableName +
                ",fk=" + _foreignKeyName +
                ",(" + _sourceId + ") -> (" + _targetId + ")}";
	}

	public void accept(CommandHandler commandProcessor) throws ORException
	{
		commandProcessor.handle(this);
	}

	public int getSortOrder()
	{
		return SORT_ORDER_CREATE_RELATION;
	}
}

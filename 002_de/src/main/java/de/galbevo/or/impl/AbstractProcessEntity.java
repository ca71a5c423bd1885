/*
 * Base for attribute visitors that walk a graph of entities, handling each entity at most once.
 * process skips null and already-seen entities, and it records an entity as processed before
 * doProcess so that cycles end. A stack holds the entities currently being processed: peek gives
 * the current one and getLevel gives the nesting depth.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AttributeVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class AbstractProcessEntity implements AttributeVisitor
{
	private final Stack<EntityImpl> _entities = new Stack<EntityImpl>();
	private final List<EntityImpl> _processedEntities = new ArrayList<EntityImpl>();

	public void process(final EntityImpl entity) throws ORException
	{
		if (entity != null && !_processedEntities.contains(entity))
		{
			_processedEntities.add(entity); // always add the entity reference to the list of processed entities
			push(entity);
			doProcess(entity);
			pop();
		}
	}

	protected abstract void doProcess(EntityImpl entity);

	protected EntityImpl peek()
	{
		return _entities.peek();
	}

	protected int getLevel()
	{
		return _entities.size();
	}

	protected boolean isProcessed(EntityImpl entity)
	{
		return _processedEntities.contains(entity);
	}

	private EntityImpl pop()
	{
		return _entities.pop();
	}

	private void push(final EntityImpl entity)
	{
		_entities.push(entity);
	}
}

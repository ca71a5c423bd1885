package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;

import java.util.Collections;
import java.util.Set;

/**
 * Session mit nur lesendem Zugriff auf einen festen Zeitpunkt.
 */
public class TemporalSession extends AbstractSession
{

	/**
	 * Erzeugt eine Temporale Session auf einen Zeitpunkt
	 * @param handler
	 * @param time
	 */
	public TemporalSession(final SessionHandler handler, final long time)
	{
		super(handler);
		// The time is set through super because this class overrides setSessionTime to do nothing,
		// which keeps the session fixed at this time.
		super.setSessionTime(time);
	}

	public long getTimestamp()
	{
		return getSessionTime();
	}
	
	/**
	 * @see de.galbevo.or.Session#createEntity(String)
	 */
	@Override
	public EntityImpl createEntity(final String entity) throws ORException
	{
		// A read-only session cannot create entities.
		throw new UnsupportedOperationException();		
	}
	
	/**
	 * @see de.galbevo.or.Session#delete(de.galbevo.or.schema.Entity)
	 */
	@Override
	public void delete(final Entity entity) throws ORException
	{
		// do nothing
	}
	
	/**
	 * @see de.galbevo.or.Session#rollback()
	 */
	@Override
	public void rollback()
	{
		// do nothing		
	}

	/**
	 * @see de.galbevo.or.Session#refresh()
	 */
	@Override
	public boolean refresh()
	{
		// There is nothing to refresh, because the data is fixed at the session time.
		return false;
	}

	/**
	 * @see de.galbevo.or.Session#release(de.galbevo.or.schema.Entity)
	 */
	@Override
	public void release(final Entity entities) throws ORException
	{
		throw new UnsupportedOperationException();				
	}


	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	/**
	 * @see de.galbevo.or.impl.AbstractSession#calcChanged()
	 */
	@Override
	protected Set<EntityImpl> calcChanged()
	{
		return Collections.emptySet();
	}

	/**
	 * @see de.galbevo.or.impl.AbstractSession#doCommit(java.lang.String)
	 */
	@Override
	protected void doCommit(String comment) throws ORException
	{
		// Commits are rejected, because this session never has changes; calcChanged is always
		// empty.
		throw new UnsupportedOperationException();		
	}

	/**
	 * @see de.galbevo.or.impl.AbstractSession#setSessionTime(long)
	 */
	@Override
	synchronized void setSessionTime(long time)
	{
		// do nothing		
	}

	/**
	 * @see de.galbevo.or.impl.AbstractSession#refresh(de.galbevo.or.impl.EntityImpl)
	 */
	@Override
	protected boolean refresh(EntityImpl id) throws ORException
	{
		return true;
	}
	
	/**
	 *@see de.galbevo.or.Session#restore(de.galbevo.or.schema.Identifier)
	 */
	@Override
	public void restore(Identifier identifier) throws ORException
	{
		throw new UnsupportedOperationException();
	}
}

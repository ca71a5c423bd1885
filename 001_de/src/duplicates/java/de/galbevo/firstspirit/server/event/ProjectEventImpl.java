/*
 * Project event holding a project id, an operation and a mutable map of serializable attributes
 * that can be filled after construction.
 */
package de.galbevo.firstspirit.server.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProjectEventImpl extends EventImpl implements ProjectEvent
{
	private static final long serialVersionUID = -85967217344755992L;

	private final long _project;

	private final Operation _operation;

	private final Map<String, Serializable> _attributes;

	public ProjectEventImpl( final long project, final Operation operation )
	{
		super( EventType.PROJECT, null );
		_project = project;
		_operation = operation;

		_attributes = new HashMap<String, Serializable>();
	}

	@Override
	public long getProjectId()
	{
		return _project;
	}

	@Override
	public Operation getOperation()
	{
		return _operation;
	}

	@Override
	public Serializable getAttribute( final String name )
	{
		// A name that was never set yields null.
		return _attributes.get( name );
	}

	public void setAttribute( final String name, final Serializable value )
	{
		// Setting an existing name replaces its earlier value.
		_attributes.put( name, value );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Appends the hash code in hex after the closing bracket, for example ProjectEvent[id=5,
		// operation=..., attributes={}]@1a2b.
		return "ProjectEvent[id=" + _project + ", operation=" + _operation + ", attributes=" + _attributes + "]@" + Integer.toHexString( hashCode() );
	}
}

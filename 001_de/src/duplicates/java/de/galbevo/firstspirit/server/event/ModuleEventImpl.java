/*
 * Event describing a module operation through the module name, its version and the version it was
 * updated from. Equality is by value across any ModuleEvent implementation, and toString lists all
 * four fields.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.util.Objects;

/**
 * Event für Modulverwendung.
 * 
 * 
 */
public class ModuleEventImpl extends EventImpl implements ModuleEvent
{
	private static final long serialVersionUID = 2L;

	/** Verwendung. */
	private final Operation _operation;

	/** Moduleingenschaften. */
	private final String _module, _version, _updatedFrom;

	/**
	 * Initialisiert das Event.
	 *
	 * @param operation Operation
	 * @param moduleName Modulname
	 * @param version Version
	 * @param updatedFrom Vorherige Version bei Update
	 */
	public ModuleEventImpl( final Operation operation, final String moduleName, final String version, final String updatedFrom )
	{
		super( EventType.MODULE, null );
		_operation = operation;
		_module = moduleName;
		_version = version;
		_updatedFrom = updatedFrom;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Operation getOperation()
	{
		return _operation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getModuleName()
	{
		return _module;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion()
	{
		return _version;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUpdatedFromVersion()
	{
		return _updatedFrom;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Mixes in only the operation and the module name; equal events agree on both, so they
		// still hash alike even though the versions are left out.
		return _operation.hashCode() ^ _module.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals( final Object obj )
	{
		// Accepts any ModuleEvent, not only this class, and hands the comparison to the private
		// overload.
		return obj instanceof ModuleEvent && equals( (ModuleEvent) obj );
	}

	private boolean equals( final ModuleEvent event )
	{
		// Compares all four fields through the other event's getters, so the versions take part
		// here even though hashCode ignores them.
		return Objects.equal( _operation, event.getOperation() ) && Objects.equal( _module, event.getModuleName() ) && Objects.equal( _version, event.getVersion() ) && Objects.equal( _updatedFrom, event.getUpdatedFromVersion() );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "ModuleEvent[" + _operation + ",module=" + _module + ",version=" + _version + ",updatedFrom=" + _updatedFrom + ']';
	}
}

package de.galbevo.firstspirit.module;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.io.Serializable;

/**
 * Base class for component handlers. Subclasses provide the static (i.e. serialization-compatible) interface
 * for a component living in the remote Web server.
 */
public class ComponentHandler<D extends ComponentDescriptor, E extends ServerEnvironment> implements Serializable
{
	/**
	 * _env is transient, so a deserialized handler has a null environment until init or
	 * setEnvironment supplies one.
	 */
	private static final long serialVersionUID = 1L;
	protected D _descriptor;
	protected transient E _env;

	/**
	 * Initializes the handler.
	 *
	 * @param descriptor the descriptor of the handler
	 * @param env the environment of the handler
	 */
	public void init( final D descriptor, final E env )
	{
		this._descriptor = descriptor;
		this._env = env;
	}

	/**
	 * The environment in which this handler has been created.
	 *
	 * @return the environment of the handler
	 */
	public E getEnvironment()
	{
		return _env;
	}

	/**
	 * Returns the descriptor of the handler.
	 *
	 * @return the descriptor associated with the handler
	 */
	public D getDescriptor()
	{
		return _descriptor;
	}

	@Override
	public int hashCode()
	{
		// Throws NullPointerException if called before init sets a descriptor.
		return _descriptor.hashCode();
	}

	@Override
	public boolean equals( Object obj )
	{
		// Equality needs the exact same runtime class and an equal descriptor; the environment is
		// ignored, matching hashCode.
		return obj == this || (obj != null && obj.getClass() == getClass() && equals( (ComponentHandler) obj ) );
	}

	private boolean equals( ComponentHandler handler )
	{
		return Objects.equal( _descriptor, handler.getDescriptor() );
	}
}

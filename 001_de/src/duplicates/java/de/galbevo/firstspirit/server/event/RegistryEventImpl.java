/*
 * Registry event carrying a RegistryOperation together with the result it produced, both fixed at
 * construction; the result is typed only as Object, so readers must cast it.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.registry.RegistryOperation;

public class RegistryEventImpl extends EventImpl implements RegistryEvent
{
	private static final long serialVersionUID = 1L;
	private final RegistryOperation<?> _registryOperation;
	private final Object _operationResult;

	public RegistryEventImpl( final RegistryOperation<?> registryOperation, final Object operationResult )
	{
		super( EventType.REGISTRY, null );
		_registryOperation = registryOperation;
		_operationResult = operationResult;
	}

	@Override
	public RegistryOperation<?> getRegistryOperation()
	{
		return _registryOperation;
	}

	@Override
	public Object getOperationResult()
	{
		return _operationResult;
	}
}

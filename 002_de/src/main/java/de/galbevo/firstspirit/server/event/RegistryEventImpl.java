package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.registry.RegistryOperation;

/**
 * Implementation of {@link RegistryEvent}.
 *
 */
public class RegistryEventImpl extends EventImpl implements RegistryEvent {

	private static final long serialVersionUID = 1L;

	private final RegistryOperation<?> _registryOperation;

	/**
	 * May be any object including null; it is stored as given.
	 */
	private final Object _operationResult;

	/**
	 * Creates a new registry event with the given registry operation and operation result.
	 *
	 * @param registryOperation the registry operation.
	 * @param operationResult The result of the operation.
	 */
	public RegistryEventImpl(final RegistryOperation<?> registryOperation, final Object operationResult) {
		// Also fired for operations that changed no data, per the interface contract.
		super(EventType.REGISTRY);
		this._registryOperation = registryOperation;
		this._operationResult = operationResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RegistryOperation<?> getRegistryOperation() {
		return _registryOperation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getOperationResult() {
		return _operationResult;
	}
}

package de.galbevo.firstspirit.agency;

/**
 * An Agent allowing to retrieve concurrent operations. Types of operations
 * can be used to define methods that should be called in an asynchronous
 * fashion.
 */
public interface OperationAgent {

	/**
	 * The specialist type of the OperationAgent.
	 */
	public static final SpecialistType<OperationAgent> TYPE = new SpecialistType<OperationAgent>() {
	};

	/**
	 * Returns an operation that can be used to call methods of the
	 * provided concurrent interface type asynchronously.
	 * The provided interface type must not contain static or final methods
	 * and may not have a return type differing from void.
	 *
	 * @param <P> the type of the returned operation
	 * @param operationType the operation interface
	 *
	 * @return an operation allowing to issue asynchronous calls
	 */
	<P> P getOperation(final OperationType<P> operationType);
}

package de.galbevo.firstspirit.agency;

import de.galbevo.common.lang.TypeToken;

/**
 * A token to transport an abstract return type by reference to some
 * service provider. The contract requires a concurrent method signature.
 * That means the returned type must have a return type of type void.
 */
public abstract class OperationType<T> extends TypeToken<T> {}

package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;

/**
 * Thrown when a requested service could not be found by a service locator.
 *
 */
public class ServiceNotFoundException extends AccessRuntimeException
{
	/**
	 * Fixed serial version. Keep it unchanged while the serialized form stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the service.
	 */
	private final String _serviceName;

	@HideJavaDoc
	public ServiceNotFoundException(final String serviceName)
	{
		// The message carries the requested name, so a lookup by name or by class type both show
		// what was asked for.
		super("Service '" + serviceName + "' not found");
		_serviceName = serviceName;
	}

	@HideJavaDoc
	public ServiceNotFoundException(final String serviceName, final Throwable cause)
	{
		this(serviceName);
		// Chaining through this(serviceName) keeps the message format in one place. initCause may
		// be called only once, so it cannot run again here.
		initCause(cause);
	}

	/**
	 * Returns the name of the service that caused the exception.
	 */
	public String getServiceName()
	{
		return _serviceName;
	}

	@HideJavaDoc
	@Override
	public String getErrorCode()
	{
		// Constant resource key used for localizing this exception, whatever service name is held.
		return "fs-resource.exception.ServiceNotFound";
	}
}

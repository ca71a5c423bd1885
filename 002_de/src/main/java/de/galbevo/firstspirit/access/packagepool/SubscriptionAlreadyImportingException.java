package de.galbevo.firstspirit.access.packagepool;

import de.galbevo.firstspirit.access.AccessRuntimeException;

/**
 * Exception indicating that a {@link Package#publishPackage()} or {@link Subscription#pullImport() pullImport} failed
 * because an existing {@link Subscription} is already importing this {@link Package}.
 */
public class SubscriptionAlreadyImportingException extends
		AccessRuntimeException {
	/**
	 * Name of the subscription whose import was already running.
	 */
	private final String _subscriptionName;
	
	/**
	 * @param subscriptionName the name of the subscription that tries to import again.
	 */
	public SubscriptionAlreadyImportingException(String message,
			String subscriptionName) {
		super(message);
		_subscriptionName = subscriptionName;
    // Error code key so the message can be looked up and localized.
    setErrorCode("fs-resource.exception.SubscriptionAlreadyImportingException");
	}
	
	/**
	 * Returns the name of the Subscription that tried to publish/pullImport
	 * 
	 * @return the name of the Subscription.
	 */
	public String getSubscriptionName(){
		return _subscriptionName;
	}
}

package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;

/**
 * If the operation, which should be performed, is prohibited by FirstSpirit due a missing
 * feature in the current FirstSpirit installation, a LicenseException will be thrown.
 * The requested feature may be accessed via {@link #getMissingFeature()}.
 */
public class LicenseException extends AccessRuntimeException {

	/**
	 * Name of the licensed feature whose absence blocked the operation; may be null if the caller
	 * passed none.
	 */
	private final String _missingFeature;

	@HideJavaDoc
	public LicenseException(final String message, final String missingFeature) {
		super(message);
		_missingFeature = missingFeature;
	}

	public String getMissingFeature() {
		return _missingFeature;
	}
}

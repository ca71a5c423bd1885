package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.client.common.locale.LocalizableException;

import java.util.Collections;
import java.util.Map;

/**
 * This class is a localizable version of the {@link MediaConstraintsException}. Currently, it pipes every
 * getter to a wrapped {@link LocalizableException}.
 */
public class LocalizableMediaConstraintsException extends MediaConstraintsException implements Localizable {

	private static final long serialVersionUID = 0L;

	private final LocalizableException _exception;

	/**
	 * Creates a new localizable media constraints exception.
	 *
	 * @param descriptor The localization descriptor.
	 * @param params Parameter for the exception description.
	 * @param type The exception variant, describing the nature of the exception.
	 */
	public LocalizableMediaConstraintsException(String descriptor, Map<String, String> params,
												EXCEPTION_VARIANT type) {
		// Both the wrapped exception and this one get the size-formatted params, so the localized
		// text and getParams show the same values.
		this(new LocalizableException(descriptor, getHumanReadableSize(params, type)),
			getHumanReadableSize(params), type);
	}

	/**
	 * Creates a new localizable media constraints exception.
	 *
	 * @param exception The localizable exception that is wrapped by this class.
	 * @param params Parameter for the exception description.
	 * @param type The exception variant, describing the nature of the exception.
	 */
	private LocalizableMediaConstraintsException(LocalizableException exception, Map<String, String> params,
												 EXCEPTION_VARIANT type) {
		// The cause is the localizable exception and the message stays null, so getMessage falls
		// back to the variant's default text.
		super(exception, params, type);
		this._exception = exception;
	}

	@Override
	public Map<String, String> getParams() {
		// Parameters come from the wrapped exception, not from the map held by the superclass.
		return Collections.unmodifiableMap(_exception.getParams());
	}

	@Override
	public String getDescriptor() {
		return _exception.getDescriptor();
	}

	@Override
	public String toFormattedString(String formatDescriptor) {
		return _exception.toFormattedString(formatDescriptor);
	}
}

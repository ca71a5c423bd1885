package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

import java.io.Serializable;

/**
 * Runtime exception to signalize that the requested
 * sub form does not exist (see: {@link SubFormContaining#getSubForm(Serializable)}).
 *
 */
public class NoSuchSubFormException extends RuntimeException {

	/**
	 * Fixed version so serialized instances stay compatible while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the message so handlers can read the key without parsing text.
	 */
	private final Serializable _key;

    /**
     * Constructs an exception with a predefined message.
     *
     * @param key Identifier of the requested sub form
     */
	public NoSuchSubFormException(final Serializable key) {
		// A null key is rendered as "null" by string concatenation rather than failing.
		this("Requested SubForm for Identifier=" + key + " not found.", key);
	}

    /**
     * Constructs an exception with the given message.
     *
     * @param message The message to use
     * @param key Identifier of the requested sub form
     */
	public NoSuchSubFormException(final String message, final Serializable key) {
		// Unchecked, so lookups need no throws clause even though getSubForm declares it.
		super(message);
		this._key = key;
	}

	/**
	 * Returns the {@link Serializable key} that did not identify a {@link SubForm}.
	 *
	 * @return The requested {@link Serializable key}
	 */
	public Serializable getKey() {
		// May be null if the exception was built with a null key.
		return this._key;
	}
}

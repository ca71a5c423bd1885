package de.galbevo.firstspirit.json;

import de.galbevo.firstspirit.json.values.JsonStringValue;

/**
 * A simple implementation of a JSON object with an error message.
 * Useful as a base for error content generation.
 */
public class JsonErrorObjectImpl extends JsonObjectImpl {

	/**
	 * Creates a new error JSON.
	 *
	 * @param pErrorMessage the error message from which the JSON shall be created.
	 */
	public JsonErrorObjectImpl(final String pErrorMessage) {
		super();
		// The message is stored under the key "error"; a null message is passed to ofNullable
		// instead of being rejected.
		put("error", JsonStringValue.ofNullable(pErrorMessage));
	}

}

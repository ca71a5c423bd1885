package de.galbevo.firstspirit.json;

/**
 * An interface for all implementations that represent a value encoded as a JSON element.
 *
 * @param <T> type of the value.
 */
public interface JsonElement<T> extends JsonOutput {

	/**
	 * Returns the element's value.
	 *
	 * @return element's value.
	 */
	T getValue();

}

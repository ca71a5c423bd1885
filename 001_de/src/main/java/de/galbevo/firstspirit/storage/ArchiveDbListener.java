package de.galbevo.firstspirit.storage;

/**
 * Receives streamed query results: setCount first, then next for each item, then finish.
 */
public interface ArchiveDbListener<T> {
	void setCount(long count);

	/**
	 * Called for every result
	 *
	 * @param archive the object of the current result
	 * @return return false if the result processing should be stopped
	 */
	boolean next(T archive);

	void finish();
}

package de.galbevo.firstspirit.access.search;

import de.galbevo.firstspirit.search.SearchException;
import de.galbevo.firstspirit.server.search.Facets;

import java.util.Collection;

/**
 * A ResultProvider can be used to obtain the result of a search thread.
 */
public interface ResultProvider {
	/**
	 * May be called while the search is still running; isDone() tells whether the collection can
	 * still grow.
	 */
	Collection<ResultEntry> getResults() throws SearchException;

	/**
	 * Companion to getCount() and getProgress() for watching a search that is still in progress.
	 */
	ResultEntry getCurrent() throws SearchException;

	/**
	 * Aborts the running search thread.
	 */
	void abort();

	/**
	 * Returns the number of objects already found.
	 *
	 * @return the number of found objects
	 */
	long getCount() throws SearchException;

	/**
	 * Returns the progress that has already been made.
	 *
	 * @return the progress of the search
	 */
	long getProgress() throws SearchException;

	/**
	 * Determines whether the executed thread is done or not.
	 *
	 * @return <code>true</code> if the search is done
	 */
	boolean isDone() throws SearchException;

	/**
	 * Touches the executed thread.
	 */
	void touch() throws SearchException;

	/**
	 * Returns facets for the search result.
	 *
	 * @return the facets
	 */
	Facets getFacets() throws SearchException;
}

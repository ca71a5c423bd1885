package de.galbevo.firstspirit.access.search;

import java.util.List;

/**
 * A markable is an element that supports displaying
 * marks for each {@link Match}.
 *
 */
public interface Markable {

	/**
	 * Sets the marks in this {@link Markable}.
	 *
	 *
	 * @param marks This is a list of {@link Match}es stating which parts of
	 * this {@link Markable} are marked.
	 */
	void setMarks(List<? extends Match> marks);

	/**
	 * Removes the marks from this {@link Markable}.
	 *
	 */
	void clearMarks();

}

package de.galbevo.common.util;

import java.util.List;

/**
 *
 * @param <T> the type of elements that can be included within a thread-safe effective-immutable container.
 */
public interface Listable<T> extends Iterable<T> {
	/**
	 * Gives the first element of the container.
	 */
	T getFirst();

	List<T> toList();
}

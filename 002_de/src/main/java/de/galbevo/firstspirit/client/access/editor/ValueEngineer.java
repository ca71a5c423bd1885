package de.galbevo.firstspirit.client.access.editor;

import java.util.List;

/**
 * Bridges a way of serializing instances of a particular type to {@link Node} instances and de-serializing
 * corresponding {@link Node} instances back.
 *
 * @param <T> specifying the type of those instances to be processed here.
 */
public interface ValueEngineer<T> {

	/**
	 * Translation of the instance of type {@code T} passed through to corresponding {@link Node} instances.
	 *
	 * @param instance instance of type {@code T} to translate.
	 * @return list of nodes.
	 */
	List<Node> write(T instance);

	/**
	 * Converts the {@code nodes} passed through to an instance of corresponding type {@code T}.
	 *
	 * @param nodes the nodes to read.
	 * @return instance of type {@code T} corresponding with the {@link Node}s passed in.
	 */
	T read(List<Node> nodes);

	/**
	 * Provides an instance representing an empty value.
	 *
	 * @return an instance of type {@code T} representing an empty value.
	 * @see ValueEngineer#isEmpty(Object)
	 */
	T getEmpty();

	/**
	 * Indicates the given instance to represent an empty value.
	 *
	 * @param instance of type {@code T} to check.
	 * @return {@code true} if {@code instance} refers to an empty value, {@code false} otherwise.
	 *
	 * @see ValueEngineer#getEmpty()
	 */
	boolean isEmpty(T instance);

	/**
	 * Creates a copy of the given instance.
	 *
	 * @param original of type {@code T} to create a copy of.
	 * @return the copy.
	 */
	T copy(T original);

	/**
	 * Retrieves the aspect requested through {@code aspectType} this value engineer is capable of providing.
	 *
	 * @param aspectType narrowing the type of the aspect you are trying to retrieve.
	 * @param <A> specifying the type of the aspect you are trying to retrieve.
	 * @return the aspect for the given {@code aspectType}.
	 */
	<A> A getAspect(ValueEngineerAspectType<A> aspectType);
}

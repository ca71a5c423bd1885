package de.galbevo.firstspirit.client.access.editor;

/**
 * Optional aspect for value engineers of {@link AbstractEditorValue editor values} to provide a value at
 * creation time.
 *
 * @param <T>	the type of the editor value
 */
public interface InitialValueProviding<T> {
	/**
	 * Indicates that an editor value should be created.
	 *
	 * @return the created initial value
	 */
	T onCreation();

	/**
	 * The value engineer aspect type associated with this interface.
	 */
	@SuppressWarnings("UnusedDeclaration")
	ValueEngineerAspectType<InitialValueProviding<?>> TYPE = new ValueEngineerAspectType<InitialValueProviding<?>>() {};
}

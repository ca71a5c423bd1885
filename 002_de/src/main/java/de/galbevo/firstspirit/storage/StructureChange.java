package de.galbevo.firstspirit.storage;

/**
 * List of possible change types for a store structure change.
 */
public enum StructureChange
{
	/** Marks a structure change of adding a element. */
	ADDED,
	/** Marks a structure change of removing an element. */
	REMOVED,
	/** Marks a structure change of moving an element. */
	MOVED,
	/** Marks a structure change of children. Adding, removing and moving of an element might lead to the situation that the children of a
	 * specified node were changed.
	 */
	CHILDREN,
	/**
	 * Marks an empty structure change without any flags set. Could be used for some default values.
	 */
	VOID
}

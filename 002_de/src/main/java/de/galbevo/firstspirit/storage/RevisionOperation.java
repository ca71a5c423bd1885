package de.galbevo.firstspirit.storage;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface for operations performed in one revision. Contains the mandatory information about the
 * operation type and the elements related to this operation.
 */
public interface RevisionOperation<T> extends Serializable
{
	/** An enum with all possible revision operation types. */
	public enum OperationType
	{
		/**
		 * Signals the creation of new elements. If this operation type is used it should not be
		 * considered as modify operation in this context.
		 */
		CREATE,

		/**
		 * Signals the modification of existing elements. This operation type should not be used for
		 * operations also used in {@link #MOVE}, {@link #RELEASE}, {@link #SERVER_RELEASE},
		 * {@link #DELETE} or {@link #CREATE}.
		 */
		MODIFY,

		/** Signals that a move operation happened within this revision. */
		MOVE,

		/** Signals that elements are deleted in this revision. */
		DELETE,

		/** Signals that a content release operation happened for the contained elements. */
		CONTENT_COMMIT,

		/**
		 * Signals that a release operation happened for the contained elements. The elements type
		 * might be arbitrary but the top most element in this action must be a StoreElement class
		 * (but not ContentPackage, SSD, OPLs, etc.).
		 */
		RELEASE,

		/**
		 * Signals that a server release operation happened for the contained elements. The elements type
		 * might be arbitrary but the top most element in this action must be a StoreElement class
		 * (but not ContentPackage, SSD, OPLs, etc.).
		 */
		SERVER_RELEASE,
	}

	/**
	 * Getter for the type of this operation.
	 *
	 * @return the type
	 **/
	public OperationType getType();

	/**
	 * Get all elements relevant for this revision operation. Could be anything e.g. elements which
	 * have been modified or deleted.
	 *
	 * @return a collection with all relevant items
	 **/
	public Collection<T> getElements();
}

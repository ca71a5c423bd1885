package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Monitors the progress of restoring elements.
 */
public interface RestoreProgress extends ActionProgress {

	/**
	 * Returns IDs of elements that have been really restored.
	 *
	 * @return set of IDs of elements that have been really restored
	 */
	Set<Long> getRestoredElements();

	/**
	 * Returns the missing outgoing references of elements that couldn't be restored,
	 * with their Store Types to indicate an expected place for the reference.
	 *
	 * @return map with the ID of the missing outgoing reference as key and its
	 * {@link Store.Type} as value
	 */
	Map<Object, Store.Type> getMissingOutgoingReferences();

	/**
	 * Returns IDs of elements that couldn't be restored because of missing permission.
	 *
	 * @return set of IDs of elements that couldn't be restored because of
	 * missing permission
	 */
	Set<Long> getMissingPermissionElements();

	/**
	 * Returns IDs of elements that had problems during the restore with their
	 * associated problems (see {@link ProblemType}).
	 *
	 * @return map with the {@link ProblemType} as a key and
	 * a set of IDs of elements associated with the {@link ProblemType}.
	 */
	EnumMap<ProblemType, Set<Long>> getProblematicElements();

	/**
	 * Returns true, if elements were only checked (for problems). No restore was
	 * performed on those elements.
	 *
	 * @return true, if elements were only checked (for problems)
	 */
	boolean isCheckOnlyMode();

	/**
	 * The problem type that explains why an element could not be restored.
	 */
	enum ProblemType {

		/**
		 * The element that the restore was called on is a leaf and doesn't belong to
		 * a folder, but it must (when restoring) because this kind of element can
		 * never be created in the StoreRoot.
		 */
		MISSING_PARENT,

		/**
		 * Restore failed for whatever reason.
		 */
		RESTORE_FAILED,

		/**
		 * The element that the restore was called on is already restored and
		 * consequently restoring it isn't necessary.
		 */
		ALREADY_RESTORED,

		/**
		 * The element for which a restore is attempted is in an archive and archived
		 * elements can't be restored.
		 */
		ARCHIVED,

		/**
		 * The element that a restore is attempted for wasn't found in the archive.
		 */
		NOT_FOUND;
	}
}

package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.EnumMap;
import java.util.Set;

/**
 * Monitors the progress of releasing elements.
 * @deprecated Use {@link ReleaseElementProgress} instead.
 */
@Deprecated
public interface ReleaseProgress extends ActionProgress {

	/**
	 * Returns IDs of elements that have been really released.
	 *
	 * @return set of IDs of elements that have been really released
	 */
	@Deprecated
	Set<Long> getReleasedElements();

	/**
	 * Returns IDs of elements that couldn't be released, because the user is missing
	 * Permission.CAN_RELEASE Permission for those elements.
	 *
	 * @return set of IDs of elements that couldn't be released because of
	 * missing permission
	 */
	@Deprecated
	Set<Long> getMissingPermissionElements();

	/**
	 * Returns IDs of elements that couldn't be locked before releasing.
	 *
	 * @return set of IDs of elements that couldn't be locked before
	 * releasing
	 */
	@Deprecated
	Set<Long> getLockFailedElements();

	/**
	 * Returns IDs of elements that had problems during the release with their
	 * associated problems (see {@link ProblemType}).
	 *
	 * @return map with the {@link ProblemType} as a key and
	 * a set of IDs of elements associated with the {@link ProblemType}.
	 */
	@Deprecated
	EnumMap<ProblemType, Set<Long>> getProblematicElements();

	/**
	 * Returns true, if elements were only checked (for problems). No release was
	 * performed on those elements.
	 *
	 * @return true, if elements were only checked (for problems)
	 */
	@Deprecated
	boolean isCheckOnlyMode();

	/**
	 * The problem type that explains why an element could not be released.
	 * @deprecated Use {@link ReleaseProblem} instead.
	 */
	@Deprecated
	enum ProblemType {

		/**
		 * A startnode referenced by a link is missing.
		 */
		 @Deprecated MISSING_START_NODE,

		/**
		 * A startnode referenced by a link has not been released and is therefore
		 * inaccessible.
		 */
		 @Deprecated NEVER_RELEASED_START_NODE,

		/**
		 * A page referenced by a startnode has not been released and therefore is
		 * inaccessible.
		 */
		 @Deprecated NEVER_RELEASED_PAGE,

		/**
		 * Either the startnode referenced by the current link has been moved out of
		 * its original folder path, or its (old) parent folders are not releasable or
		 * are working versions of ancestors. In any case referenced startnode is
		 * never found in the release store by the name of the startnode referenced by
		 * the current link.
		 */
		 @Deprecated INVALID_STARTNODE_PATH,

		/**
		 * A page references a document group element that has not been released and
		 * is therefore inaccessible.
		 */
		 @Deprecated NEVER_RELEASED_DOCUMENTGROUP_ELEMENT,

		/**
		 * A node references a source section that has not been released and is
		 * therefore inaccessible (the node will display an error message when
		 * released and the page is shown).
		 */
		 @Deprecated NEVER_RELEASED_SOURCE_SECTION,

		/**
		 * One or more of the parent folders could not be found in the release store
		 * while the element is being released. The end result is that the element is
		 * never reachable from the site's root folder.
		 */
		 @Deprecated INCOMPLETE_PARENT_PATH,

		/**
		 * A validation on the data set failed. One possible reason can be that there
		 * are required fields which did not contain any values.
		 */
		 @Deprecated VALIDATION_FAILED;
	}
}

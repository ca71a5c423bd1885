package de.galbevo.firstspirit.access.store;

/**
 * The problem type that explains why an element could not be released.
 */
public enum ReleaseProblem {
    /**
     * The user is missing Permission.CAN_RELEASE Permission for this element.
     */
    MISSING_PERMISSION,

    /**
     * A lock on the element could not be acquired.
     */
    LOCK_FAILED,

    /**
     * An exception occured during the release process.
     */
    RELEASE_FAILED,

    /**
     * The StoreElement needs to be released but it does not support release otherwise (e.g. Template)
     */
    RELEASE_UNSUPPORTED,

    /**
     * A startnode referenced by a link is missing.
     */
    MISSING_START_NODE,

    /**
     * A startnode referenced by a link has not been released and is therefore inaccessible.
     */
    NEVER_RELEASED_START_NODE,

    /**
     * A page referenced by a startnode has not been released and therefore is inaccessible.
     */
    NEVER_RELEASED_PAGE,

    /**
     * Either the startnode referenced by the current link has been moved out of its original folder path, or its (old) parent folders are not releasable or are working versions of ancestors. In any case referenced startnode is never found in the release store by the name of the startnode referenced by the current link.
     */
    INVALID_STARTNODE_PATH,

    /**
     * A page references a document group element that has not been released and is therefore inaccessible.
     */
    NEVER_RELEASED_DOCUMENTGROUP_ELEMENT,

    /**
     * A node references a source section that has not been released and is therefore inaccessible (the node will display an error message when released and the page is shown).
     */
    NEVER_RELEASED_SOURCE_SECTION,

    /**
     * One or more of the parent folders could not be found in the release store while the element is being released. The end result is that the element is never reachable from the site’s root folder.
     */
    INCOMPLETE_PARENT_PATH,

    /**
     * A validation on the data set failed. One possible reason can be that there are required fields which did not contain any values.
     */
    VALIDATION_FAILED
}

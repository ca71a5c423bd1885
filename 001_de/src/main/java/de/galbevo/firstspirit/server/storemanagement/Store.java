package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.storage.MoveOperationImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.List;

/**
 * Server-internal, writable view of one store of a project; each change is made at the given
 * revision id.
 */
public interface Store extends StoreConstants {

    long getProjectId();

	String getStoreType();

    /**
     * Expected type for the children of the highest level in this store.
     *
     * @return expected type for the children of the highest level in this store
     */
    Type getChildsType();

	/**
	 * Return the ID of the root element contained in this Store
     *
	 * @return The ID of the root element
	 */
	long getRootElementId();

	/**
	 * Set the root element of this Store
     *
	 * @param revision The revision at which this change is performed
	 * @param id       The ID of the new root element
	 */
	void setRootElementId(long revision, long id);

	/**
	 * Import the given StoreElementDTO completely, including all elements of the underlying StoreNode
	 * and all children of the element.
     *
	 * @param revisionId The revision ID at which the import is done
	 * @param elem The element to import
	 */
	void importElement(long revisionId, StoreElementDTO elem);

	/**
	 * Return the root element of this store as a StoreElementDTO instance.
     *
	 * @param revisionId         the ID of the revision at which the operation is performed
	 * @param createOnMissing    specifies, if the root element should be created if it is missing
     *
	 * @return the root element of this store
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the element could not be found
	 */
	StoreElementDTO getRootElement(long revisionId, boolean createOnMissing) throws ElementNotFoundException;

	/**
	 * Returns the store element with the specified ID as a StoreElementDTO instance.
     *
	 * @param revisionId      the ID of the revision at which the operation is performed
	 * @param elementId       the ID of the element to return
	 * @param createOnMissing specifies, if the element should be created if it is missing
     *
	 * @return the requested element
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the element could not be found
	 */
    StoreElementDTO getElement(long revisionId, long elementId, boolean createOnMissing) throws ElementNotFoundException;

	/**
	 * Returns the store element associated with the specified UID as {@link StoreElementDTO}.
     *
	 * @param revisionId      the ID of the revision at which the operation is performed
	 * @param uid             the UID of the element to return
	 * @param uidType         the type of the specified UID
	 * @param createOnMissing specifies, if the element should be created if it is missing
     *
	 * @return the requested element
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the element could not be found
	 */
    StoreElementDTO getElement(long revisionId, String uid, IDProvider.UidType uidType, boolean createOnMissing) throws ElementNotFoundException;

	/**
	 * Update the contents of the element contained in this Store which is referenced by the ID of the given
	 * StoreElementDTO implementation.
     *
	 * @param revisionId The revision ID at which the update is done
	 * @param asie       The StoreElementDTO with the new data of the element
	 * @param remove     Specifies whether the child elements of the underlying StoreNode should be removed from Store
     *
     * @return the result
	 */
	StoreElementDTO setElement(long revisionId, StoreElementDTO asie, boolean remove);

	/**
	 * Update the user data associated with the given workflowId of the defined elementId within this Store
     *
	 * @param revisionId The revision ID the data is updated
	 * @param elementId The element ID the data is updated
	 * @param workflowId The WorkflowId the data is updated
	 * @param recursive If set to true, updates are propagated to all elements in this subtree
	 * @param newData The new user data
     *
     * @return StoreElementDTO
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the element could not be found
	 */
    StoreElementDTO updateWorkflowData(long revisionId, long elementId, long workflowId, boolean recursive, String newData) throws ElementNotFoundException;

	/**
	 * Delete the element contained in this Store with the specified ID from the Store
     *
	 * @param revisionId The revision ID for which the element is deleted
	 * @param elementId  The ID of the element to delete
	 * @param deleteRoot Specifies whether the root of the subtree should be deleted
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the element could not be found
	 */
	void deleteElement(long revisionId, long elementId, boolean deleteRoot) throws ElementNotFoundException;

	/**
	 * Return an Iterable over all elements contained in this Store
     *
	 * @return An Iterable for all elements of this Store
	 */
    Iterable<StoreElementDTO> getStoreIterator();

	/**
	 * Move the element contained in this Store with the given element id to new parent.
     *
	 * @param revisionId The revision ID at which this move occurs
	 * @param elementId  The elementID of the element to move
	 * @param formerParent The parent ID from which the element will be moved
	 * @param newParent ID where the element will be moved to
	 * @param newIndex  The position at which the element is inserted as a child of the new parent
	 * @param moveOperation The move operation
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException  if the element could not be found
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException if the provided formerParentId is not the ID of the parent
	 */
	void moveElement(long revisionId, long elementId, long formerParent, long newParent, long newIndex,
					 MoveOperationImpl moveOperation) throws ElementNotFoundException, RevisionMismatchException;

	/**
	 * Get the read-only public API interface. The returned reference cannot be used to change the Store.
     *
	 * @param useRelease If this parameter is true the Store working on the latest release will be returned
     *                   if this parameter is false, the Store working on the current project version will be returned
	 *
	 * @return The StoreAccess implementation of this store
	 */
	de.galbevo.firstspirit.access.store.Store getAccessStore(boolean useRelease);

    /**
     * Returns a list containing the revisions, in which an element has been updated.
     *
     * @param elementId     Element to check
     * @param oldestStartAt Oldest revision
     * @param latestStartAt Latest revision
     * @param numBefore     Max number of revisions before attribute 'latestStartAt'
     * @param filter        A filter used to declare which elements are relevant
     *
     * @return List List of relevant revisions
     */
	List<Revision> getHistory(long elementId, long oldestStartAt, long latestStartAt, int numBefore, Filter<Revision> filter);

    /**
     * Reverts all changes done by the changeSet with the changeSetId in the given changeSetRevision to elementId at
     * revision.
     *
     * @param changeSetRevision the revision of the changeSet to revert
     * @param elementId         the element which will be reverted
     * @param revision          the new revision of elementId
     * @param revertTypes       the type declares what changes of the changeSet will be reverted
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if no changeSet could be found
     */
	void revert(Revision changeSetRevision, long elementId, Revision revision, EnumSet<IDProvider.RevertType> revertTypes) throws ElementNotFoundException;

    /**
     * Returns a {@link StoreElementDTO} of a cloned object.
     *
     * @param srcProjectRev The revision of the source object
     * @param sourceUid     The id of the source object
     * @param targetUid     The id in which the source object will be inserted
     * @param group         The target revision
     *
     * @return StoreElementDTO, the DTO of the object
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if no object could be found
     */
    StoreElementDTO clone(Revision srcProjectRev, long sourceUid, long targetUid, Revision group) throws ElementNotFoundException;

	/**
	 * Drops cached elements so that later reads go back to the underlying storage.
	 */
	void clearElementCache();

    /**
     * Retrieves information about the state of an element at a given revision
     *
     * @param nearestFileProvider provides the nearest file for a given buffer size
     * @param elementId           The id of the element for which the ElementRevisionInfo should be created
     * @param version             The requested version of the element
     *
     * @return ElementRevisionInfo
     *
     * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the element could not be found
     */
    ElementRevisionInfo getElementRevisonInfo(NearestFileProvider nearestFileProvider, long elementId, long version) throws ElementNotFoundException;
}

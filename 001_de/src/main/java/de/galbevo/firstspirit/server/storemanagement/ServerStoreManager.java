package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;

import java.io.IOException;

/**
 * An interface exposing methods of the StoreManager that are only relevant within the FirstSpirit server.
 *
 */
public interface ServerStoreManager extends StoreManager {
	/**
	 * Get a server-internal {@link Store} implementation by project ID and type.
	 *
	 * @param projectId The ID of the project the requested Store belongs to
	 * @param type The type of the requested Store
	 *
	 * @return The requested Store
	 */
	Store getStore(long projectId, String type);

	/**
	 * Get an implementation of the public, read-only Store API by project ID and type.
	 * @param projectId The ID of the project the requested Store belongs to
	 * @param type The type of the requested Store
	 * @param useRelease If this parameter is true the Store working on the latest release will be returned.
	 * If it is false, the Store working on the current project version will be returned.
	 *
	 * @return The requested Store implementation
	 */
	de.galbevo.firstspirit.access.store.Store getAccessStore(long projectId, String type, boolean useRelease);

	/**
	 * Retrieves a ReadOnlyUserService that retrieves its data from the latest release for a given project.
	 *
	 * @param projectId The project from which the data should be retrieved (Users, Groups and Roles)
	 *
	 * @return A read-only user service.
	 */
	ReadOnlyUserService getReadOnlyUserService(long projectId);

	/**
	 * Returns the {@link de.galbevo.firstspirit.store.access.ElementInfoImpl ElementInfoImplmentation} for the element
     * given by one of the parameters.
     *
	 * @param revision    The revision at which the requested element is contained in the Store
	 * @param projectId   The identifier of the project the element belongs to
	 * @param elementUid  The UID of the element (may be null)
	 * @param elementCode The numeric ID of the element (may be null)
	 *
	 * @return The ElementInfoImpl implementation of the requested element.
	 *
	 * @throws ElementNotFoundException if there is no element with the given ID (UID) contained at the
	 * given revision
	 * @throws IOException if the element could not be read from the Store due to IO problems
	 */
	ElementInfoImpl getElementInfo(Revision revision, long projectId, String elementUid, Long elementCode) throws ElementNotFoundException, IOException;

	/**
	 * Return a BasicElementInfo implementation for an element given by its ID contained in a given Store at a given
	 * revision.
	 *
	 * @param projectId   The project to which the element belongs
	 * @param revision    The revision at which the element is contained in the Store
	 * @param elementId   The ID of the requested element
	 *
	 * @return The BasicElementInfo implementation for the element
	 *
	 * @throws ElementNotFoundException if the Store does not contain an element with the given ID
	 *
	 * @see ServerStoreManager#getBasicElementInfo(long, de.galbevo.firstspirit.access.store.Store.Type, Revision, long)
	 */
	BasicElementInfo getBasicElementInfo(long projectId, Revision revision, long elementId) throws ElementNotFoundException;

	/**
	 * Return a BasicElementInfo implementation for an element given by its ID contained in a given Store of a given type
	 * at a given revision.
	 *
	 * @param projectId   The project to which the element belongs
	 * @param storeType   The type of the Store in which the element is searched
	 * @param revision    The revision at which the element is contained in the Store
	 * @param elementId   The ID of the requested element
	 *
	 * @return The BasicElementInfo implementation for the element
	 *
	 * @throws ElementNotFoundException if the Store does not contain an element with the given ID
	 *
	 * @see ServerStoreManager#getBasicElementInfo(long, Revision, long)
	 */
	BasicElementInfo getBasicElementInfo(long projectId, de.galbevo.firstspirit.access.store.Store.Type storeType, Revision revision, long elementId) throws ElementNotFoundException;

	/**
	 * Get an {@link ElementRevisionInfo} instance for an element retrieved from the Store of the given type,
	 * at the given revision and with the given ID.
	 *
	 * @param projectId The ID of the project the element belongs to
	 * @param sourceStore The type of the Store containing the element
	 * @param nearestFileProvider A Provider which can provide the nearest file for a given size of a writable {@link java.nio.ByteBuffer}
	 * @param revision The revision (or version) at which the element exists in Store
	 * @param elementId The ID of the requested element
	 *
	 * @return An ElementRevision instance for the element
	 *
	 * @throws ElementNotFoundException if there is no element with the given ID contained at the given revision in
	 * the source Store
	 */
    ElementRevisionInfo getElementRevisonInfo(long projectId, de.galbevo.firstspirit.access.store.Store.Type sourceStore, NearestFileProvider nearestFileProvider, Revision revision, long elementId) throws ElementNotFoundException;
}

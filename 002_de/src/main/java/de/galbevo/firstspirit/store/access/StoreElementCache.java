package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Represents a cache for {@link de.galbevo.firstspirit.access.store.StoreElement store elements}.
 */
public interface StoreElementCache extends StoreElementDtoCache {

	/**
	 * Like {@link StoreElementDtoCache#getStoreElement(DefaultStoreRoot, Long)}. Throws
	 * an {@link ElementNotFoundException} if no such id found.
	 *
	 * @param store the store the StoreElement is retrieved from
	 * @param parent the parent of the StoreElement
	 * @param id the id of the StoreElement
	 *
	 * @return the requested StoreElement
	 *
	 * @throws ElementNotFoundException if no such id found.
	 */
	DefaultStoreElement getStoreElement(DefaultStoreRoot store, DefaultStoreElement parent, final Long id) throws ElementNotFoundException;

	/**
	 * Like {@link StoreElementDtoCache#getStoreElementOrNull(DefaultStoreRoot, Long)}, but
	 * using element parent as an argument for StoreElement construction.
	 *
	 * @param root the root of the requested element
	 * @param parent the parent of the StoreElement
	 * @param id the id of the StoreElement
	 *
	 * @return the requested StoreElement, null if not found
	 */
	DefaultStoreElement getStoreElementOrNull(DefaultStoreRoot root, DefaultStoreElement parent, Long id);

	/**
	 * Returns the StoreElement with the given UID and type.
	 *
	 * @param store the store the StoreElement is retrieved from
	 * @param uid the UID of the StoreElement
	 * @param uidType the type of UID of the StoreElement
	 *
	 * @return the requested StoreElement
	 *
	 * @throws ElementNotFoundException if no StoreElement with the given UID and type found.
	 */
	DefaultStoreElement getStoreElement(DefaultStoreRoot store, String uid, IDProvider.UidType uidType) throws ElementNotFoundException;

	/**
	 * If the StoreElement is cached, it is returned. Otherwise {@code null} is returned.
	 * @param store the store the StoreElement is retrieved from
	 * @param uid the UID of the StoreElement
	 * @param uidType the type of UID of the StoreElement
	 */
	DefaultStoreElement getStoreElementIfCached(DefaultStoreRoot store, String uid, IDProvider.UidType uidType);

	/**
	 * Returns the StoreElement with the given name and type.
	 *
	 * @param store the store the StoreElement is retrieved from
	 * @param name the name the StoreElement
	 * @param type the type of the StoreElement
	 *
	 * @return the requested StoreElement
	 *
	 * @throws ElementNotFoundException if no StoreElement with the such name found.
	 */
	DefaultStoreElement getStoreElement(DefaultStoreRoot store, String name, String type) throws ElementNotFoundException;

	/**
	 * Looks up elements by id and returns StoreElements for those.
	 *
	 * @param store the Store of the IDProviders
	 * @param ids   the Ids of the StoreElements to return
	 *
	 * @return a list of StoreElements
	 */
	List<? extends IDProvider> getElements(final DefaultStoreRoot store, final Collection<Long> ids);

	/**
	 * Adds the element to the cache for the given store.
	 */
	void addStoreElement(DefaultStoreRoot store, DefaultStoreElement element);

	@Override
	void removeStoreElements(List<Long> ids);

	void removeStoreElement(DefaultStoreElement element);
	
	/**
	 * Returns the element now cached, which may be an existing one rather than the argument.
	 */
	DefaultStoreElement addStoreElementIfAbsent(DefaultStoreRoot store, DefaultStoreElement element);

	/**
	 * Builds a copy of element id from sourceRevision for targetRevision, below the given parent.
	 */
	DefaultStoreElement cloneStoreElement(DefaultStoreRoot store, Revision sourceRevision, DefaultStoreElement parent, long id, Revision targetRevision) throws ElementNotFoundException, IOException;

    /**
     * Lookup by ID alone, without a store; null when the element is not cached.
     */
    DefaultStoreElement getStoreElementIfCached(final Long id);

	/**
	 * Updates cached elements of one store from DTOs; forceFolders controls whether folders are
	 * refreshed as well.
	 */
	void refresh(Store.Type storeType, List<StoreElementDTO> elementDTOs, boolean forceFolders);

	void clear();

	void clearDeletedCache();

	/**
	 * Sets or clears the unavailable mark for the element the DTO describes.
	 */
	void markAvailable(Store.Type store, StoreElementDTO dto, boolean available);

	void markAvailable(DefaultStoreElement element, boolean available);

	/**
	 * Clears the unavailable mark for one element ID in the given store.
	 */
	void unmarkUnavailable(Store.Type store, long storeElementId);

	/**
	 * Unmarks the element from being deleted.
	 *
	 * @param uid   the UID
	 * @param uidType the uid type
	 */
	void unmarkUnavailable(String uid, IDProvider.UidType uidType);

	/**
	 * Marks an element by UID as unavailable, the reverse of unmarkUnavailable.
	 */
	void markUnavailable(String uid, IDProvider.UidType uidType);
}

/*
 * Reference entry that finds an IDProvider by UID and UID type, both held in a NameRefDTO. The
 * store type is derived from the UID type. Resolution follows the base-class soft cache first,
 * then the store of that type in the requested release variant. getReferenceString returns the uid
 * without resolving anything, and isRemote always reports false.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

import java.lang.ref.SoftReference;

/**
 * Class to represent References identified by the element UID.
 * 
 */
public class NameReferenceEntry extends AbstractEntry<IDProvider> {
	/**
	 * UID.
	 */
	private static final long serialVersionUID = 0L;

	private final NameRefDTO _dto;

	public NameReferenceEntry(final IDProvider element) {
		// The release flag is taken from the element's store, so the element is cached right away
		// by the constructor at 375.
		this(getUserService(element), element, element.getStore().isRelease());
	}

	public NameReferenceEntry(final UserService userService, final IDProvider element, final boolean release) {
		this(userService, release, new NameRefDTO(element));
		// The element is only cached when its store variant matches the requested one.
		if (element.getStore().isRelease() == release) {
			_objectRef = new SoftReference<>(element);
		}
	}

	public NameReferenceEntry(final UserService userService, final String uid, final boolean release,
	                          final IDProvider.UidType uidType) {
		// The uid passes through cleanup before it is stored in the DTO.
		this(userService, release, new NameRefDTO(uidType, cleanup(uid)));
	}

	/*package*/ NameReferenceEntry(final UserService us, final boolean release, final NameRefDTO dto) {
		super(us, release);
		_dto = dto;
	}

	public long getId() {
		// Always -1, because NameRefDTO only has a uid.
		return _dto.getId();
	}

	public long getProjectId() {
		return _userService != null ? _userService.getProject().getId() : -1L;
	}

	public IDProvider getReferencedObject() {
		IDProvider element = super.getReferencedObject();
		final UserService userService = _userService;
		if (element == null && userService != null) {
			element = userService.getStore(_dto.getUidType().getStoreType(), getRelease())
				.getStoreElement(_dto.getUid(), _dto.getUidType());
			// Unlike the id-based entry, the result is wrapped in a SoftReference even when the
			// lookup returned null.
			_objectRef = new SoftReference<>(element);
		}
		return element;
	}

	/**
	 * Resolves the object if the element is still cached. Returns the object if it is resolved, else null.
	 *
	 * @return Resolved object or null
	 */
	@Override
	public IDProvider getReferencedObjectIfCached() {
		IDProvider element = super.getReferencedObjectIfCached();
		final UserService userService = _userService;
		if (element == null && userService != null) {
			final IDProvider.UidType uidType = _dto.getUidType();
			// The store root must be a DefaultStoreRoot for this cast to succeed.
			element = ((DefaultStoreRoot) userService.getStore(uidType.getStoreType(), getRelease()))
					.getStoreElementIfCached(_dto.getUid(),uidType);
			if (element != null) {
				_objectRef = new SoftReference<>(element);
			}
		}
		return element;
	}

	@Override
	/*package*/ void bulkLoad(final BulkLoader bulkLoader) {
		if (_userService != null) {
			// Registers the uid type and uid with the loader and resolves nothing here.
			bulkLoader.addStoreElement(_userService, _dto.getUidType(), _dto.getUid(), getRelease());
		}
	}

	@Override
	public void unmarkUnavailable() {
		// clears the mark directly at the store root instead of resolving the element
		final UserService userService = _userService;
		if (userService != null) {
			// Clears the mark by uid and uid type in the store of that type.
			final IDProvider.UidType uidType = _dto.getUidType();
			((DefaultStoreRoot) userService.getStore(uidType.getStoreType(), getRelease()))
				.unmarkUnavailable(_dto.getUid(), uidType);
		}
	}
	
	public String getReferenceString() {
		// Answers from the DTO alone, so it works without a user service and for missing elements.
		return _dto.getUid();
	}
	
	public boolean isBroken() {
		// Can trigger a store lookup through getReferencedObject.
		return isBroken(getReferencedObject());
	}
	
	public boolean isRemote() {
		return false;
	}
	
	public Store.Type getStoreType() {
		return _dto.getUidType().getStoreType();
	}
	
	@Override
	public NameRefDTO getDTO() {
		return _dto;
	}
	
}
